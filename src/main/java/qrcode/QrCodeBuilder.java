package qrcode;

import barcode.EncodeHint;
import barcode.EncodingException;
import qrbase.QrBuilderBase;
import qrencode.CorrectionLevel;
import qrerror.QrImageException;
import qrwriter.QrMatrixWriter;

import android.graphics.Bitmap;

public class QrCodeBuilder extends QrBuilderBase {
   private QrRenderOptions options = new QrRenderOptions();
   protected final String content;

   protected QrCodeBuilder(String content) {
      this.content = content;
      // The writer must be set before createMatrix runs, so it is assigned during construction.
      super.writer = new QrMatrixWriter();
   }

   public static QrCodeBuilder create(String content) {
      return new QrCodeBuilder(content);
   }

   public Bitmap toBitmap() {
      try {
         // The matrix is encoded again on every call; options default to black on white.
         return QrBitmapRenderer.render(createMatrix(this.content), this.options);
      } catch (EncodingException e) {
         // Encoding failures are rethrown unchecked, with the original exception kept as the
         // cause.
         throw new QrImageException("Failed to create QR image from text due to underlying exception", e);
      }
   }

   public QrCodeBuilder characterSet(String charset) {
      return this.setHint(EncodeHint.CHARACTER_SET, charset);
   }

   public QrCodeBuilder errorCorrection(CorrectionLevel level) {
      return this.setHint(EncodeHint.ERROR_CORRECTION, level);
   }

   /**
    * Returns this, so hint setters can be chained.
    */
   public QrCodeBuilder setHint(EncodeHint hint, Object value) {
      this.hints.put(hint, value);
      return this;
   }

   /**
    * Returns this for chaining; the values go into the base-class fields.
    */
   public QrCodeBuilder setSize(int width, int height) {
      this.width = width;
      this.height = height;
      return this;
   }
}
