/*
 * Backs up, restores and syncs the app's saved data: frequent beneficiaries, personal data,
 * aliases and two preference files. Data moves as one JSON string from buildBackupJson to a
 * user-chosen file or to the server, and comes back from a picked file or a server download into
 * importBackupData. That method rebuilds the store's tables and rewrites both preference files.
 * Server upload, server download and the help page run only when the launching intent marks the
 * activity as unlocked. Export and import from a file are always available. Every destructive step
 * waits behind a dialog whose OK button stays disabled until its acknowledgement checkbox is
 * checked.
 */
package net.pridabex.pagomovilsms;

import com.android.volley.Request;
import com.google.android.gms.ads.AdView;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.MobileAds;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RespaldosActivity extends AppCompatActivity {
   /**
    * Banner host view; it is hidden entirely when the activity is unlocked.
    */
   private FrameLayout adContainer;
   /**
    * Created in initAds whether or not ads load, so the lifecycle methods below find it non-null
    * once onCreate has run.
    */
   private AdView adManager;
   private int themeRes;
   /**
    * Holds the in-flight server request so its getParams override can log the URL; the success
    * handlers reset it to null.
    */
   private com.android.volley.toolbox.StringRequest request;
   /**
    * Registered as a field initializer, during construction; both document pickers deliver their
    * results through it.
    */
   protected final ActivityLauncher resultLauncher = ActivityLauncher.register(this);
   private final Context context = this;
   /**
    * Opened on pref_global in onCreate; the download path reads its SSL flag from here.
    */
   private SharedPreferences backupPrefs;
   /**
    * Opened on pref_global2, the same file the notification service writes the push token into.
    */
   private SharedPreferences appPrefs;
   /**
    * Read once from the launching intent's extras; when false, the server and help actions stay
    * disabled and ads are shown.
    */
   private boolean unlocked = false;
   private final BeneficiaryStore settingsStore = new BeneficiaryStore(this);

   /**
    * Mirrors the checkbox onto the OK button, so unchecking disables the button again.
    */
   private static void enableUploadOnCheck(Button okButton, CompoundButton checkBox, boolean isChecked) {
      okButton.setEnabled(isChecked);
   }

   /**
    * Does nothing when locked, a second guard besides the disabled button set in onCreate.
    */
   private void showUploadConfirmDialog() {
      if (this.unlocked) {
         View viewInflated = this.getLayoutInflater().inflate(R.layout.dialog_upload_download_backup, this.findViewById(R.id.ud_backup_dialog_container));

         final TextView dialogConfirm = viewInflated.findViewById(R.id.ud_backup_dialog_text);
         CheckBox confirmCheckBox = viewInflated.findViewById(R.id.updownbackupWarningAckd);

         dialogConfirm.setText(R.string.uploaddownloadbackup_dialog_title_upload);
         confirmCheckBox.setText(R.string.uploaddownloadbackup_dialog_checkbox_text_upload);

         // The button is fetched from the object show() returns, because an AlertDialog creates
         // its buttons only once it is shown.
         Button okButton = new AlertDialog.Builder(this.context)
                 .setView(viewInflated)
                 .setCancelable(false)
                 .setTitle(R.string.dialog_title_confirmation)
                 .setNegativeButton(R.string.dialog_btn_cancel, null)
                 .setPositiveButton(R.string.dialog_btn_ok, this::onUploadConfirmed)
                 .show()
                 .getButton(DialogInterface.BUTTON_POSITIVE);
         // Starts disabled so the upload cannot run until the warning checkbox is ticked.
         okButton.setEnabled(false);
         confirmCheckBox.setOnCheckedChangeListener((checkBox, isChecked) -> enableUploadOnCheck(okButton, checkBox, isChecked));
      }
   }

   /**
    * Builds the backup at confirm time, so it reflects the data as it is at that moment.
    */
   private void onUploadConfirmed(DialogInterface dialog, int id) {
      String confirmedBackupJSONStr = this.buildBackupJson();
      this.uploadBackup(confirmedBackupJSONStr);
   }

   private void onUploadClick(View view) {
      this.showUploadConfirmDialog();
   }

   private void onExportClick(View view) {
      this.exportBackupFile();
   }

   /**
    * Three outcomes: null shows the early-cancel message, an empty string shows the empty-file
    * error, and anything else is parsed and imported. Any exception during parsing or writing is
    * caught and reported with a generic error. A successful import closes the activity with
    * RESULT_OK.
    */
   private void importBackupData(String jsonStr) {
      if (jsonStr != null) {
         if (jsonStr.isEmpty()) {
            Toast.makeText(this.context, R.string.backup_error_empty_file, Toast.LENGTH_SHORT).show();
         } else {
            try {
               BackupData backupData = new BackupData(jsonStr);
               // Runs before any insert, so the restored lists take the place of the current data
               // instead of being merged into it.
               this.settingsStore.recreateTables();
               this.settingsStore.insertFrecuentes(backupData.getFrecuentes());
               this.settingsStore.insertPdsFrecuentes(backupData.getPdsFrecuentes());
               this.settingsStore.insertMisDatosList(backupData.getMisDatos());
               this.settingsStore.insertAliasList(backupData.getAliases());
               this.settingsStore.insertAliasBancaribeList(backupData.getAliasesBancaribe());
               this.settingsStore.insertAliasBncList(backupData.getAliasesBnc());
               Map<String, ?> appPrefsData = backupData.getPrefs();
               SharedPreferences.Editor prefsEditor = this.appPrefs.edit();

               for (Map.Entry<String, ?> entry : appPrefsData.entrySet()) {
                  // Matching uses the exact value class, so values of any other type, such as a
                  // Float or a string set, are silently skipped.
                  if (entry.getValue().getClass() == Boolean.class) {
                     prefsEditor.putBoolean(entry.getKey(), Boolean.parseBoolean(entry.getValue().toString()));
                  } else if (entry.getValue().getClass() == String.class) {
                     // The user key and the FCM token of this device are never overwritten
                     if (!entry.getValue().toString().isEmpty() && !entry.getKey().equals(this.getString(R.string.pref_key)) && !entry.getKey().equals(this.getString(R.string.pref_key_google_firebase_fcm))) {
                        // Empty strings are skipped as well, so an empty value in the backup
                        // leaves the device's current value in place.
                        prefsEditor.putString(entry.getKey(), entry.getValue().toString());
                     }
                  } else if (entry.getValue().getClass() == Integer.class) {
                     prefsEditor.putInt(entry.getKey(), Integer.parseInt(entry.getValue().toString()));
                  } else if (entry.getValue().getClass() == Long.class) {
                     prefsEditor.putLong(entry.getKey(), Long.parseLong(entry.getValue().toString()));
                  }
               }

               // apply() writes asynchronously; the editor commits only after every entry has been
               // staged.
               prefsEditor.apply();
               // The second preference file follows the same type rules, except that no keys are
               // protected here.
               Map<String, ?> prefs = backupData.getBackupPrefs();
               SharedPreferences.Editor backupPrefsEditor = this.backupPrefs.edit();

               for (Map.Entry<String, ?> entry : prefs.entrySet()) {
                  if (entry.getValue().getClass() == Boolean.class) {
                     backupPrefsEditor.putBoolean(entry.getKey(), Boolean.parseBoolean(entry.getValue().toString()));
                  } else if (entry.getValue().getClass() == String.class) {
                     if (!entry.getValue().toString().isEmpty()) {
                        backupPrefsEditor.putString(entry.getKey(), entry.getValue().toString());
                     }
                  } else if (entry.getValue().getClass() == Integer.class) {
                     backupPrefsEditor.putInt(entry.getKey(), Integer.parseInt(entry.getValue().toString()));
                  } else if (entry.getValue().getClass() == Long.class) {
                     backupPrefsEditor.putLong(entry.getKey(), Long.parseLong(entry.getValue().toString()));
                  }
               }

               backupPrefsEditor.apply();
               Toast.makeText(this.context, R.string.importbackup_ok, Toast.LENGTH_SHORT).show();
               // The result tells the caller that stored data may have changed.
               this.setResult(RESULT_OK);
               this.finish();
            } catch (Exception ex) {
               ex.printStackTrace();
               Toast.makeText(this.context, R.string.error_generico, Toast.LENGTH_SHORT).show();
            }
         }
      } else {
         Toast.makeText(this.context, R.string.importbackup_earlycancel, Toast.LENGTH_SHORT).show();
      }
   }

   private static void enableRestoreOnCheck(Button okButton, CompoundButton checkBox, boolean isChecked) {
      okButton.setEnabled(isChecked);
   }

   /**
    * Called from the restore dialog's continue button with the picker result captured earlier.
    */
   private void readBackupFile(ActivityResult result, DialogInterface dialog, int id) {
      Intent intentStoreRes = result.getData();
      Uri uri = intentStoreRes.getData();

      try {
         ContentResolver resolver = this.getContentResolver();
         String jsonBackupStr;
         try (InputStream inputStream = resolver.openInputStream(uri);
              BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
            // Only the first line is read, so a backup must be single-line JSON. An empty file
            // gives null here, which importBackupData reports as an early cancel.
            jsonBackupStr = reader.readLine();
         }
         this.importBackupData(jsonBackupStr);
      } catch (IOException e) {
         e.printStackTrace();
         Toast.makeText(this.context, R.string.error_generico, Toast.LENGTH_SHORT).show();
      }
   }

   private void showRestoreConfirmDialog(ActivityResult result) {
      // A cancelled picker or one with no returned data ends here silently.
      if (result.getResultCode() == RESULT_OK && result.getData() != null) {
         View viewInflated = this.getLayoutInflater().inflate(R.layout.dialog_upload_download_backup,
                 this.findViewById(R.id.ud_backup_dialog_container));

         final TextView dialogTitle = viewInflated.findViewById(R.id.ud_backup_dialog_text);
         CheckBox confirmCheckBox = viewInflated.findViewById(R.id.updownbackupWarningAckd);

         dialogTitle.setText(R.string.uploaddownloadbackup_dialog_title_download);
         confirmCheckBox.setText(R.string.uploaddownloadbackup_dialog_checkbox_text_download);

         Button okButton = new AlertDialog.Builder(this.context)
                 .setView(viewInflated)
                 .setCancelable(false)
                 .setTitle(R.string.dialog_title_confirmation)
                 .setNegativeButton(R.string.dialog_btn_cancel, null)
                 .setPositiveButton(R.string.dialog_btn_continue, (dialog, id) -> this.readBackupFile(result, dialog, id))
                 .show()
                 .getButton(DialogInterface.BUTTON_POSITIVE);
         okButton.setEnabled(false);
         confirmCheckBox.setOnCheckedChangeListener((checkBox, isChecked) -> enableRestoreOnCheck(okButton, checkBox, isChecked));
      }
   }

   /**
    * Opens the system picker limited to the backup MIME filter; the choice goes to
    * showRestoreConfirmDialog.
    */
   private void pickBackupFile() {
      Intent storeIntent = new Intent("android.intent.action.OPEN_DOCUMENT");
      storeIntent.addCategory("android.intent.category.OPENABLE");
      storeIntent.setType(this.getString(R.string.backup_default_file_filter));
      this.resultLauncher.launch(storeIntent, res -> this.showRestoreConfirmDialog((ActivityResult) res));
   }

   private void onPickClick(View view) {
      this.pickBackupFile();
   }

   private static void enableDownloadOnCheck(Button okButton, CompoundButton checkBox, boolean isChecked) {
      okButton.setEnabled(isChecked);
   }

   /**
    * Same acknowledgement dialog as upload, but confirming starts downloadBackup.
    */
   private void showDownloadConfirmDialog() {
      if (this.unlocked) {
         View viewInflated = this.getLayoutInflater().inflate(R.layout.dialog_upload_download_backup, this.findViewById(R.id.ud_backup_dialog_container));

         final TextView dialogConfirm = viewInflated.findViewById(R.id.ud_backup_dialog_text);
         CheckBox confirmCheckBox = viewInflated.findViewById(R.id.updownbackupWarningAckd);

         dialogConfirm.setText(R.string.uploaddownloadbackup_dialog_title_download);
         confirmCheckBox.setText(R.string.uploaddownloadbackup_dialog_checkbox_text_download);

         Button okButton = new AlertDialog.Builder(this.context)
                 .setView(viewInflated)
                 .setCancelable(false)
                 .setTitle(R.string.dialog_title_confirmation)
                 .setNegativeButton(R.string.dialog_btn_cancel, null)
                 .setPositiveButton(R.string.dialog_btn_continue, this::onDownloadConfirmed)
                 .show()
                 .getButton(DialogInterface.BUTTON_POSITIVE);
         okButton.setEnabled(false);
         confirmCheckBox.setOnCheckedChangeListener((checkBox, isChecked) -> enableDownloadOnCheck(okButton, checkBox, isChecked));
      }
   }

   private void onDownloadConfirmed(DialogInterface dialog, int id) {
      this.downloadBackup();
   }

   private void onDownloadClick(View view) {
      this.showDownloadConfirmDialog();
   }

   /**
    * Opens the backup help page in the theme colour, formatted with the stored user key.
    */
   private void openSupportPage() {
      if (this.unlocked) {
         AppUtils.openLink(this.context, Uri.parse(this.getString(R.string.help_url_backup, AppUtils.getStoredUserKey(this.context))), this.themeRes);
      }
   }

   private void onShareClick(View view) {
      this.openSupportPage();
   }

   /**
    * Parses the server reply, closes the progress dialog and imports the content field.
    */
   private void handleDownloadResponse(AlertDialog dialog, String response) {
      this.request = null;
      Log.d("JSONSTR", response);
      // Stays empty if the reply is not JSON or lacks the field, and then goes down the decode
      // path below.
      String content = "";

      try {
         JSONObject jsonObject = new JSONObject(response);
         content = jsonObject.getString(this.getString(R.string.response_field_content));
      } catch (JSONException e) {
         e.printStackTrace();
      }

      // Dismissed before importing, because a successful import finishes the activity.
      if (dialog.isShowing()) {
         dialog.dismiss();
      }

      // Content without a prefs object is decoded before importing
      if (content.contains("\"prefs\":{")) {
         this.importBackupData(content);
      } else {
         // Example: content with no "prefs":{ text is treated as Base64, which matches
         // uploadBackup sending the backup Base64-encoded.
         String decodedBackupJson = AppUtils.decodeBase64(content);
         this.importBackupData(decodedBackupJson);
      }
   }

   /**
    * Shows the server's message field as a toast; if parsing fails, the toast text is empty.
    */
   private void handleUploadResponse(AlertDialog dialog, String response) {
      this.request = null;
      Log.d("JSONSTR", response);
      String message = "";

      try {
         JSONObject jsonObject = new JSONObject(response);
         message = jsonObject.getString(this.context.getString(R.string.notif_field_content));
      } catch (JSONException e) {
         e.printStackTrace();
      }

      if (dialog.isShowing()) {
         dialog.dismiss();
      }

      Toast.makeText(this.context, message, Toast.LENGTH_SHORT).show();
   }

   private void onErrorDismiss(DialogInterface dialog, int id) {
      this.finish();
   }

   private void onUploadRetry(String backupContent, DialogInterface dialog, int id) {
      this.uploadBackup(backupContent);
   }

   /**
    * The retry reuses the same backupContent captured at confirm time and does not rebuild it.
    */
   private void showUploadError(AlertDialog dialog, String backupContent, com.android.volley.VolleyError error) {
      if (dialog.isShowing()) {
         dialog.dismiss();
      }

      AppUtils.buildConfirmDialogWithMessage(this.context, R.string.dialog_title_error, new NetworkErrorMessage(error).toString())
              .setPositiveButton(R.string.dialog_btn_retry, (dialogIgnore, id) -> this.onUploadRetry(backupContent, dialogIgnore, id))
              .setNegativeButton(R.string.dialog_btn_cancel, null)
              .show();
   }

   /**
    * Unlike the upload error, cancelling here finishes the activity.
    */
   private void showDownloadError(AlertDialog dialog, com.android.volley.VolleyError error) {
      if (dialog.isShowing()) {
         dialog.dismiss();
      }

      AppUtils.buildConfirmDialogWithMessage(this.context, R.string.dialog_title_error, new NetworkErrorMessage(error).toString())
              .setPositiveButton(R.string.dialog_btn_retry, (dialogIgnore, id) -> this.onDownloadRetry(dialogIgnore, id))
              .setNegativeButton(R.string.dialog_btn_cancel, (dialogIgnore, id) -> this.onErrorDismiss(dialogIgnore, id))
              .show();
   }

   private void onDownloadRetry(DialogInterface dialog, int id) {
      this.downloadBackup();
   }

   /**
    * Shows a non-cancelable progress dialog, posts the identifying parameters and hands the reply
    * to handleDownloadResponse or showDownloadError.
    */
   private void downloadBackup() {
      View viewInflated = this.getLayoutInflater().inflate(R.layout.progress_dialog, this.findViewById(R.id.progress_container));
      final AlertDialog progressDialog = new AlertDialog.Builder(this.context).setView(viewInflated).setCancelable(false).show();
      if (progressDialog.getWindow() != null) {
         // A colour of 0 is fully transparent, so only the layout's progress view is visible.
         progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
      }
      // The SSL flag defaults to true, so the HTTPS address is used unless the flag was explicitly
      // set to false.
      String DOWNLOAD_BACKUP_URL = this.backupPrefs.getBoolean(this.getString(R.string.backup_pref_use_ssl), true) ? 
          "https://apps.example/wspmsms/bajarRespaldo" : 
          NetworkErrorMessage.toHttp("https://apps.example/wspmsms/bajarRespaldo");
      this.request = new com.android.volley.toolbox.StringRequest(Request.Method.POST, DOWNLOAD_BACKUP_URL, response -> this.handleDownloadResponse(progressDialog, response), error -> this.showDownloadError(progressDialog, error)) {
         @Override
         protected Map<String, String> getParams() {
             Map<String, String> params = new HashMap<>();
              params.put(getString(R.string.response_field_status), AppUtils.getAppIdentifier());
              params.put(getString(R.string.response_field_digest), AppUtils.getKeyString());
              params.put(getString(R.string.response_field_pkgname), getPackageName());
              params.put(getString(R.string.pref_key), AppUtils.getStoredUserKey(context));
              params.put(getString(R.string.response_field_ver), Integer.toString(170));
             Log.d("URL", request.getUrl());
             Log.d("PARAMS", params.keySet().toString());
             return params;
         }
      };
      // 60000 ms timeout, one retry, backoff multiplier 1.0, so the retry also waits up to 60 s.
      this.request.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(60000, 1, 1.0F));
      // 1048576 bytes is a 1 MiB disk cache in the app cache directory.
      com.android.volley.toolbox.DiskBasedCache cache = new com.android.volley.toolbox.DiskBasedCache(this.getCacheDir(), 1048576);
      com.android.volley.toolbox.BasicNetwork network = new com.android.volley.toolbox.BasicNetwork(new com.android.volley.toolbox.HurlStack());
      com.android.volley.RequestQueue requestQueue = new com.android.volley.RequestQueue(cache, network);
      requestQueue.start();
      // Each call builds its own queue and stops it once its single request finishes, so no queue
      // outlives the request.
      requestQueue.addRequestFinishedListener(q -> requestQueue.stop());
      requestQueue.add(this.request);
   }


   /**
    * Mirrors downloadBackup but reads the SSL flag through a fresh pref_global lookup and sends
    * the backup as a Base64 field.
    */
   private void uploadBackup(String backupContent) {
      LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      // If the inflater service is unavailable, nothing happens and no feedback is shown.
      if (inflater != null) {
         View viewInflated = inflater.inflate(R.layout.progress_dialog, null);
         final AlertDialog progressDialog = (new AlertDialog.Builder(this.context)).setView(viewInflated).setCancelable(false).show();
         if (progressDialog.getWindow() != null) {
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
         }

         SharedPreferences globalPrefs = this.context.getSharedPreferences(this.context.getString(R.string.pref_global), Context.MODE_PRIVATE);
         String RESTORE_BACKUP_URL = 
        globalPrefs.getBoolean(this.context.getString(R.string.backup_pref_use_ssl), true) ? 
        "https://apps.example/wspmsms/subirRespaldo" : 
        NetworkErrorMessage.toHttp("https://apps.example/wspmsms/subirRespaldo");
        this.request = new com.android.volley.toolbox.StringRequest(Request.Method.POST, RESTORE_BACKUP_URL, response -> this.handleUploadResponse(progressDialog, response), error -> this.showUploadError(progressDialog, backupContent, error)) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                    params.put(context.getString(R.string.response_field_status), AppUtils.getAppIdentifier());
                    params.put(context.getString(R.string.response_field_digest), AppUtils.getKeyString());
                    params.put(context.getString(R.string.response_field_pkgname), context.getPackageName());
                    params.put(context.getString(R.string.pref_key), AppUtils.getStoredUserKey(context));
                    params.put(context.getString(R.string.response_field_content), AppUtils.encodeBase64(backupContent));
                    Log.d("URL", request.getUrl());
                    Log.d("PARAMS", params.keySet().toString());
                return params;
            }
        };
         this.request.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(60000, 1, 1.0F));
         com.android.volley.toolbox.DiskBasedCache cache = new com.android.volley.toolbox.DiskBasedCache(this.context.getCacheDir(), 1048576);
         com.android.volley.toolbox.BasicNetwork network = new com.android.volley.toolbox.BasicNetwork(new com.android.volley.toolbox.HurlStack());
         com.android.volley.RequestQueue requestQueue = new com.android.volley.RequestQueue(cache, network);
         requestQueue.start();
         requestQueue.addRequestFinishedListener(q -> requestQueue.stop());
         requestQueue.add(this.request);
      }

   }

   /**
    * Both preference files are included through getAll(), which is why importBackupData must
    * filter protected keys on the way back.
    */
   private String buildBackupJson() {
      return (new BackupData(this.settingsStore.getFrecuentesList(), this.settingsStore.getAllPdsFrecuentes(), this.settingsStore.getAllMisDatos(), this.settingsStore.getAllAlias(), this.settingsStore.getAllAliasBancaribe(), this.settingsStore.getAllAliasBnc(), this.appPrefs.getAll(), this.backupPrefs.getAll())).toJson();
   }

   /**
    * Writes the backup into the document the user created; a cancelled picker or a null descriptor
    * writes nothing and shows no toast.
    */
   private void writeBackupFile(String backupContent, ActivityResult result) {
      Intent intentStoreRes;
      Uri uri;
      if (result.getResultCode() == RESULT_OK && result.getData() != null) {
         intentStoreRes = result.getData();
         uri = intentStoreRes.getData();

         ContentResolver resolver = this.getContentResolver();
         // Mode "w" opens the document for writing, and try-with-resources closes both the
         // descriptor and the stream.
         try (ParcelFileDescriptor pfd = resolver.openFileDescriptor(uri, "w")) {
            if (pfd != null) {
               try (FileOutputStream fileOutputStream = new FileOutputStream(pfd.getFileDescriptor())) {
                  // getBytes() uses the platform default charset, which is UTF-8 on Android.
                  byte[] byArrayEx = backupContent.getBytes();
                  fileOutputStream.write(byArrayEx);
               }
               Toast.makeText(this.context, R.string.exportbackup_ok, Toast.LENGTH_SHORT).show();
            }
         } catch (IOException ex) {
            ex.printStackTrace();
            Toast.makeText(this.context, R.string.error_generico, Toast.LENGTH_SHORT).show();
         }
      }

   }

   private void exportBackupFile() {
      // Built before the picker opens, so the file holds the data as it was at click time.
      final String backupContent = this.buildBackupJson();
      Intent storeIntent = new Intent("android.intent.action.CREATE_DOCUMENT");
      storeIntent.addCategory("android.intent.category.OPENABLE");
      storeIntent.setType(this.getString(R.string.backup_default_file_filter));
      // The suggested file name includes a compact timestamp, so repeated exports get distinct
      // default names.
      storeIntent.putExtra("android.intent.extra.TITLE", this.getString(R.string.backup_default_filename, AppUtils.getCompactTimestamp()));
      this.resultLauncher.launch(storeIntent, res -> this.writeBackupFile(backupContent, (ActivityResult) res));
   }

   private void loadBanner() {
      AppUtils.loadBannerAd(this.context, this.getWindowManager(), this.adContainer, this.adManager, R.string.pref_global_ad_unit_id_testing);
   }

   /**
    * When unlocked the container is hidden and the ad SDK is never initialised.
    */
   private void initAds() {
      this.adContainer = this.findViewById(R.id.ad_container);
      this.adManager = new AdView(this.context);
      if (this.unlocked) {
          this.adContainer.setVisibility(View.GONE);
      } else {
          MobileAds.initialize(this);
          com.google.android.gms.ads.RequestConfiguration requestConfiguration = (new com.google.android.gms.ads.RequestConfiguration.Builder()).setTestDeviceIds(Collections.singletonList("ABCDEF012345")).build();
          MobileAds.setRequestConfiguration(requestConfiguration);
          // Deferred with post so the banner loads after the container is attached and laid out.
          this.adContainer.post(this::loadBanner);
      }
   }

   /**
    * Returns RESULT_OK even when nothing was imported.
    */
   @Override
   public void onBackPressed() {
      this.setResult(RESULT_OK);
      super.onBackPressed();
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.activity_respaldos);
      // Example: if the night bits of uiMode are set, the help page uses primary_night instead of
      // primary.
      boolean isDarkMode = (this.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
      this.themeRes = isDarkMode ? R.color.primary_night : R.color.primary;
      this.appPrefs = this.getSharedPreferences(this.getString(R.string.pref_global2), Context.MODE_PRIVATE);
      this.backupPrefs = this.getSharedPreferences(this.getString(R.string.pref_global), Context.MODE_PRIVATE);
      Bundle extras = this.getIntent().getExtras();
      // Missing extras or a missing flag both leave the activity locked.
      this.unlocked = extras != null && extras.getBoolean(this.getString(R.string.activity_data_unlocked), false);

      try {
         // Wrapped so that a failure to tag crash reports cannot stop the screen from opening.
         FirebaseCrashlytics.getInstance().setUserId(AppUtils.getStoredUserKeyOrDefault(this.context, R.string.forced_default_singleuserkey));
      } catch (Exception e) {
          e.printStackTrace();
      }

      this.findViewById(R.id.exportFile).setOnClickListener(this::onExportClick);
      this.findViewById(R.id.uploadToServer).setOnClickListener(this::onUploadClick);
      this.findViewById(R.id.pickFile).setOnClickListener(this::onPickClick);
      this.findViewById(R.id.downloadFromServer).setOnClickListener(this::onDownloadClick);
      this.findViewById(R.id.sharecontact).setOnClickListener(this::onShareClick);
      // The export and pick-file buttons are left enabled; only the server and help actions depend
      // on unlocking.
      this.findViewById(R.id.uploadToServer).setEnabled(this.unlocked);
      this.findViewById(R.id.downloadFromServer).setEnabled(this.unlocked);
      this.findViewById(R.id.sharecontact).setEnabled(this.unlocked);
      this.initAds();
   }

   /**
    * Ad pause, resume and destroy follow the activity lifecycle.
    */
   @Override
   protected void onPause() {
      if (this.adManager != null) {
         this.adManager.pause();
      }

      super.onPause();
   }

   @Override
   protected void onResume() {
      super.onResume();
      if (this.adManager != null) {
         this.adManager.resume();
      }

   }

   @Override
   protected void onDestroy() {
      if (this.adManager != null) {
         this.adManager.destroy();
      }

      super.onDestroy();
   }
}
