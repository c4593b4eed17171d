/*
 * Robolectric tests of the support chat, the push service and the remote lock, each against a
 * fresh WebService. setUp calls the statically imported host() and standIn() and keeps the server,
 * and tearDown hands it to stop(). Tests drive screens with click, type, press and dialog, wait
 * with until for work done on other threads, and then read three places: the form the server
 * logged per endpoint, the chat rows in BeneficiaryStore, and the app's preferences.
 * server.reply() plays the support side, adding unread messages that the mensajes endpoint
 * returns.
 */
package net.pridabex.pagomovilsms;

import static net.pridabex.pagomovilsms.AppScreens.*;
import static net.pridabex.pagomovilsms.BankScreens.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

/** C1–C3 support chat, C4 push notifications, C5 remote lock. */
@RunWith(RobolectricTestRunner.class)
public class SupportTest {

    private WebService server;
    /**
     * Reads the chat rows the app stores locally; tests treat the last row as the newest.
     */
    private BeneficiaryStore store;

    @Before
    public void setUp() throws Exception {
        host();
        server = standIn();
        store = new BeneficiaryStore(app());
    }

    @After
    public void tearDown() {
        stop(server);
    }

    /** From MainActivity's header button; the first time the chat asks the user's name. */
    private AtencionAlUsuarioActivity openChat() {
        MainActivity main = main();
        // Taps the header button, then opens the activity it started from the recorded intent.
        click(main, 2131297144);
        AtencionAlUsuarioActivity chat = open(AtencionAlUsuarioActivity.class, shadowOf(main).getNextStartedActivity());
        AlertDialog name = dialog();
        type(name.findViewById(R.id.input_name), "Ana Pérez");
        // Confirms the name; the send test below finds it in the message's telefono field.
        press(name, DialogInterface.BUTTON_POSITIVE);
        return chat;
    }

    private List<MessageItem> messages() {
        return store.getMensajes();
    }

    /**
     * A name saved beforehand skips the name dialog; the chat then fetches the unread reply and
     * tells the server it was read.
     */
    @Test
    public void theChatShowsTheWelcomeAndTheSupportRepliesAndMarksThemRead() {
        user().edit().putString("nombre_usuario", "Ana Pérez").commit(); // told on an earlier visit
        // The reply is stored unread with the server's next id, so the mensajes endpoint returns
        // it.
        server.reply(userId(), "Hola Ana, ¿qué banco tienes?");
        MainActivity main = main();
        click(main, 2131297144);
        AtencionAlUsuarioActivity chat = open(AtencionAlUsuarioActivity.class, shadowOf(main).getNextStartedActivity());
        // Waits for the read mark to reach the server before checking the rows.
        until(() -> server.last("marcarLeidos") != null);

        assertEquals(userId(), server.last("mensajes").get("cc"));
        // Row 0 is a welcome built with the saved name, not a message from the server.
        assertTrue(messages().get(0).getMensaje().startsWith("¡Hola, Ana!"));
        assertEquals("Hola Ana, ¿qué banco tienes?", messages().get(1).getMensaje());
        // With one reply, the comma-separated id list holds a single id, so it equals the largest
        // id the app stored.
        assertEquals(server.last("marcarLeidos").get("id_mensajes"), Long.toString(app()
                .getSharedPreferences("pagomovilsms", Context.MODE_PRIVATE).getLong("max_id_mensaje", 0)));
        // The list shows two rows: the welcome and the reply.
        assertEquals(2, ((ListView) chat.findViewById(R.id.list_messages)).getAdapter().getCount());
    }

    @Test
    public void aTextIsSentAndMarkedDeliveredThenDeletedAndTheChatReset() {
        AtencionAlUsuarioActivity chat = openChat();
        type(chat.findViewById(R.id.input_message), "No me llega el SMS de Banesco");
        // R.id.send_photo is the control that sends the typed text here.
        click(chat, R.id.send_photo);
        // Estado 2 on the newest row is the delivered mark, so this waits until the server's
        // answer has been handled.
        until(() -> server.last("enviarMensaje") != null && messages().get(messages().size() - 1).getEstado() == 2);
        Map<String, String> sent = server.last("enviarMensaje");
        assertEquals("No me llega el SMS de Banesco", sent.get("mensaje"));
        // The name typed in openChat() travels in the telefono field.
        assertEquals("Ana Pérez", sent.get("telefono"));
        assertEquals(userId(), sent.get("cc"));
        // app_id and version come from the app, the version matching the server's 170.
        assertEquals("pagomovilsms", sent.get("app_id"));
        assertEquals("170", sent.get("version"));

        ListView list = chat.findViewById(R.id.list_messages);
        int last = list.getAdapter().getCount() - 1;
        // Calls the long-click listener directly with the last row's view, position and id, as a
        // long press would.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(last, null, list), last,
                list.getAdapter().getItemId(last));
        press(dialog(), DialogInterface.BUTTON_NEUTRAL); // delete
        // Of the two rows, one is left after the delete.
        assertEquals(1, messages().size());

        chat.onOptionsItemSelected(new RoboMenuItem(R.id.action_reset_msgs));
        AlertDialog reset = dialog();
        ((CheckBox) reset.findViewById(R.id.view_seen)).setChecked(true);
        press(reset, DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, messages().size());
        assertTrue(messages().get(0).getMensaje().startsWith("Hola Ana,"));
    }

    @Test
    public void aPhotoIsUploadedWithItsCaption() throws Exception {
        // A real 64 by 48 PNG in the files directory gives the picker result a file the upload can
        // read.
        File photo = new File(app().getFilesDir(), "captura.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        AtencionAlUsuarioActivity chat = openChat();
        click(chat, R.id.pick_photo);
        // The pick goes out through startActivityForResult, which the shadow records instead of
        // running.
        ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // Hands back RESULT_OK with the file's URI, as a picker would, which leads to the caption
        // dialog.
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        AlertDialog caption = dialog();
        type(caption.findViewById(R.id.input_caption), "Comprobante");
        press(caption, DialogInterface.BUTTON_POSITIVE);

        // The newest row's image path turns into an http address once the upload has been
        // answered.
        until(() -> messages().get(messages().size() - 1).getImagePath().startsWith("http"));
        // Photos go to subirFoto, which the server handles the same way as enviarMensaje.
        Map<String, String> sent = server.last("subirFoto");
        assertEquals("Comprobante", sent.get("mensaje"));
        // The image itself travels in the foto field, so it must not be empty.
        assertFalse(sent.get("foto").isEmpty());
        // once uploaded, the row shows the server's copy and the local file goes
        assertEquals(app().getString(R.string.rcb_imagen, sent.get("pie")), messages().get(messages().size() - 1).getImagePath());
        assertFalse(new File(app().getFilesDir(), sent.get("pie")).exists());
    }

    /**
     * A reply arriving while the user types must not clear the input, and retrying a failed row
     * must send that row's text, not the draft.
     */
    @Test
    public void aDraftStaysWhenAReplyArrivesAndAnOlderFailedTextIsRetriedWithItsOwnText() {
        user().edit().putString("nombre_usuario", "Ana Pérez").commit();
        store.insertMensaje("", "No me llega el SMS", "", "hoy", 1); // failed on an earlier visit
        // Opens the chat directly, without going through MainActivity.
        AtencionAlUsuarioActivity chat = open(AtencionAlUsuarioActivity.class, new Intent(app(), AtencionAlUsuarioActivity.class));
        until(() -> server.last("marcarLeidos") != null);
        TextView input = chat.findViewById(R.id.input_message);
        type(input, "Tengo Banesco");
        server.reply(userId(), "¿Qué banco tienes?");
        settings().edit().putBoolean("mensajes_nuevos", true).commit(); // as the reply's push does; the next poll fetches
        ListView list = chat.findViewById(R.id.list_messages);
        // Waits for the poll to add the reply's row, two rows in all with the failed text.
        until(() -> list.getAdapter().getCount() == 2);
        assertEquals("Tengo Banesco", input.getText().toString());

        // Row 0 is the failed text inserted above.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0,
                list.getAdapter().getItemId(0));
        press(dialog(), DialogInterface.BUTTON_POSITIVE); // retry
        until(() -> server.last("enviarMensaje") != null);
        // The retry sent the stored text, not the draft still in the input.
        assertEquals("No me llega el SMS", server.last("enviarMensaje").get("mensaje"));
    }

    /**
     * The chat polls on a java.util.Timer; destroying the activity must end that thread.
     */
    @Test
    public void leavingTheChatEndsItsPolling() {
        user().edit().putString("nombre_usuario", "Ana Pérez").commit();
        // A snapshot of live threads, so the timer thread the chat starts can be told apart.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ActivityController<AtencionAlUsuarioActivity> chat = Robolectric.buildActivity(AtencionAlUsuarioActivity.class).setup();
        // java.util.Timer names its threads "Timer-" and a number; get() fails the test when no
        // new one appeared.
        Thread poller = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().startsWith("Timer-") && !before.contains(t)).findFirst().get();
        // Runs the activity's full teardown in lifecycle order.
        chat.pause().stop().destroy();
        // Waits until the timer thread has ended, which shows the polling stopped.
        until(() -> !poller.isAlive());
    }

    /**
     * Builds a push from key-value pairs; an odd count makes the last key throw
     * ArrayIndexOutOfBoundsException.
     */
    private static RemoteMessage push(String... keyValues) {
        // The builder needs a recipient address; its value plays no part in the checks.
        RemoteMessage.Builder builder = new RemoteMessage.Builder("pagomovilsms@fcm.googleapis.com");
        for (int i = 0; i < keyValues.length; i += 2) builder.addData(keyValues[i], keyValues[i + 1]);
        return builder.build();
    }

    @Test
    public void aPushIsStoredAsTokenAndPostedAsANotificationThatOpensTheMainScreen() {
        ServicioDeNotificacion service = Robolectric.buildService(ServicioDeNotificacion.class).create().get();
        // The new token is stored in the settings preference file.
        service.onNewToken("fcm-token-1");
        assertEquals("fcm-token-1", settings().getString(app().getString(2131887745), ""));

        // instrucciones_pref "url" chooses the push kind, while the later "url" key carries the
        // address.
        service.onMessageReceived(push("instrucciones_pref", "url", "instrucciones_titulo", "Nueva versión",
                "mensaje", "Actualiza la app", "url", "https://pridabex-apps.net/novedades"));
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The first posted notification; its tap intent is read from the PendingIntent the shadow
        // keeps.
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // Tapping opens MainActivity directly, carrying the push fields as extras.
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("url", tap.getStringExtra(app().getString(2131887738)));
        assertEquals("https://pridabex-apps.net/novedades", tap.getStringExtra(app().getString(2131887749)));
        assertEquals("Actualiza la app", tap.getStringExtra(app().getString(2131887572)));
        // The button text shown for a url push comes from a string resource.
        assertEquals(app().getString(R.string.push_notification_button_launch_url), tap.getStringExtra("boton"));

        // a support reply makes the open chat poll again
        service.onMessageReceived(push("instrucciones_pref", "atencion-al-usuario"));
        assertTrue(settings().getBoolean("mensajes_nuevos", false));
    }

    @Test
    public void twoPushesTappedInTurnOpenTheirOwnContent() throws Exception {
        // Builds the main screen once before any push arrives.
        main();
        ServicioDeNotificacion service = Robolectric.buildService(ServicioDeNotificacion.class).create().get();
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Each pair is a push kind and the text used both as its title and its message.
        String[][] pushes = {{"url", "Versión 1.71"}, {"ayuda", "¿Te ayudamos con tu pago?"}};
        for (String[] pushed : pushes) {
            service.onMessageReceived(push("instrucciones_pref", pushed[0], "instrucciones_titulo", pushed[1],
                    "mensaje", pushed[1], "url", "https://pridabex-apps.net/novedades"));
            while (shadowOf(app()).getNextStartedActivity() != null) ;
            // send() fires the PendingIntent as a tap would, starting its saved intent.
            shadowOf(manager).getAllNotifications().get(0).contentIntent.send();
            open(MainActivity.class, shadowOf(app()).getNextStartedActivity());
            // The dialog shown for the tapped push contains that push's own text, so the second
            // round proves the first push's content was not reused.
            assertTrue(((TextView) dialog().findViewById(2131296748)).getText().toString().contains(pushed[1]));
        }
    }

    @Test
    public void aLockPushLocksTheAppAndTheNextStartAsksTheServer() {
        // The extras a lock push carries, handed to the splash as its start intent.
        Intent fromPush = new Intent(app(), SplashActivity.class)
                .putExtra("instrucciones_pref", "bloqueo-desbloqueo")
                .putExtra("bloqueo_remoto", "1").putExtra("motivo_bloqueo", "Pago pendiente");
        Robolectric.buildActivity(SplashActivity.class, fromPush).setup();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        // The splash stores the lock flag and its reason from those extras.
        assertTrue(settings().getBoolean("bloqueo_remoto", false));
        assertEquals("Pago pendiente", settings().getString("motivo_bloqueo", ""));

        // Blocked, so the check below answers code 403.
        server.block(userId(), true);
        // A plain start, with no push extras.
        Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        // Waits for both the unlock request and the activity the splash starts after it.
        until(() -> server.last("verificarDesbloqueo") != null && shadowOf(app()).getNextStartedActivity() != null);
        // The device id goes in the cc field.
        assertEquals(userId(), server.last("verificarDesbloqueo").get("cc"));
        // The 403 answer leaves the lock in place.
        assertTrue(settings().getBoolean("bloqueo_remoto", false));
    }
}
