/*
 * Turns a ZXing BitMatrix into an Android Bitmap at one pixel per module, using the colours and
 * bitmap config from QrRenderOptions.
 */
package qrcode;

import android.graphics.Bitmap;

import com.google.zxing.common.BitMatrix;

public abstract class QrBitmapRenderer {
   private static final QrRenderOptions DEFAULT_OPTIONS = new QrRenderOptions();

   public static Bitmap render(BitMatrix matrix, QrRenderOptions opts) {
      int foreground = opts.getForegroundColor();
      int background = opts.getBackgroundColor();
      int width = matrix.getWidth();
      int height = matrix.getHeight();
      // set modules take the foreground colour, the rest the background
      int[] pixels = new int[width * height];
      for(int y = 0; y < height; y++) {
         // Row-major layout: pixel (x, y) sits at y * width + x, matching the stride that is
         // passed to setPixels.
         int offset = y * width;
         for(int x = 0; x < width; x++) {
            pixels[offset + x] = matrix.get(x, y) ? foreground : background;
         }
      }
      // The bitmap size equals the matrix size; no scaling happens here.
      Bitmap bitmap = Bitmap.createBitmap(width, height, opts.getConfig());
      bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
      return bitmap;
   }
}
