/*
 * Static helpers for a payment and SMS app: they format amounts in comma-decimal or dot-decimal
 * style, format phone and ID values, check input text against a regex picked by a field key, and
 * convert between display, ISO and 12-hour date and time strings. Link opening runs in a chain:
 * openTwitterProfile, openUri and openUriRes feed openLink, which picks a Twitter app or the other
 * app's view intent and falls back to openUrlInCustomTab, which falls back to a plain browser
 * intent. Other helpers cover the clipboard, dialogs, bitmap loading, saving and Base64 encoding,
 * and adaptive banner ads. The class keeps no state; each method reads resources and shared
 * preferences through the Context passed in.
 */
package net.pridabex.pagomovilsms;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;

import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.textfield.TextInputEditText;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Abstract with only static members, so callers use it as AppUtils.method and never create an
 * instance.
 */
abstract class AppUtils {
    /**
     * Does a linear search for the first plan whose label equals key and returns its fixed fee.
     * With no match, including an empty list, it returns the float literal 0.25f widened to the
     * double 0.25, so callers cannot tell a missing key from a plan whose fee really is 0.25.
     */
    static double getRateValue(List<PaymentPlan> plans, String key) {
        for (PaymentPlan plan : plans) {
            if (plan.getLabel().equals(key)) {
                return plan.getFixedFee();
            }
        }
        return 0.25f;
    }

    /**
     * Same search as getRateValue but returns the matching plan's description, or an empty string
     * when no label equals key.
     */
    static String getLabelByKey(List<PaymentPlan> plans, String key) {
        for (PaymentPlan plan : plans) {
            if (plan.getLabel().equals(key)) {
                return plan.getDescription();
            }
        }
        return "";
    }

    /**
     * The order of the tests sets the route. A URI containing the twitter_dev_domain string goes
     * to openUriIntent only when the package from eddy_service is installed. Otherwise a URI
     * containing twitter_domain is tried in the main Twitter app, then the alternative one, then a
     * custom tab. Every other URI goes straight to openUrlInCustomTab with the given toolbar
     * color.
     */
    static void openLink(Context context, Uri uri, int colorRes) {
        if ((isOtherAppInstalled(context)) && (uri.toString().contains(context.getString(R.string.twitter_dev_domain)))) {
            openUriIntent(context, uri);
        } else if (uri.toString().contains(context.getString(R.string.twitter_domain))) {
            if (isTwitterInstalled(context)) {
                openTwitterApp(context, uri);
            } else if (isTwitterAltInstalled(context)) {
                openTwitterAppAlt(context, uri);
            } else {
                openUrlInCustomTab(context, uri, colorRes);
            }
        } else {
            openUrlInCustomTab(context, uri, colorRes);
        }
    }

    /**
     * Maps an ID-type letter to a string resource id. J and G give provider_name, P gives
     * passport, and E, V and every other letter give ci. The plural flag swaps in the plural
     * resource of the same pair. A null letter throws, because a switch on a String dereferences
     * it.
     */
    static int getIdTypeResId(String letter, boolean plural) {
        int id;
        switch (letter) {
            case "J":
            case "G":
                id = R.string.provider_name;
                if (plural) {
                    id = R.string.provider_names;
                }
                return id;
            case "P":
                id = R.string.passport;
                if (plural) {
                    id = R.string.passports;
                }
                return id;
            case "E":
            case "V":
            default:
                id = R.string.ci;
                if (plural) {
                    id = R.string.cis;
                }
                return id;
        }
    }

    /**
     * Formats with ',' as the decimal mark and '.' for grouping. Values 1 to 8 for decimals pick a
     * fixed number of places; anything else uses "#,##0.##". With returnAsDouble the grouped text
     * is returned, for example 1234.5 with 2 gives "1.234,50". Otherwise the grouping dots are
     * removed, giving "1234,50", and decimals 0 skips the pattern and returns the rounded whole
     * number, so 1234.5 gives "1235".
     */
    static String formatDecimalFr(double n, int decimals, boolean returnAsDouble) {
        String pattern;
        NumberFormat formatter;
        final Locale locale = new Locale("fr", "FR");
        // The fr-FR symbols are overridden on the next two lines, so the output separators depend
        // only on these setters and not on the locale data.
        DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols(locale);
        decimalFormatSymbols.setDecimalSeparator(',');
        decimalFormatSymbols.setGroupingSeparator('.');
        switch (decimals) {
            case 1: {
                pattern = "#,##0.0";
                break;
            }
            case 2: {
                pattern = "#,##0.00";
                break;
            }
            case 3: {
                pattern = "#,##0.000";
                break;
            }
            case 4: {
                pattern = "#,##0.0000";
                break;
            }
            case 5: {
                pattern = "#,##0.00000";
                break;
            }
            case 6: {
                pattern = "#,##0.000000";
                break;
            }
            case 7: {
                pattern = "#,##0.0000000";
                break;
            }
            case 8: {
                pattern = "#,##0.00000000";
                break;
            }
            default: {
                pattern = "#,##0.##";
            }
        }
        formatter = new DecimalFormat(pattern, decimalFormatSymbols);

        // The dot removal runs only in the non-grouped branch. Dots are grouping separators here,
        // so removing them never touches the decimal comma.
        return (returnAsDouble) ?
                formatter.format(
                        n
                )
                :
                (
                        (!(decimals == 0)) ?
                                formatter.format(n)
                                        .replace(".", "")
                                :
                                Long.toString(Math.round(n))
                );
    }

    /**
     * Base64.DEFAULT accepts text with line breaks. The bytes are turned into a String with the
     * platform default charset. Malformed input, such as bad padding, makes decode throw
     * IllegalArgumentException, and the method then returns an empty string instead of passing the
     * error on.
     */
    static String decodeBase64(String encString) {
        try {
            return new String(
                    Base64.decode(encString, Base64.DEFAULT)
            );
        } catch (IllegalArgumentException exception) {
            exception.printStackTrace();
            return "";
        }
    }

    /**
     * Reparses a 24-hour "dd/MM/yyyy HH:mm:ss" string into 12-hour form with the day period after
     * an underscore, so a time of 14:05:09 becomes "02:05:09_" followed by the default locale's PM
     * marker. Both formatters use the default locale. Text that does not parse yields an empty
     * string.
     */
    static String reformatDateTime12h(String dateTime) {
        final String inputPattern = "dd/MM/yyyy HH:mm:ss";
        final String outputPattern = "dd/MM/yyyy hh:mm:ss_a";
        final SimpleDateFormat inputFormatter = new SimpleDateFormat(inputPattern);
        final SimpleDateFormat outputFormatter = new SimpleDateFormat(outputPattern);
        Date date;
        String reformatted = "";

        try {
            date = inputFormatter.parse(dateTime);
            if (date != null) {
                reformatted = outputFormatter.format(date);
            }
        } catch (ParseException exception) {
            exception.printStackTrace();
        }

        return reformatted;
    }

    /**
     * Inserts a dash after the fourth character when the string has at least five, so "123456"
     * becomes "1234-56". Shorter strings are returned unchanged, which keeps substring(4) from
     * being called on a string too short for it.
     */
    static String formatWithDash(String cc) {
        if (cc.length() < 5) {
            return cc;
        }
        return cc.substring(0, 4).concat("-").concat(cc.substring(4));
    }

    static void openTwitterApp(Context context, Uri uri) {
        String replace = uri.toString().replace("https://twitter.com/", "twitter://user?screen_name=");
        try {
            // Throws NameNotFoundException when the Twitter package is absent. The broad catch
            // below sends that case, and any failure of startActivity, to the custom tab with the
            // original web URI.
            context.getPackageManager().getPackageInfo(context.getString(R.string.twitter_service), 0);
            Intent intent = new Intent(
                    "android.intent.action.VIEW",
                    Uri.parse(replace)
            );
            // NEW_TASK lets this start an activity from a non-Activity Context, which would
            // otherwise throw.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception ignored) {
            openUrlInCustomTab(context, uri, R.color.colorEddyGreen);
        }
    }

    /**
     * CEILING rounds toward positive infinity at the given scale, so 1.231 at precision 2 becomes
     * 1.24 and -1.239 becomes -1.23. BigDecimal.valueOf goes through Double.toString, so a value
     * such as 0.1 is not widened into its long binary expansion before rounding.
     */
    static double roundUpDecimals(double value, int precision) {
        return BigDecimal.valueOf(value).setScale(precision, RoundingMode.CEILING).doubleValue();
    }

    /**
     * Left-pads with '0' up to eight characters, so "123" becomes "00000123". Strings already
     * eight or more long come back unchanged and are never cut.
     */
    static String padLeadingZeros(String value) {
        String resultStr = value;
        while (resultStr.length() < 8) {
            resultStr = "0".concat(resultStr);
        }
        return resultStr;
    }

    /**
     * Reads only the first item of the primary clip. A missing clipboard service, an empty clip or
     * an item without text, such as a URI-only item, all give an empty string.
     */
    static String getClipboardText(Context context) {
        String pasteData = "";
        ClipboardManager clipboard = (ClipboardManager)
                context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = (clipboard != null) ? clipboard.getPrimaryClip() : null;

        if ((clipData != null) && (clipData.getItemCount() > 0)) {
            ClipData.Item item = clipData.getItemAt(0);
            if (item.getText() != null) {
                pasteData = item.getText().toString();
            }
        }

        return pasteData;
    }

    /**
     * True when the value has no fractional part: 3.0 gives true and 3.5 gives false. NaN gives
     * false because NaN never equals itself.
     */
    static boolean isWholeNumber(double num) {
        return num == Math.floor(num);
    }

    /**
     * Double.parseDouble throws NumberFormatException for text that is not a number, and a null
     * argument throws as well.
     */
    static boolean isWholeNumberString(String num) {
        return isWholeNumber(Double.parseDouble(num));
    }

    /**
     * Builds lowercase hex, two characters per byte. The inner loop runs twice, first with the
     * high nibble and then with the low one taken from b. Values 0 to 9 map from '0'. For 10 to
     * 15, 'W' is 87 and adding 10 gives 97, which is 'a', so byte 0xAF yields "af". The unsigned
     * shift and the 0x0F mask drop the sign extension of negative bytes.
     */
    private static String bytesToHex(byte[] hash) {
        StringBuilder hexString = new StringBuilder();
        for (byte b : hash) {
            // High nibble first, then low nibble
            int nibble = (b >>> 4) & 0x0F;
            for (int i = 1; i >= 0; i--) {
                if (nibble <= 0x9) {
                    hexString.append((char) ('0' + nibble));
                } else {
                    hexString.append((char) ('W' + nibble));
                }
                nibble = 0x0F & b;
            }
        }

        return hexString.toString();
    }

    /**
     * Reports whether the package named by the string resource with that numeric id is installed.
     * openUrlInCustomTab also pins its custom tab to that package, so the two must read the same
     * resource.
     */
    static boolean isCustomTabsAppInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(context.getString(2131886608), 0);
            return true;
        } catch (PackageManager.NameNotFoundException ignored) {

        }
        return false;
    }

    /**
     * Before launching, two kinds of address are replaced by templated resources filled with the
     * stored user key, which is an empty string when unset. One is any URI containing
     * license_link; the other is any URI containing the literal update-data address.
     */
    static void openUrlInCustomTab(Context context, Uri uri, int colorRes) {
        final SharedPreferences pref = context.getSharedPreferences(context.getString(R.string.preferences_name), Context.MODE_PRIVATE);

        if (uri.toString().contains(context.getString(R.string.license_link))) {
            uri = Uri.parse(
                    context.getString(R.string.license_link_data, pref.getString(context.getString(R.string.shared_pref_user_key), ""))
            );
        } else if (uri.toString().contains("https://apps.example/pagomovilsms/actualizar-datos")) {
            uri = Uri.parse(
                    context.getString(R.string.cost_data_link_data, pref.getString(context.getString(R.string.shared_pref_user_key), ""))
            );
        }

        try {
            // A custom tab is used only when the pinned browser package is installed and the URI
            // is none of the three privacy links. Those links, and the case where that package is
            // missing, open through a plain ACTION_VIEW intent instead.
            if (isCustomTabsAppInstalled(context)
                    && !(uri.toString().contains(context.getString(R.string.privacy_policy_link)))
                    && !(uri.toString().contains(context.getString(R.string.privacy_check_link)))
                    && !(uri.toString().contains(context.getString(R.string.privacy_support_link)))) {
                CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                builder.setShowTitle(true);

                // The toolbar, secondary toolbar and navigation bar all get the same resolved
                // color. The colors are set only for the light scheme, so a dark system theme may
                // show the browser's defaults.
                CustomTabColorSchemeParams colorParams = new CustomTabColorSchemeParams.Builder()
                        .setToolbarColor(
                                getColorCompat(context, colorRes)
                        )
                        .setSecondaryToolbarColor(
                                getColorCompat(context, colorRes)
                        )
                        .setNavigationBarColor(
                                getColorCompat(context, colorRes)
                        )
                        .build();

                builder.setColorSchemeParams(
                        CustomTabsIntent.COLOR_SCHEME_LIGHT,
                        colorParams
                );

                CustomTabsIntent customTabsIntent = builder.build();
                // setPackage pins the tab to the package checked above, so the URL does not open
                // in whatever browser the user picked as default.
                customTabsIntent.intent.setPackage(
                        context.getString(2131886608)
                );
                customTabsIntent.launchUrl(context, uri);
            } else {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
                context.startActivity(browserIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
            context.startActivity(browserIntent);
        }
    }

    /**
     * Keeps only the digits and '.' and parses the rest, so "Bs 12.50" becomes 12.5. Signs, commas
     * and letters are dropped, so negative input comes back positive. Empty input, or input with
     * no digit or dot, gives 0.0. If more than one dot remains, as with "1.234.56",
     * Double.parseDouble throws NumberFormatException.
     */
    private static double parseDigitsToDouble(String s) {
        StringBuilder builder = new StringBuilder();

        if (s.isEmpty()) {
            return 0.0;
        } else {
            for (int i = 0; i < s.length(); i++) {
                char ch = s.charAt(i);

                if (((ch >= '0') && (ch <= '9')) || (ch == '.')) {
                    builder.append(ch);
                }
            }

            if (builder.toString().isEmpty()) {
                return 0.0;
            } else {
                return Double.parseDouble(builder.toString());
            }
        }
    }

    /**
     * Turns commas into dots first, so "12,50" parses as 12.5. Text that has both grouping dots
     * and a decimal comma, such as "1.234,50", ends up with two dots and makes parseDigitsToDouble
     * throw.
     */
    static double parseAmount(String s) {
        return parseDigitsToDouble(s.replace(",", "."));
    }

    /**
     * Dot-decimal, comma-grouped form that always keeps grouping: 1234.5 with 2 gives "1,234.50".
     * There is no case for 1 decimal place, so 1 falls to "#,##0.##" like 0 and out-of-range
     * values, and 1234.5 with 1 prints "1,234.5".
     */
    static String formatDecimalEnUs(double n, int decimals) {
        String pattern;
        NumberFormat formatter;
        final Locale locale = new Locale("en", "US");
        DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols(locale);
        decimalFormatSymbols.setDecimalSeparator('.');
        decimalFormatSymbols.setGroupingSeparator(',');
        switch (decimals) {
            case 2: {
                pattern = "#,##0.00";
                break;
            }
            case 3: {
                pattern = "#,##0.000";
                break;
            }
            case 4: {
                pattern = "#,##0.0000";
                break;
            }
            case 5: {
                pattern = "#,##0.00000";
                break;
            }
            case 6: {
                pattern = "#,##0.000000";
                break;
            }
            case 7: {
                pattern = "#,##0.0000000";
                break;
            }
            case 8: {
                pattern = "#,##0.00000000";
                break;
            }
            default: {
                pattern = "#,##0.##";
            }
        }
        formatter = new DecimalFormat(pattern, decimalFormatSymbols);

        return formatter.format(
                n
        );
    }

    /**
     * Fixed two-place form with no grouping, for example 1234.5 becomes "1234.50".
     */
    static String formatTwoDecimals(double amount) {
        return formatDecimalPlain(amount, 2);
    }

    /**
     * Same pattern table as formatDecimalFr but with dot-decimal symbols. The grouping commas are
     * removed from the result, so 1234.567 with 2 gives "1234.57" under DecimalFormat's default
     * HALF_EVEN rounding. decimals 0 skips the pattern and returns Math.round, so 2.5 gives "3".
     */
    static String formatDecimalPlain(double n, int decimals) {
        String pattern;
        NumberFormat formatter;
        final Locale locale = new Locale("en", "US");
        DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols(locale);
        decimalFormatSymbols.setDecimalSeparator('.');
        decimalFormatSymbols.setGroupingSeparator(',');
        switch (decimals) {
            case 1: {
                pattern = "#,##0.0";
                break;
            }
            case 2: {
                pattern = "#,##0.00";
                break;
            }
            case 3: {
                pattern = "#,##0.000";
                break;
            }
            case 4: {
                pattern = "#,##0.0000";
                break;
            }
            case 5: {
                pattern = "#,##0.00000";
                break;
            }
            case 6: {
                pattern = "#,##0.000000";
                break;
            }
            case 7: {
                pattern = "#,##0.0000000";
                break;
            }
            case 8: {
                pattern = "#,##0.00000000";
                break;
            }
            default: {
                pattern = "#,##0.##";
            }
        }
        formatter = new DecimalFormat(pattern, decimalFormatSymbols);

        return (decimals == 0) ? Long.toString(Math.round(n))
                : formatter.format(
                n
        ).replace(",", "");
    }

    /**
     * Hashes the UTF-8 bytes of the input with SHA-1 and returns 40 lowercase hex characters for
     * the 20-byte digest. reset clears the new digest, which has no input yet.
     */
    static String sha1Hex(String datos) {
        MessageDigest mdTemp = null;
        byte[] digest = null;
        try {
            mdTemp = MessageDigest.getInstance("SHA-1");
            mdTemp.reset();
            digest = mdTemp.digest(datos.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return bytesToHex(digest);
    }

    /**
     * Uses dashes and an underscore with no slashes or colons, so the result can sit inside a file
     * name. saveBitmapToFile hashes it to build photo names, which makes names from different
     * seconds differ.
     */
    static String timestamp() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        return sdf.format(new Date());
    }

    /**
     * Fourteen digits from year to second with no separators, in the device's default time zone.
     */
    static String getCompactTimestamp() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

        return sdf.format(new Date());
    }

    /**
     * The resource arrays are parallel tables indexed by bank position. The first entry of
     * payment_list that equals bank selects the same index in the phone, account, id,
     * double-support and cc-length arrays, so all of them must be at least as long as
     * payment_list. A double_support value of 1 means true. With no match, a record of empty
     * strings, 0 and false is returned instead of null.
     */
    static SmsRecord3 loadRecord(Context context, String bank) {
        String[] banks = context.getResources().getStringArray(R.array.payment_list);
        String[] numbers = context.getResources().getStringArray(R.array.phone_list);
        String[] accounts = context.getResources().getStringArray(R.array.nro_account_list);
        int[] bankId = context.getResources().getIntArray(R.array.banks_payment_id);
        int[] doubleSupport = context.getResources().getIntArray(R.array.double_support);
        String[] ccLengths = context.getResources().getStringArray(R.array.cc_length_list);
        String bankNumber;
        String bankAccount;
        int bankLocalId;
        boolean isDoubleSupport;
        String bankCedula;

        for (int i = 0; i < banks.length; i++) {
            if (banks[i].equals(bank)) {
                bankNumber = numbers[i];
                bankAccount = accounts[i];
                isDoubleSupport = (doubleSupport[i] == 1);
                bankLocalId = bankId[i];
                bankCedula = ccLengths[i];

                return new SmsRecord3(bankNumber, bankAccount, bankLocalId, isDoubleSupport, bankCedula);
            }
        }

        return new SmsRecord3("", "", 0, false, "");
    }

    /**
     * The ad unit id and the adaptive size are set before loadAd, which the Mobile Ads SDK needs
     * before it will load. removeAllViews first keeps the container from holding a previous banner
     * next to the new one.
     */
    static void loadBannerAd(Context context,
                             WindowManager windowManager,
                             FrameLayout adContainer,
                             AdView adView,
                             int bannerAdId) {
        adView.setAdUnitId(
                context.getString(bannerAdId)
        );
        adContainer.removeAllViews();
        adContainer.addView(adView);
        adView.setAdSize(getAdSize(windowManager, context));
        AdRequest adRequest =
                new AdRequest.Builder()
                        .build();
        adView.loadAd(adRequest);
    }

    static AdSize getAdSize(WindowManager windowManager, Context context) {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Converts the pixel width to density-independent units, so 1080 px at density 2.625 gives
        // 411 dp, the width the adaptive banner is sized for.
        int adWidth = (int) (widthPixels / density);

        // Ad size for that width in dp.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, adWidth);
    }

    /**
     * Expects "HH:mm:ss" and throws on fewer than three colon-separated numeric fields. Hours from
     * 12 on are marked pm and hours above 12 lose 12, so "13:05:00" gives "01:05 pm" and
     * "12:30:00" gives "12:30 pm". Hour 0 stays "00" with am, and the seconds never appear in the
     * output.
     */
    static String formatTimeStringTo12h(String timeStr) {
        int hh;
        int mm;
        int ss;
        String[] hhMmSs = timeStr.split(":");
        String ampm = "am";

        hh = Integer.parseInt(hhMmSs[0]);
        mm = Integer.parseInt(hhMmSs[1]);
        ss = Integer.parseInt(hhMmSs[2]);

        if (hh >= 12) {
            ampm = "pm";
        }
        if (hh > 12) {
            hh -= 12;
        }

        return String.format("%02d:%02d %s", hh, mm, ampm);
    }

    /**
     * Zero-pads each part below 10, so (9, 5, 7) gives "09:05:07". Values of 10 or more are
     * printed as they are, so an hour of 24 would appear as "24".
     */
    static String formatTime(int hh, int mm, int ss) {
        String hhStr = null;
        String mmStr;
        String ssStr;

        if (hh < 10) {
            hhStr = "0" + hh;
        }

        if (mm < 10) {
            mmStr = "0" + mm;
        } else {
            mmStr = Integer.toString(mm);
        }

        if (ss < 10) {
            ssStr = "0" + ss;
        } else {
            ssStr = Integer.toString(ss);
        }

        return String.format(Locale.US, "%s:%s:%s", (hh < 10) ? hhStr : hh, mmStr, ssStr);
    }

    /**
     * Pads day and month below 10 to two digits but prints the year as passed, so dd 3 and mm 7
     * give "03/07/" followed by yy unpadded.
     */
    static String formatDate(int dd, int mm, int yy) {
        String ddStr = null;
        String mmStr = null;

        if (dd < 10) {
            ddStr = "0" + dd;
        }
        if (mm < 10) {
            mmStr = "0" + mm;
        }

        return String.format(Locale.US, "%s/%s/%s", (dd < 10) ? ddStr : dd, (mm < 10) ? mmStr : mm, yy);
    }

    /**
     * Same 12-hour rule as formatTimeStringTo12h but from ints: (15, 30) gives "03:30 pm", (12, 0)
     * gives "12:00 pm" and (0, 5) gives "00:05 am".
     */
    static String formatTime12h(int hh, int min) {
        String result;
        String ampm = "am";

        if (hh >= 12) {
            ampm = "pm";
        }
        if (hh > 12) {
            hh -= 12;
        }

        result = String.format("%02d:%02d %s", hh, min, ampm);

        return result;
    }

    /**
     * Resolves the string resource and passes the text to buildDialog, which reads it as HTML for
     * the title.
     */
    static MaterialAlertDialogBuilder buildDialogFromRes(Context context, int stringId) {
        return buildDialog(context, context.getString(stringId));
    }

    /**
     * 24-hour day-first form in the default locale and time zone. reformatDateTime12h reads this
     * same pattern back.
     */
    static String getCurrentDateTime() {
        return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date());
    }

    /**
     * The day-period marker comes from the default locale. Where it is rendered with inner spaces,
     * as "a. m." or "p. m.", the replacements compact it to "a.m." or "p.m."; other markers pass
     * through unchanged.
     */
    static String getCurrentTime12h() {
        final SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy hh:mm a");
        final String dateTime = df.format(new Date());

        return dateTime.replace("a. m.", "a.m.")
                .replace("p. m.", "p.m.");
    }

    static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager)
                activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        if (imm == null)
            return;

        // The keyboard is hidden only for the currently focused view's window. With no focused
        // view nothing happens, since there is no window token to pass.
        if (activity.getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(
                    activity.getCurrentFocus().getWindowToken(),
                    0
            );
        }
    }

    /**
     * Only 11-character input is split, four then seven, so "01234567890" becomes "0123-4567890".
     * Any other length is returned as it was.
     */
    static String formatPhone11(String phone) {
        if (phone.length() != 11) {
            return phone;
        }

        return joinWithDash(
                phone.substring(0, 4),
                phone.substring(4)
        );
    }

    static int getColorCompat(Context context, int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }

    /**
     * The grouping depends on the length: 7 gives 3-4, 8 gives 4-4, 9 gives 3-3-3, 10 gives 3-4-3,
     * 11 gives 4-3-4, 12 gives 4-4-4 and 13 gives 4-5-4. For example "01234567890" becomes
     * "0123-456-7890". Shorter or longer input is returned unchanged.
     */
    static String formatPhoneNumber(String phoneNumber) {
        String phoneNumberText;

        switch (phoneNumber.length()) {
            case 7: {
                phoneNumberText = String.format(
                        Locale.US,
                        "%s-%s",
                        phoneNumber.substring(0, 3),
                        phoneNumber.substring(3)
                );
                break;
            }
            case 8: {
                phoneNumberText = String.format(
                        Locale.US,
                        "%s-%s",
                        phoneNumber.substring(0, 4),
                        phoneNumber.substring(4)
                );
                break;
            }
            case 9: {
                phoneNumberText = String.format(
                        Locale.US,
                        "%s-%s-%s",
                        phoneNumber.substring(0, 3),
                        phoneNumber.substring(3, 6),
                        phoneNumber.substring(6)
                );
                break;
            }
            case 10: {
                phoneNumberText = String.format(
                        Locale.US,
                        "%s-%s-%s",
                        phoneNumber.substring(0, 3),
                        phoneNumber.substring(3, 7),
                        phoneNumber.substring(7)
                );
                break;
            }
            case 11: {
                phoneNumberText = String.format(
                        Locale.US,
                        "%s-%s-%s",
                        phoneNumber.substring(0, 4),
                        phoneNumber.substring(4, 7),
                        phoneNumber.substring(7)
                );
                break;
            }
            case 12: {
                phoneNumberText = String.format(
                        Locale.US,
                        "%s-%s-%s",
                        phoneNumber.substring(0, 4),
                        phoneNumber.substring(4, 8),
                        phoneNumber.substring(8)
                );
                break;
            }
            case 13: {
                phoneNumberText = String.format(
                        Locale.US,
                        "%s-%s-%s",
                        phoneNumber.substring(0, 4),
                        phoneNumber.substring(4, 9),
                        phoneNumber.substring(9)
                );
                break;
            }
            default: {
                phoneNumberText = phoneNumber;
            }
        }

        return phoneNumberText;
    }

    /**
     * The length check runs on the raw text before stripping. Removing spaces, plus signs, dashes
     * and dots and then turning a leading 58 into 0 makes "+58 123-4567890" into "01234567890".
     */
    static String normalizePhoneNumber(String phone) {
        if (phone.length() < 4) {
            return phone;
        }
        String digits = phone.replace(" ", "").replace("+", "").replace("-", "").replace(".", "");
        // Replaces a leading "58" prefix with "0"
        return digits.startsWith("58") ? "0".concat(digits.substring(2)) : digits;
    }

    /**
     * Returns an empty string when no key has been stored. getStoredUserKeyOrDefault does the same
     * lookup with a resource default.
     */
    static String getStoredUserKey(Context context) {
        return context.getSharedPreferences(
                context.getString(R.string.preferences_name),
                Context.MODE_PRIVATE

        ).getString(
                context.getString(R.string.shared_pref_user_key),
                ""
        );
    }

    /**
     * String.matches needs the whole string to match, so length 8 without alphanumeric accepts
     * exactly eight ASCII digits and rejects nine.
     */
    static boolean matchesLength(String num, int length, boolean alphanumeric) {
        return num.matches(
                (alphanumeric) ? "[\\da-zA-Z]{" + length + "}" : "\\d{" + length + "}"
        );
    }

    /**
     * Appends the account resource to the twitter.com base, so the link follows openLink's
     * Twitter-app-first route.
     */
    static void openTwitterProfile(Context context, int twitterAccount, int colorId) {
        openLink(
                context,
                Uri.parse(
                        "https://twitter.com/".concat(context.getString(twitterAccount))
                ),
                colorId
        );
    }

    // Abre la dirección (web o mailto) que guarda el recurso uriRes
    static void openUriRes(Context context, int uriRes, int colorId) {
        openLink(context, Uri.parse(context.getString(uriRes)), colorId);
    }

    /**
     * Uses the app's green toolbar color, the same color the Twitter and intent fallbacks pass to
     * openUrlInCustomTab.
     */
    static void openUri(Context context, Uri uri) {
        openLink(context, uri, R.color.colorEddyGreen);
    }

    static String emptyValue() {
        return "";
    }

    /**
     * Validates without the empty-value allowance; only the "cc" key in validateByType uses that
     * flag.
     */
    static boolean validateField(String field, String text) {
        return validateByType(field, text, false);
    }

    static boolean isTwitterInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(context.getString(R.string.twitter_service), 0);
            return true;
        } catch (PackageManager.NameNotFoundException ignored) {

        }
        return false;
    }

    /**
     * Both title and message are read as HTML and the dialog cannot be dismissed by back or an
     * outside tap. The caller has to add buttons, or the dialog cannot be closed once shown.
     */
    static MaterialAlertDialogBuilder buildConfirmDialog(Context context, int titleId, int messageId) {
        return new MaterialAlertDialogBuilder(context)
                .setCancelable(false)
                .setTitle(HtmlCompat.fromHtml(context.getString(titleId), HtmlCompat.FROM_HTML_MODE_LEGACY))
                .setMessage(HtmlCompat.fromHtml(context.getString(messageId), HtmlCompat.FROM_HTML_MODE_LEGACY));
    }

    /**
     * Same as buildConfirmDialog, but the message is raw text that is read as HTML.
     */
    static MaterialAlertDialogBuilder buildConfirmDialogWithMessage(Context context, int titleId, String message) {
        return new MaterialAlertDialogBuilder(context)
                .setCancelable(false)
                .setTitle(HtmlCompat.fromHtml(context.getString(titleId), HtmlCompat.FROM_HTML_MODE_LEGACY))
                .setMessage(HtmlCompat.fromHtml(message, HtmlCompat.FROM_HTML_MODE_LEGACY));
    }

    /**
     * Checks the package in twitter_dev_service, which openTwitterAppAlt targets when the main
     * Twitter package is absent.
     */
    static boolean isTwitterAltInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(context.getString(R.string.twitter_dev_service), 0);
            return true;
        } catch (PackageManager.NameNotFoundException ignored) {

        }
        return false;
    }

    static void setMarginsDp(Context context, View view, int left, int top, int right, int bottom) {
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            // The density is rounded to a whole multiplier, so density 2.75 gives 3 and 8 dp
            // becomes 24 px, and density 1.5 rounds to 2. Views whose layout params hold no
            // margins are left alone.
            final int scale = (int) (context.getResources().getDisplayMetrics().density + 0.5f);
            int leftDp = left * scale;
            int topDp = top * scale;
            int rightDp = right * scale;
            int bottomDp = bottom * scale;
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            p.setMargins(leftDp, topDp, rightDp, bottomDp);
            // requestLayout is needed so the changed margins are applied on the next layout pass.
            view.requestLayout();
        }
    }

    /**
     * Replaces only acute-accented vowels and ñ, in upper and lower case, with their plain
     * letters. Other characters, such as ü or grave accents, pass through unchanged.
     */
    static String removeAccents(String text) {
        text = text.replace("Á", "A");
        text = text.replace("á", "a");

        text = text.replace("É", "E");
        text = text.replace("é", "e");

        text = text.replace("Í", "I");
        text = text.replace("í", "i");

        text = text.replace("Ó", "O");
        text = text.replace("ó", "o");

        text = text.replace("Ú", "U");
        text = text.replace("ú", "u");

        text = text.replace("Ñ", "N");
        text = text.replace("ñ", "n");

        return text;
    }

    /**
     * When there is no clipboard service the method returns before showing the toast, so the
     * message appears only after the clip was actually set.
     */
    static void copyToClipboardWithMessage(Context context, String data, String message) {
        ClipData clip = ClipData.newPlainText("text", data);
        ClipboardManager clipboard = (ClipboardManager)
                context.getSystemService(Context.CLIPBOARD_SERVICE);

        if (clipboard == null) {
            return;
        }

        clipboard.setPrimaryClip(clip);
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    static boolean isNumericOfLength(String field, int length) {
        return matchesLength(field, length, false);
    }

    /**
     * ISO-style year-month-day in the default time zone, the form that toDisplayDate converts for
     * display.
     */
    static String getTodayIsoDate() {
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        final Date now = new Date();

        return sdf.format(now);
    }

    /**
     * The field gets focus whatever the result, then the text is checked with the "celular" rule.
     */
    static boolean validatePhoneField(TextInputEditText editText, String text) {
        editText.requestFocus();

        return AppUtils.validateField("celular", text);
    }

    /**
     * Checks the package in eddy_service. openLink hands twitter_dev_domain links to a plain VIEW
     * intent only when it is present.
     */
    static boolean isOtherAppInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(context.getString(R.string.eddy_service), 0);
            return true;
        } catch (PackageManager.NameNotFoundException ignored) {

        }
        return false;
    }

    static int getIdTypeResIdSingular(String idType) {
        return getIdTypeResId(idType, false);
    }

    static String getKeyString() {
        return "YOUR_SECRET_KEY";
    }

    /**
     * Picks a regex by field key and checks the whole text; unknown keys return false. For example
     * "celular" accepts 11 digits starting 0412, 0414, 0424, 0416 or 0426, "corpoelec" needs 10000
     * plus eight digits, and "bvc_cuenta" needs 0104 plus sixteen digits for twenty in all.
     * allowEmpty only changes "cc", which then also accepts an empty string.
     */
    static boolean validateByType(String field, String text, boolean allowEmpty) {
        switch (field) {
            case "corpoelec": {
                return text.matches("(10000)\\d{8}");
            }
            case "cedula":
            case "netuno": {
                return text.matches("\\d{5,9}");
            }
            case "digitelFijo":
            case "digitelFijoPospago":
            case "fijo":
            case "cantvHablaYa":
            case "cantvPospago":
            case "movistarFijo": {
                return text.matches("(02)" + "\\d{9}");
            }
            case "inter":
            case "interPospago":
            case "movistarFijoPospago":
            case "movistarPospago":
            case "movistarTvPospago": {
                return text.matches("\\d{10}");
            }
            case "billeteraMovil": {
                return text.matches("\\d{5,9}");
            }
            case "aguasdemonagas":
            case "hidroamazonas":
            case "hidroandes":
            case "hidrocaribe":
            case "hidrocentro":
            case "hidrollanos": {
                return text.matches("\\d{7,12}");
            }
            case "movistarTv": {
                return text.matches("\\d{8}");
            }
            case "hidrocapital": {
                return text.matches("\\d{7}");
            }
            case "simpleTv": {
                return text.matches("\\d{12}");
            }
            case "hidrofalcon":
            case "hidropaez":
            case "hidrolago":
            case "hidrosuroeste":
            case "aguasdeyaracuy": {
                return text.matches("\\d{6,12}");
            }
            case "usuario_bp": {
                return text.matches("[\\da-zA-Z_-]+");
            }
            case "digitelPospago":
            case "digitel": {
                return text.matches("(0412)\\d{7}");
            }
            case "no_vacio": {
                return text.matches(".+");
            }
            case "correo": {
                return Patterns.EMAIL_ADDRESS.matcher(text).matches();
            }
            case "cc": {
                // Twelve hex digits in either case; with allowEmpty an empty string also passes.
                return (allowEmpty) ? (text.isEmpty() || text.matches("[a-fA-F\\d]{12}"))
                        : text.matches("[a-fA-F\\d]{12}");
            }
            case "clave_temporal": {
                return text.matches("\\d{8}");
            }
            case "movilnet":
            case "movilnetPospago": {
                return text.matches("(04[12]6)\\d{7}");
            }
            case "movistar": {
                return text.matches("(04[12]4)\\d{7}");
            }
            case "celular": {
                return text.matches("(0412|04[12]4|04[12]6)\\d{7}");
            }
            case "cantvSatelital": {
                return text.matches("(07)\\d{9}");
            }
            case "bvc_cuenta": {
                return text.matches("(0104)\\d{16}");
            }
            case "decimal": {
                // Accepts an optional integer part with a dot before the last digits, so "1.5" and
                // ".5" pass, while "1." and "1,5" fail.
                return text.matches("^(\\d*\\.)?\\d+$");
            }
            case "entero": {
                return text.matches("^(\\d*)?\\d+$");
            }
            case "contrasena_pds": {
                return text.matches(".{6,}");
            }
            case "contrasena": {
                return text.matches(".{4,}");
            }
            default: {
                return false;
            }
        }
    }

    /**
     * ColorStateList returns the color of the first state set that matches, so enabled views get
     * dark grey and views with the enabled bit cleared get dark red.
     */
    static ColorStateList buildColorStateList(Context context) {
        final int[][] states = new int[][]{
                new int[]{android.R.attr.state_enabled}, // enabled
                new int[]{-android.R.attr.state_enabled}, // disabled
        };

        final int[] colors = new int[]{
                getColorCompat(context, R.color.colorEddyDarkGrey),
                getColorCompat(context, R.color.colorDarkRed),
        };

        return new ColorStateList(states, colors);
    }

    static ColorStateList buildSingleColorStateList(Context context, int colorId) {
        final int[][] states = new int[][]{
                new int[]{android.R.attr.state_enabled}, // enabled
        };

        final int[] colors = new int[]{
                getColorCompat(context, colorId),
        };

        return new ColorStateList(states, colors);
    }

    /**
     * The first decode has inJustDecodeBounds set, so it returns no bitmap and only fills outWidth
     * and outHeight. The stream is read there, which is why the content is opened a second time
     * for the real decode.
     */
    static Bitmap loadSampledBitmap(Context context, String photoUri) {
        Bitmap photoBitmap = null;

        try {
            final BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            bmOptions.inJustDecodeBounds = true;

            InputStream boundsStream = context.getContentResolver().openInputStream(
                    Uri.parse(photoUri)
            );
            photoBitmap = BitmapFactory.decodeStream(
                    boundsStream,
                    null,
                    bmOptions
            );
            closeQuietly(boundsStream);

            // Shifting by 9 divides each side by 512, and Math.ceil on the int results changes
            // nothing. A 2048 by 1536 image gives max(4, 3) = 4. Images under 512 px on both sides
            // give 0, which BitmapFactory treats as 1, meaning no downsampling.
            bmOptions.inSampleSize = (int) Math.max(Math.ceil(bmOptions.outWidth >> 9), Math.ceil(bmOptions.outHeight >> 9));
            bmOptions.inJustDecodeBounds = false;

            InputStream imageStream = context.getContentResolver().openInputStream(
                    Uri.parse(photoUri)
            );
            photoBitmap = BitmapFactory.decodeStream(
                    imageStream,
                    null,
                    bmOptions
            );
            closeQuietly(imageStream);
        } catch (FileNotFoundException exception) {
            Toast.makeText(context, R.string.file_not_found, Toast.LENGTH_LONG)
                    .show();
            exception.printStackTrace();
        }

        return photoBitmap;
    }

    /**
     * Null streams are skipped and close errors are only printed, so callers can close after a
     * failed open without a check of their own.
     */
    private static void closeQuietly(InputStream stream) {
        if (stream == null) {
            return;
        }
        try {
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same rewrite and fallback as openTwitterApp, but it checks the package in
     * twitter_dev_service.
     */
    static void openTwitterAppAlt(Context context, Uri uri) {
        String replace = uri.toString().replace("https://twitter.com/", "twitter://user?screen_name=");
        try {
            context.getPackageManager().getPackageInfo(context.getString(R.string.twitter_dev_service), 0);
            Intent intent = new Intent(
                    "android.intent.action.VIEW",
                    Uri.parse(replace)
            );
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception ignored) {
            openUrlInCustomTab(context, uri, R.color.colorEddyGreen);
        }
    }

    /**
     * Sends a plain VIEW intent for the URI. If no activity can handle it, the catch falls back to
     * the custom tab with the default green.
     */
    static void openUriIntent(Context context, Uri uri) {
        String url = uri.toString();
        try {
            context.startActivity(
                    new Intent(
                            "android.intent.action.VIEW",
                            Uri.parse(url)
                    )
            );
        } catch (Exception ignored) {
            openUrlInCustomTab(context, uri, R.color.colorEddyGreen);
        }
    }

    /**
     * Sets only an HTML title; the caller adds the message and buttons and shows the dialog.
     */
    static MaterialAlertDialogBuilder buildDialog(Context context, String text) {
        return new MaterialAlertDialogBuilder(context)
                .setTitle(HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY));
    }

    static void showImageDialog(Context context, String imageLink) {
        final LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View preferenceLayout = inflater.inflate(R.layout.dialog_image, null);
        final ShapeableImageView preferencesEditText = preferenceLayout.findViewById(R.id.imageView);

        // A link without an http or https scheme is read as a file name in the app's private
        // files, the names saveBitmapToFile returns. Web links are loaded by Picasso, which shows
        // the shopping drawable if loading fails.
        if (!imageLink.contains("http://") && !imageLink.contains("https://")) {
            final FileInputStream fis;
            Bitmap bitmap;
            try {
                fis = context.openFileInput(imageLink);
                bitmap = BitmapFactory.decodeStream(fis);
                fis.close();
                preferencesEditText.setImageBitmap(bitmap);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            Picasso.get()
                    .load(imageLink)
                    .error(R.drawable.shopping)
                    .into(preferencesEditText);
        }
        // The layout's button is hidden, so the dialog closes only by back or an outside tap.
        preferenceLayout.findViewById(R.id.button)
                .setVisibility(View.GONE);

        new AlertDialog.Builder(context)
                .setView(preferenceLayout)
                .show();
    }

    /**
     * scheduledDays is a string of single digits where 0 is Sunday, since DAY_OF_WEEK minus 1
     * gives Sunday 0 and Saturday 6. When today is scheduled and the current hour is earlier than
     * the scheduled hour, the result is today. Minutes do not count in this test.
     */
    static String getNextScheduledDate(String scheduledDays, String scheduledTime) {
        final char[] days = scheduledDays.toCharArray();
        final String[] hhmmss = scheduledTime.split(":");
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        final Date now = new Date();
        final Calendar cal = Calendar.getInstance();
        cal.setTime(now);
        final int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK) - 1;
        final int hh = cal.get(Calendar.HOUR_OF_DAY);
        int val;
        int minDays = 10;

        if (scheduledDays.contains(Integer.toString(dayOfWeek))) {
            if (hh < Integer.parseInt(hhmmss[0])) {
                return String.format("%s %s", toDisplayDate(sdf.format(now)), formatTimeStringTo12h(scheduledTime));
            } else if (scheduledDays.length() == 1) {
                cal.add(Calendar.DAY_OF_MONTH, 7);
                return String.format("%s %s", toDisplayDate(sdf.format(new Date(cal.getTimeInMillis()))), formatTimeStringTo12h(scheduledTime));
            }
            return "";
        } else {
            // Counts the days forward from today to each scheduled weekday, wrapping past
            // Saturday, and keeps the smallest. On day 3 with "15", day 1 gives 7 - 3 + 1 = 5 and
            // day 5 gives 2, so the date two days ahead is used. minDays starts at 10, above any
            // gap of 6 or less.
            for (char day : days) {
                val = Integer.parseInt(Character.toString(day));

                if (dayOfWeek > val) {
                    val = 7 - dayOfWeek + val;
                } else {
                    val = val - dayOfWeek;
                }

                if (minDays > val) {
                    minDays = val;
                }
            }
        }

        cal.add(Calendar.DAY_OF_MONTH, minDays);
        return String.format("%s %s", toDisplayDate(sdf.format(new Date(cal.getTimeInMillis()))), formatTimeStringTo12h(scheduledTime));
    }

    /**
     * Whole-string check for a digit count between min and max inclusive, so (5, 9) accepts
     * "12345" and rejects "1234".
     */
    static boolean isNumericInRange(String field, int min, int max) {
        return matchesLengthRange(field, min, max, false);
    }

    /**
     * Copies with a fixed Spanish confirmation toast.
     */
    static void copyToClipboard(Context context, String data) {
        copyToClipboardWithMessage(context, data, "\u00a1Datos copiados!");
    }

    static void showMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    static boolean matchesLengthRange(String num, int min, int max, boolean alphanumeric) {
        return num.matches(
                (alphanumeric) ? "[\\da-zA-Z]{" + min + "," + max + "}"
                        : "\\d{" + min + "," + max + "}"
        );
    }

    /**
     * Unlike getStoredUserKey, the fallback comes from the string resource defValueId rather than
     * an empty string.
     */
    static String getStoredUserKeyOrDefault(Context context, int defValueId) {
        return context.getSharedPreferences(
                context.getString(R.string.preferences_name),
                Context.MODE_PRIVATE

        ).getString(
                context.getString(R.string.shared_pref_user_key),
                context.getString(defValueId)
        );
    }

    /**
     * JPEG at quality 100, so any alpha channel is lost. Base64.DEFAULT wraps the output with line
     * breaks every 76 characters.
     */
    static String encodeBitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        return Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
    }

    static String joinWithDash(String text1, String text2) {
        return String.format("%s-%s", text1, text2);
    }

    /**
     * Empty text returns at once without building a BeneficiaryStore. Other text is looked up with
     * getBancoNombre on a new store for each call.
     */
    static String translateText(Context context, String text) {
        if (text.isEmpty())
            return "";
        return new BeneficiaryStore(
                context
        ).getBancoNombre(
                text
        );
    }

    /**
     * The name comes from the photo_format resource filled with prefix and the SHA-1 of the
     * current second's timestamp. Two saves with the same prefix in the same second get the same
     * name, and the second write replaces the first. The name is returned even when the write
     * failed.
     */
    static String saveBitmapToFile(Context context, String prefix, Bitmap bitmap) {
        String timeStamp = timestamp();
        String fileName = context.getString(R.string.photo_format, prefix, AppUtils.sha1Hex(timeStamp));

        try {
            FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return fileName;
    }

    static String getAppIdentifier() {
        return "pagomovilsms";
    }

    /**
     * Picks an entry of service_providers_ve by letter: V is 0, E is 1, P is 2 and J is 3. Any
     * other letter, G included, gets index 4, so the array needs at least five entries.
     */
    static String getProviderName(Context context, String provider) {
        String[] providerNames = context.getResources()
                .getStringArray(R.array.service_providers_ve);
        String value = providerNames[4];

        switch (provider) {
            case "V": {
                value = providerNames[0];
                break;
            }
            case "E": {
                value = providerNames[1];
                break;
            }
            case "P": {
                value = providerNames[2];
                break;
            }
            case "J": {
                value = providerNames[3];
                break;
            }
        }

        return value;
    }

    /**
     * Exact, case-sensitive match for the name data.pds. An empty array returns false.
     */
    static boolean containsDataFile(String[] arr) {
        for (String str : arr) {
            if (str.equals("data.pds")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Like formatDecimalFr, but the amount first passes through parseDigitsToDouble without the
     * comma-to-dot step used in parseAmount. Commas are therefore dropped, not read as a decimal
     * mark: "12,50" becomes 1250, and with 2 decimals and no grouping it prints "1250,00".
     */
    static String formatParsedAmountFr(String amountStr, int decimals, boolean returnAsDouble) {
        String pattern;
        NumberFormat formatter;
        final Locale locale = new Locale("fr", "FR");
        double amount = parseDigitsToDouble(amountStr);
        DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols(locale);
        decimalFormatSymbols.setDecimalSeparator(',');
        decimalFormatSymbols.setGroupingSeparator('.');
        switch (decimals) {
            case 1: {
                pattern = "#,##0.0";
                break;
            }
            case 2: {
                pattern = "#,##0.00";
                break;
            }
            case 3: {
                pattern = "#,##0.000";
                break;
            }
            case 4: {
                pattern = "#,##0.0000";
                break;
            }
            case 5: {
                pattern = "#,##0.00000";
                break;
            }
            case 6: {
                pattern = "#,##0.000000";
                break;
            }
            case 7: {
                pattern = "#,##0.0000000";
                break;
            }
            case 8: {
                pattern = "#,##0.00000000";
                break;
            }
            default: {
                pattern = "#,##0.##";
            }
        }
        formatter = new DecimalFormat(pattern, decimalFormatSymbols);

        return (returnAsDouble) ?
                formatter.format(
                        amount
                )
                :
                (
                        (!(decimals == 0)) ?
                                formatter.format(amount)
                                        .replace(".", "")
                                :
                                Long.toString(Math.round(amount))
                );
    }

    /**
     * Builds a deadline in the current year and month on day daysCount at the given time. The loop
     * reads six fields from each string, so hhmm must split on colons into three parts to match
     * the six fields of the current date.
     */
    static String computeNextDeadline(int daysCount, String hhmm) {
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        final String[] date = sdf.format(new Date()).split("-");
        final String[] deadline = String.format("%s%02d-%s", sdf.format(new Date()).substring(0, 8), daysCount, hhmm.replaceAll(":", "-")).split("-");
        int[] dd = new int[6];
        int[] dl = new int[6];

        for (int i = 0; i < date.length; i++) {
            dd[i] = Integer.parseInt(date[i]);
            dl[i] = Integer.parseInt(deadline[i]);
        }

        // When today is past the deadline day, or on it and the current hour is past the deadline
        // hour, the deadline moves to the next month. Month 13 then becomes January of the next
        // year. The day number is not checked against the length of the target month.
        if (dd[2] >= dl[2]) {
            if (dd[2] > dl[2]) {
                dl[1] += 1;
            } else {
                if (dd[3] > dl[3]) {
                    dl[1] += 1;
                }
            }
        }
        if (dl[1] > 12) {
            dl[1] = 1;
            dl[0] += 1;
        }

        return String.format("%02d/%02d/%04d %s", dl[2], dl[1], dl[0], formatTime12h(dl[3], dl[4]));
    }

    /**
     * Encodes the platform-default-charset bytes of the text. DEFAULT flags add line breaks, which
     * decodeBase64 accepts when reading back.
     */
    static String encodeBase64(String encodedString) {
        return Base64.encodeToString(encodedString.getBytes(), Base64.DEFAULT);
    }

    /**
     * Turns year-month-day text into zero-padded day/month/year. Input with fewer than three
     * dash-separated numeric parts throws.
     */
    static String toDisplayDate(String isoDate) {
        String[] dateArr = isoDate.split("-");
        final int yy = Integer.parseInt(
                dateArr[0]
        );
        final int mm = Integer.parseInt(
                dateArr[1]
        );
        final int dd = Integer.parseInt(
                dateArr[2]
        );

        return String.format("%02d/%02d/%04d", dd, mm, yy);
    }

    /**
     * Reorders day/month/year text into year-month-day without re-padding, so unpadded input stays
     * unpadded.
     */
    static String toIsoDate(String displayDate) {
        String[] dateArr = displayDate.split("/");
        return String.format(Locale.US, "%s-%s-%s", dateArr[2], dateArr[1], dateArr[0]);
    }
}
