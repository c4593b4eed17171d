/*
 * Static helpers that resolve theme colour attributes through MaterialAttributes and blend ARGB
 * colours with ColorUtils. Attribute lookups end in resolveTypedColor, which loads a colour
 * resource when the TypedValue references one and otherwise uses the inline data. The
 * OrThrow-based lookups have no fallback; the nullable and OrDefault lookups return null or the
 * given default when the attribute does not resolve.
 */
package colors;

import com.google.android.material.resources.MaterialAttributes;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

public abstract class ThemeColors {
   /**
    * Example: a colour with alpha 200 and an alpha argument of 128 gives 200 * 128 / 255 = 100
    * after integer division.
    */
   public static int withAlpha(int color, int alpha) {
      // scales the colour's own alpha by alpha / 255
      return ColorUtils.setAlphaComponent(color, Color.alpha(color) * alpha / 255);
   }

   public static int getColorOrDefault(Context context, int attr, int defaultColor) {
      Integer resolved = resolveColorOrNull(context, attr);
      int color;
      if (resolved != null) {
         color = resolved;
      } else {
         color = defaultColor;
      }

      return color;
   }

   public static int getThemeColor(Context context, int attr, String errorLabel) {
      TypedValue value = MaterialAttributes.resolveTypedValueOrThrow(context, attr, errorLabel);
      return resolveTypedColor(context, value);
   }

   public static int getViewColor(View view, int attr) {
      TypedValue value = MaterialAttributes.resolveTypedValueOrThrow(view, attr);
      return resolveTypedColor(view.getContext(), value);
   }

   public static int getViewColorOrDefault(View view, int attr, int defaultColor) {
      return getColorOrDefault(view.getContext(), attr, defaultColor);
   }

   public static Integer resolveColorOrNull(Context context, int attr) {
      TypedValue value = MaterialAttributes.resolve(context, attr);
      Integer color;
      if (value != null) {
         color = resolveTypedColor(context, value);
      } else {
         color = null;
      }

      return color;
   }

   public static ColorStateList getColorStateList(Context context, int attr) {
      TypedValue value = MaterialAttributes.resolve(context, attr);
      ColorStateList colors;
      if (value == null) {
         colors = null;
      } else {
         int resourceId = value.resourceId;
         // A non-zero resource id is loaded as a full colour state list; an inline colour becomes
         // a single-state list.
         if (resourceId != 0) {
            colors = ContextCompat.getColorStateList(context, resourceId);
         } else {
            int data = value.data;
            // Inline data of 0, which is fully transparent black, yields null, just like an
            // unresolved attribute.
            if (data != 0) {
               colors = ColorStateList.valueOf(data);
            } else {
               colors = null;
            }
         }
      }

      return colors;
   }

   public static boolean isColorLight(int color) {
      // Zero is treated as dark without computing luminance; otherwise white, with luminance 1.0,
      // counts as light and black, with 0.0, does not.
      boolean light = color != 0 && ColorUtils.calculateLuminance(color) > 0.5;
      return light;
   }

   /**
    * ColorUtils.compositeColors takes the foreground first, so the arguments are swapped to read
    * background, then overlay.
    */
   public static int compositeOver(int background, int overlay) {
      return ColorUtils.compositeColors(overlay, background);
   }

   public static int blendOverlay(int background, int overlay, float alphaFraction) {
      // Example: an overlay alpha of 255 with alphaFraction 0.12f gives round(30.6) = 31 as the
      // new alpha before compositing.
      return compositeOver(background, ColorUtils.setAlphaComponent(overlay, Math.round((float)Color.alpha(overlay) * alphaFraction)));
   }

   public static int blendViewColors(View view, int backgroundAttr, int overlayAttr, float alphaFraction) {
      int baseColor = getViewColor(view, backgroundAttr);
      int overlayColor = getViewColor(view, overlayAttr);
      return blendOverlay(baseColor, overlayColor, alphaFraction);
   }

   /**
    * A non-zero resourceId means the attribute references a colour resource; otherwise data
    * already holds the ARGB value.
    */
   private static int resolveTypedColor(Context context, TypedValue value) {
      int resourceId = value.resourceId;
      int color;
      if (resourceId != 0) {
         color = ContextCompat.getColor(context, resourceId);
      } else {
         color = value.data;
      }

      return color;
   }
}
