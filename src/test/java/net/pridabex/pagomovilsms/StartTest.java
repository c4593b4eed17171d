/*
 * Robolectric tests of where the splash goes: MainActivity with its grid when no PIN is set,
 * LoginActivity once a PIN has been activated.
 */
package net.pridabex.pagomovilsms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.GridView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private Application app;

    @Before
    public void host() {
        app = RuntimeEnvironment.getApplication();
        // what a device does before the first activity: its content providers and the granted permission
        Robolectric.setupContentProvider(com.google.firebase.provider.FirebaseInitProvider.class);
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
    }

    private Intent launch() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Runs the splash's delayed messages due within 600 ms of looper time; the started
        // activity is then expected at once, with no waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Intent next = shadowOf(splash).getNextStartedActivity();
        // Fails when the splash started nothing in that time.
        assertNotNull(next);
        return next;
    }

    @Test
    public void withoutPinTheSplashOpensTheMainScreenWithItsGrid() {
        Intent next = launch();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = main.findViewById(2131296518);
        // The grid holds one cell per entry of a string array resource.
        assertEquals(app.getResources().getStringArray(2130903065).length, grid.getAdapter().getCount());
    }

    @Test
    public void withAPinTheSplashOpensTheLogin() {
        launch(); // the first start stores the device id
        // Stores a PIN with a security question and answer, after which the next start must open
        // the login instead of the main screen.
        new BeneficiaryStore(app).activatePin("1234", "¿Color?", "azul");
        Intent next = launch();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // Only checks that LoginActivity builds and resumes with that intent without throwing.
        Robolectric.buildActivity(LoginActivity.class, next).setup();
    }
}
