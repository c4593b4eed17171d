/*
 * Shows the license screen with the stored number, start and end dates, an amount and a details
 * text picked from the intent extras, and lets the user copy the number or move the license to a
 * new number. A transfer runs showTransferDialog, then sendTransfer, then handleTransferResponse
 * or showNetworkError, and both failure dialogs call sendTransfer again with the same new number.
 * phoneNumber is loaded in onCreate and is both the old number posted to the server and the value
 * a new number must differ from. pendingRequest keeps the latest request so onBackPressed can
 * cancel it.
 */
package net.pridabex.pagomovilsms;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.text.HtmlCompat;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.RequestQueue;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.VolleyError;

public class MiLicenciaActivity extends AppCompatActivity {
   /**
    * Holds the activity itself so lambdas and the anonymous text watcher can hand it to dialog
    * builders.
    */
   private final Context context = this;
   private int requestType;
   /**
    * Only the most recent request is kept, so onBackPressed can cancel just that one.
    */
   private StringRequest pendingRequest = null;
   private SharedPreferences prefs;
   /**
    * Set in onCreate with a resource fallback; the transfer dialog and request parameters read it
    * later.
    */
   private String phoneNumber;
   private SharedPreferences settingsPrefs;

   /**
    * Copies the number stored in prefs, not the text on screen, and copies an empty string if
    * nothing is stored.
    */
   private void onCopyLicenseClicked(View view) {
      AppUtils.copyToClipboard(this.context, this.prefs.getString(this.getString(2131887459), ""));
   }

   private void onEditLicenseClicked(View view) {
      this.showTransferDialog();
   }

   /**
    * newNumber is the one-element array the text watcher writes into, so the value read here is
    * the last text typed.
    */
   private void onConfirmTransferClicked(String[] newNumber, DialogInterface dialog, int which) {
      this.sendTransfer(newNumber[0]);
   }

   /**
    * When checked, the keyboard is hidden, confirm is enabled, the input is GONE (8) and the
    * preview is VISIBLE (0). Unchecking reverses all three, so the user reviews the exact number
    * before confirming.
    */
   private void updateTransferVisibility(Button confirmButton, TextInputLayout inputLayout, TextView preview, CompoundButton buttonView, boolean checked) {
      AppUtils.hideKeyboard(this);
      confirmButton.setEnabled(checked);
      byte visible = 0;
      byte visibility;
      if (checked) {
         visibility = 8;
      } else {
         visibility = 0;
      }

      inputLayout.setVisibility(visibility);
      if (checked) {
         visibility = visible;
      } else {
         visibility = 8;
      }

      preview.setVisibility(visibility);
   }

   private void onRetryTransferClicked(String newNumber, DialogInterface dialog, int which) {
      this.sendTransfer(newNumber);
   }

   /**
    * Writes an empty string under the key rather than removing it, in a preferences file named by
    * the SHA-1 hex of the package name. It then finishes with result 0, which replaces the 16 set
    * in onCreate.
    */
   private void onClearLicenseClicked(DialogInterface dialog, int which) {
      this.getSharedPreferences(AppUtils.sha1Hex(this.getPackageName()), 0).edit().putString(this.getString(2131887721), "").apply();
      this.setResult(0);
      this.finish();
   }

   /**
    * Reads the status and the message from two keys of the JSON body. The status key is the same
    * string resource used as the preference key in onClearLicenseClicked.
    */
   private void handleTransferResponse(final AlertDialog progressDialog, final String newNumber, String response) {
      Log.d("JSONSTR", response);
      // A body that is not valid JSON, for example "oops", throws, so the status stays 500 and the
      // message is empty, which leads to the retry dialog.
      int status = 500;
      String empty = "";

      JSONObject json;
      try {
         json = new JSONObject(response);
         status = json.getInt(this.getString(2131887721));
         response = json.getString(this.getString(2131887572));
      } catch (JSONException e) {
         e.printStackTrace();
         response = empty;
      }

      if (progressDialog.isShowing()) {
         progressDialog.dismiss();
      }

      // 500 marks a failed transfer or an unreadable response
      if (status == 500) {
         // Not cancelable, so the user must choose cancel or retry; retry resends the same
         // newNumber.
         AppUtils.buildConfirmDialogWithMessage(this.context, 2131886231, response).setCancelable(false).setNegativeButton(2131886579, (DialogInterface.OnClickListener)null).setPositiveButton(2131887926, (DialogInterface.OnClickListener) (clickedDialog, which) -> {
            this.onRetryTransferClicked(newNumber, clickedDialog, which);
         }).show();
      } else {
         // Any status other than 500, for example 200 or 0, is treated as success.
         AppUtils.buildConfirmDialogWithMessage(this.context, 2131888160, response).setPositiveButton(2131886192, (DialogInterface.OnClickListener) (clickedDialog, which) -> {
            this.onClearLicenseClicked(clickedDialog, which);
         }).show();
      }

   }

   private void onRetryErrorClicked(String newNumber, DialogInterface dialog, int which) {
      this.sendTransfer(newNumber);
   }

   /**
    * Handles Volley failures such as timeouts and HTTP errors. Unlike the parsed-failure dialog,
    * this one stays cancelable.
    */
   private void showNetworkError(AlertDialog progressDialog, final String newNumber, VolleyError error) {
      if (progressDialog.isShowing()) {
         progressDialog.dismiss();
      }

      AppUtils.buildConfirmDialogWithMessage(this.context, 2131886231, (new NetworkErrorMessage(error)).toString()).setNegativeButton(2131886579, (DialogInterface.OnClickListener)null).setPositiveButton(2131887926, (DialogInterface.OnClickListener) (clickedDialog, which) -> {
         this.onRetryErrorClicked(newNumber, clickedDialog, which);
      }).show();
   }

   /**
    * Confirm starts disabled and is enabled only by ticking the checkbox. The checkbox itself is
    * enabled only for a valid number that differs from phoneNumber.
    */
   private void showTransferDialog() {
      final View view = this.getLayoutInflater().inflate(2131493212, (ViewGroup)this.findViewById(2131296624));
      final TextInputLayout inputLayout = (TextInputLayout)view.findViewById(2131297024);
      final TextView input = (TextInputEditText)view.findViewById(2131296959);
      final TextView preview = (TextView)view.findViewById(2131297108);
      final CheckBox confirmCheck = (CheckBox)view.findViewById(2131296395);
      final String[] newNumber = new String[]{""};
      // getButton(-1) returns the positive button, which exists only after show().
      final Button confirmButton = (new AlertDialog.Builder(this.context)).setView(view).setCancelable(false).setTitle(2131888160).setNegativeButton(2131886579, (DialogInterface.OnClickListener)null).setPositiveButton(2131888157, (DialogInterface.OnClickListener) (dialog, which) -> {
         this.onConfirmTransferClicked(newNumber, dialog, which);
      }).show().getButton(-1);
      confirmButton.setEnabled(false);
      input.addTextChangedListener(new TextWatcher() {
         public void onTextChanged(CharSequence text, int start, int before, int count) {
            // The text is trimmed and lowercased with the default locale before it is validated,
            // compared and previewed.
            newNumber[0] = text.toString().trim().toLowerCase(Locale.getDefault());
            preview.setText(newNumber[0]);
            boolean valid = AppUtils.validateField(MiLicenciaActivity.this.getString(2131887459), newNumber[0]);
            boolean sameNumber = newNumber[0].equals(MiLicenciaActivity.this.phoneNumber);
            confirmCheck.setEnabled(valid && !sameNumber);
            // Every edit unticks the checkbox, which through its listener disables confirm again
            // and forces a new confirmation.
            confirmCheck.setChecked(false);
            // Errors appear only at exactly 12 characters, so an invalid 11-character entry shows
            // none. At 12 characters the same-number error wins over the invalid-number error.
            if (newNumber[0].length() == 12) {
               if (!sameNumber) {
                  if (valid) {
                     inputLayout.setErrorEnabled(false);
                  } else {
                     inputLayout.setError(MiLicenciaActivity.this.getString(2131886850));
                     inputLayout.setErrorEnabled(true);
                  }
               } else {
                  inputLayout.setError(MiLicenciaActivity.this.getString(2131886851));
                  inputLayout.setErrorEnabled(true);
               }
            } else {
               inputLayout.setErrorEnabled(false);
            }

         }

         public void beforeTextChanged(CharSequence text, int start, int count, int after) {
         }

         public void afterTextChanged(Editable editable) {
         }
      });
      confirmCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
         this.updateTransferVisibility(confirmButton, inputLayout, preview, buttonView, isChecked);
      });
   }

   /**
    * Shows a non-cancelable progress dialog with a transparent background, then POSTs (method 1)
    * with a 60-second timeout, one retry and a backoff multiplier of 1.0. The reply goes to
    * handleTransferResponse and a failure to showNetworkError.
    */
   private void sendTransfer(final String newNumber) {
      final View view = this.getLayoutInflater().inflate(2131493207, (ViewGroup)this.findViewById(2131296620));
      final AlertDialog progressDialog = (new AlertDialog.Builder(this.context)).setView(view).setCancelable(false).show();
      if (progressDialog.getWindow() != null) {
         progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
      }

      String url = "https://license-server.example/ws/transferirLicencia";
      // The settings flag defaults to true; only when it is false is the URL passed through
      // NetworkErrorMessage.toHttp.
      if (!this.settingsPrefs.getBoolean(this.getString(2131887751), true)) {
         url = NetworkErrorMessage.toHttp("https://license-server.example/ws/transferirLicencia");
      }

      (this.pendingRequest = new StringRequest(1, url, (response) -> {
         this.handleTransferResponse(progressDialog, newNumber, (String)response);
      }, (error) -> {
         this.showNetworkError(progressDialog, newNumber, error);
      }) {
         @Override
         protected Map getParams() {
            // Volley calls this when it builds the POST body, so phoneNumber is read at send time
            // and newNumber is the captured argument. Only the key names are logged.
            Map params = new HashMap();
            params.put(MiLicenciaActivity.this.getString(2131887781), AppUtils.getAppIdentifier());
            params.put(MiLicenciaActivity.this.getString(2131887780), AppUtils.getKeyString());
            params.put(MiLicenciaActivity.this.getString(2131887618), MiLicenciaActivity.this.getPackageName());
            params.put(MiLicenciaActivity.this.getString(2131887384), MiLicenciaActivity.this.getString(2131886142));
            params.put(MiLicenciaActivity.this.getString(2131887459), MiLicenciaActivity.this.phoneNumber);
            params.put(MiLicenciaActivity.this.getString(2131887460), newNumber);
            Log.d("PARAMS", params.keySet().toString());
            return params;
         }
      }).setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1.0F));
      // Each transfer builds its own queue with a 1 MiB disk cache. The finished listener stops
      // the queue once its request completes or is cancelled.
      DiskBasedCache cache = new DiskBasedCache(this.getCacheDir(), 1048576);
      BasicNetwork network = new BasicNetwork(new HurlStack());
      RequestQueue queue = new RequestQueue(cache, network);
      queue.start();
      queue.addRequestFinishedListener(q -> queue.stop());
      queue.add(this.pendingRequest);
   }

   /**
    * Cancelling keeps a late response from opening dialogs after the user leaves.
    */
   public void onBackPressed() {
      if (this.pendingRequest != null) {
         this.pendingRequest.cancel();
      }

      super.onBackPressed();
   }

   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setContentView(2131492919);
      this.prefs = this.getSharedPreferences(this.getString(2131888068), 0);
      this.settingsPrefs = this.getSharedPreferences(this.getString(2131888067), 0);
      // Falls back to a resource default when nothing is stored; the result also becomes the
      // Crashlytics user id.
      this.phoneNumber = this.prefs.getString(this.getString(2131887459), this.getString(2131886238));
      FirebaseCrashlytics.getInstance().setUserId(this.phoneNumber);
      TextView numberView = (TextView)this.findViewById(2131297089);
      TextView startDateView = (TextView)this.findViewById(2131297105);
      TextView endDateLabel = (TextView)this.findViewById(2131297154);
      TextView endDateView = (TextView)this.findViewById(2131297106);
      TextView amountView = (TextView)this.findViewById(2131297135);
      TextView detailsView = (TextView)this.findViewById(2131297085);
      Bundle extras = this.getIntent().getExtras();
      // Shows the stored value or an empty string, unlike phoneNumber, which uses the resource
      // fallback.
      numberView.setText(this.prefs.getString(this.getString(2131887459), ""));
      if (extras != null) {
         // A type of 0 (the default) fills in the end date; any other type hides both the end date
         // label and its value.
         this.requestType = extras.getInt(this.getString(2131887741), 0);
         startDateView.setText(extras.getString(this.getString(2131887522), AppUtils.getTodayIsoDate()));
         if (this.requestType != 0) {
            endDateLabel.setVisibility(8);
            endDateView.setVisibility(8);
         } else {
            endDateView.setText(extras.getString(this.getString(2131887531), AppUtils.getTodayIsoDate()));
         }

         // The amount defaults to 12 when the extra is absent and is formatted with two decimals
         // before the "Bs" prefix is added.
         String amount = AppUtils.formatDecimalFr(extras.getLong(this.getString(2131887703), 12L), 2, true);
         amountView.setText(String.format("Bs %s", amount));
      }

      // Type 1 and type 2 each pick their own text, and any other value, including 0, uses the
      // default text. Every <br> is doubled to add spacing between lines.
      int type = this.requestType;
      if (type != 1) {
         if (type != 2) {
            detailsView.setText(HtmlCompat.fromHtml(this.getString(2131886424).replace("<br>", "<br><br>"), 0));
         } else {
            detailsView.setText(HtmlCompat.fromHtml(this.getString(2131886425).replace("<br>", "<br><br>"), 0));
         }
      } else {
         detailsView.setText(HtmlCompat.fromHtml(this.getString(2131886426).replace("<br>", "<br><br>"), 0));
      }

      numberView.setOnClickListener((clicked) -> {
         this.onCopyLicenseClicked(clicked);
      });
      this.findViewById(2131297159).setOnClickListener((clicked) -> {
         this.onEditLicenseClicked(clicked);
      });
      // Result 16 is the default result; only the success path in onClearLicenseClicked replaces
      // it with 0.
      this.setResult(16);
   }

   public boolean onCreateOptionsMenu(Menu menu) {
      this.getMenuInflater().inflate(2131623955, menu);
      return true;
   }

   public boolean onOptionsItemSelected(MenuItem item) {
      // This item finishes the activity, but the event still goes to super.
      if (item.getItemId() == 2131296536) {
         this.finish();
      }

      return super.onOptionsItemSelected(item);
   }
}
