/*
 * Builds QR codes on Android by extending QRGen's AbstractQRCode. The content is fixed at
 * creation, and fluent setters fill the inherited hints map and size. The inherited createMatrix
 * produces a BitMatrix, which QrBitmapRenderer turns into a Bitmap. toBitmap returns that image
 * directly, while file and file(name) write it to a temporary file as JPEG or PNG.
 */
package qrcode;

import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import net.glxn.qrgen.core.AbstractQRCode;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import net.glxn.qrgen.core.exception.QRGenerationException;
import com.google.zxing.qrcode.QRCodeWriter;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import net.glxn.qrgen.core.image.ImageType;

public class QrCodeBuilder extends AbstractQRCode {
   /**
    * This field is private and only ever initialised, so every rendering in this class uses the
    * default black-on-white options.
    */
   private QrRenderOptions options = new QrRenderOptions();
   protected final String content;

   protected QrCodeBuilder(String content) {
      this.content = content;
      // The inherited writer is assigned before any matrix is created; the fluent methods never
      // replace it.
      super.qrWriter = new QRCodeWriter();
   }

   public static QrCodeBuilder create(String content) {
      return new QrCodeBuilder(content);
   }

   public Bitmap toBitmap() {
      try {
         return QrBitmapRenderer.render(createMatrix(this.content), this.options);
      } catch (WriterException e) {
         // The checked WriterException is wrapped, so callers see only QRGenerationException.
         throw new QRGenerationException("Failed to create QR image from text due to underlying exception", e);
      }
   }

   public QrCodeBuilder characterSet(String charset) {
      return this.setHint(EncodeHintType.CHARACTER_SET, charset);
   }

   public QrCodeBuilder errorCorrection(ErrorCorrectionLevel level) {
      return this.setHint(EncodeHintType.ERROR_CORRECTION, level);
   }

   /**
    * Putting the same hint again replaces the earlier value, so the last call wins.
    */
   public QrCodeBuilder setHint(EncodeHintType hint, Object value) {
      this.hints.put(hint, value);
      return this;
   }

   public QrCodeBuilder setSize(int width, int height) {
      this.width = width;
      this.height = height;
      return this;
   }

   @Override
   public File file() {
      File file;
      try {
         file = createTempFile();
         // Any exception from creating or writing the file, checked or not, is wrapped in
         // QRGenerationException.
         this.writeToFile(file);
      } catch (Exception e) {
         throw new QRGenerationException("Failed to create QR image from text due to underlying exception", e);
      }
      return file;
   }

   @Override
   public File file(String name) {
      File file;
      try {
         file = createTempFile(name);
         this.writeToFile(file);
      } catch (Exception e) {
         throw new QRGenerationException("Failed to create QR image from text due to underlying exception", e);
      }
      return file;
   }

   private void writeToFile(File file) throws IOException, WriterException {
      // The try-with-resources block closes the stream even when rendering or compression throws.
      try (FileOutputStream out = new FileOutputStream(file)) {
         this.writeToStream(out);
      }
   }

   /**
    * Android's Bitmap writes only JPEG and PNG here: JPG gives JPEG, every other image type PNG.
    */
   @Override
   protected void writeToStream(OutputStream stream) throws IOException, WriterException {
      Bitmap.CompressFormat format = this.imageType == ImageType.JPG ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG;
      // Quality 100 is the top of Android's 0 to 100 range; PNG, being lossless, ignores it.
      QrBitmapRenderer.render(createMatrix(this.content), this.options).compress(format, 100, stream);
   }
}
