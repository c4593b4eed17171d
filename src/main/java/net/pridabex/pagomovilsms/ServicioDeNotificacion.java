/*
 * Receives push messages and turns each message that has a data payload into a system
 * notification. The notification opens MainActivity with intent extras chosen by the message's
 * type field. The service also saves every new push token into the pref_global2 preference file.
 * RespaldosActivity deliberately never overwrites that token key when restoring a backup.
 */
package net.pridabex.pagomovilsms;

import app.host.NoOpHelper;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;


import java.util.Map;

public class ServicioDeNotificacion extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        SharedPreferences pref = this.getSharedPreferences(this.getString(R.string.pref_global2), MODE_PRIVATE);
        FirebaseCrashlytics.getInstance().setUserId(pref.getString(this.getString(R.string.pref_key), this.getString(R.string.forced_default_singleuserkey)));
        // Messages without a data payload produce no notification here.
        if(remoteMessage.getData().size()>0){
            showNotification(remoteMessage);
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // Stored under the FCM key in pref_global2, where backup restores leave it untouched.
        this.getSharedPreferences(this.getString(R.string.pref_global2), MODE_PRIVATE).edit().putString(this.getString(R.string.pref_key_google_firebase_fcm), token).apply();
    }
    /**
     * A missing type or button entry becomes an empty string, so the switch and the later button
     * checks always get a non-null value.
     */
    private void showNotification(RemoteMessage remoteMessage){
        RemoteMessage.Notification n = remoteMessage.getNotification();
        Map<String, String> RemoteData = remoteMessage.getData();
        String dataType = (RemoteData.get(this.getString(R.string.notif_field_type))==null)?"":RemoteData.get(this.getString(R.string.notif_field_type));
        Intent i = new Intent(this, MainActivity.class);
        String dataButton = (RemoteData.get(this.getString(R.string.notif_field_button))==null)?"":RemoteData.get(this.getString(R.string.notif_field_button));
        i.putExtra(this.getString(R.string.notif_field_type), dataType);
        // Cases without break fall through: "url" continues into "simple" and "ayuda", and
        // "programa-de-referidos" and "simple" continue into "ayuda". Those types all carry
        // subject and content, and the first default applied wins. Example: "url" with no button
        // gets the launch-URL label, and the later checks then see a non-empty label.
        switch (dataType){
            case "url":
                i.putExtra(this.getString(R.string.notif_field_url), RemoteData.get(this.getString(R.string.notif_field_url)));
                if(dataButton.isEmpty()){
                    dataButton = this.getString(R.string.push_notification_button_launch_url);
                }
            case "programa-de-referidos":
            case "simple":
                if(dataButton.isEmpty()){
                    dataButton = this.getString(R.string.push_notification_button_ok);
                }
            case "ayuda":
                i.putExtra(this.getString(R.string.notif_field_subject), RemoteData.get(this.getString(R.string.notif_field_subject)));
                i.putExtra(this.getString(R.string.notif_field_content), RemoteData.get(this.getString(R.string.notif_field_content)));
                if(dataButton.isEmpty()){
                    dataButton = this.getString(R.string.push_notification_button_default);
                }
                break;
            case "encuesta-simple":
            case "encuesta-multiple":
                i.putExtra(this.getString(R.string.notif_field_extid), RemoteData.get(this.getString(R.string.notif_field_extid)));
                i.putExtra(this.getString(R.string.notif_field_subject), RemoteData.get(this.getString(R.string.notif_field_subject)));
                i.putExtra(this.getString(R.string.notif_field_content), RemoteData.get(this.getString(R.string.notif_field_content)));
                i.putExtra(this.getString(R.string.notif_field_hash), RemoteData.get(this.getString(R.string.notif_field_hash)));
                i.putExtra(this.getString(R.string.notif_field_options), RemoteData.get(this.getString(R.string.notif_field_options)));
                if(dataButton.isEmpty()){
                    dataButton = this.getString(R.string.push_notification_button_poll);
                }
                break;
            // No default label here, so a "imagen" message without a button entry sends an empty
            // button extra.
            case "imagen":
                i.putExtra(this.getString(R.string.notif_field_imageurl), RemoteData.get(this.getString(R.string.notif_field_imageurl)));
                i.putExtra(this.getString(R.string.notif_field_content), RemoteData.get(this.getString(R.string.notif_field_content)));
                break;
            case "imagen-url":
                i.putExtra(this.getString(R.string.notif_field_imageurl), RemoteData.get(this.getString(R.string.notif_field_imageurl)));
                i.putExtra(this.getString(R.string.notif_field_content), RemoteData.get(this.getString(R.string.notif_field_content)));
                i.putExtra(this.getString(R.string.notif_field_url), RemoteData.get(this.getString(R.string.notif_field_url)));
                if(dataButton.isEmpty()){
                    dataButton = this.getString(R.string.push_notification_button_launch_url);
                }
                break;
            case "atencion-al-usuario":
                i.putExtra(this.getString(R.string.notif_field_subtype), RemoteData.get(this.getString(R.string.notif_field_subtype)));
                // Sets the support-poll flag as soon as the message arrives, even if the
                // notification is never tapped.
                this.getSharedPreferences(this.getString(R.string.pref_global2), MODE_PRIVATE).edit().putBoolean(this.getString(R.string.pref_key_support_poll), true).apply();
                break;
            case "bloqueo-desbloqueo":
                i.putExtra(this.getString(R.string.notif_field_action), RemoteData.get(this.getString(R.string.notif_field_action)));
                i.putExtra(this.getString(R.string.notif_field_phone_op), RemoteData.get(this.getString(R.string.notif_field_phone_op)));
                break;
        }
        i.putExtra(this.getString(R.string.notif_field_button), dataButton);
        // Unknown types reach this point with only the type and button extras.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int ANDROID_VERSION_CODES = Build.VERSION.SDK_INT;
        // Request code 0 with FLAG_UPDATE_CURRENT means every message reuses one PendingIntent and
        // replaces its extras with the newest ones.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        String CHANNEL_ID = this.getString(R.string.push_notification_channel_id);
        // A data-only message has no notification part, so it is titled with the app name and has
        // an empty body.
        String title = (n == null)?this.getString(R.string.app_name):n.getTitle(), body = (n == null)?"":n.getBody();
        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_sms_industry_qr)
                .setColor(AppUtils.getColorCompat(getApplicationContext(), R.color.primary))
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setSound(notificationSound)
                .setContentIntent(pendingIntent);
        NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O onward; creating one that already exists each time is
        // permitted by the platform.
        if(ANDROID_VERSION_CODES >= Build.VERSION_CODES.O){
            NoOpHelper.noOp();
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, this.getString(R.string.pref_title_notification), NotificationManager.IMPORTANCE_DEFAULT);
            if(manager != null){
                manager.createNotificationChannel(channel);
            }
        }
        if(manager != null){
            // The fixed id 0 makes each new notification replace the one before it.
            manager.notify(0,notificationBuilder.build());
        }
    }
}
