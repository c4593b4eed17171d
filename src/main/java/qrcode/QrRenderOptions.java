/*
 * Immutable pair of foreground and background colours plus a fixed ARGB_8888 bitmap config for QR
 * rendering.
 */
package qrcode;

import android.graphics.Bitmap;
import android.graphics.Color;

public class QrRenderOptions {
   private final int background;
   private final int foreground;

   public QrRenderOptions() {
      // opaque black on white
      this(Color.BLACK, Color.WHITE);
   }

   Bitmap.Config getConfig() {
      return Bitmap.Config.ARGB_8888;
   }

   public int getBackgroundColor() {
      return this.background;
   }

   public int getForegroundColor() {
      return this.foreground;
   }

   /**
    * Foreground comes first, so in the default constructor BLACK is the module colour and WHITE is
    * the background.
    */
   public QrRenderOptions(int foreground, int background) {
      this.foreground = foreground;
      this.background = background;
   }
}
