/*
 * Checks that a launcher registered on a FragmentActivity hands each activity result to the
 * callback given with the launch that started it, and that a launch made without a callback
 * delivers nothing. Each test builds the host, launches, takes the started request from the shadow
 * activity, feeds a result back for it and inspects what the callback captured.
 */
package net.pridabex.pagomovilsms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.ActivityResult;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ActivityLauncherTest {

    // registers at construction, as the app's activities do
    public static class HostActivity extends FragmentActivity {
        /**
         * The field initializer registers during construction, before setup() takes the activity
         * through its lifecycle.
         */
        final ActivityLauncher launcher = ActivityLauncher.register(this);
    }

    @Test
    public void deliversTheResultToTheCallbackOfTheLaunch() {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        // A one-element array lets the lambda store the result; it stays null if the callback
        // never runs.
        ActivityResult[] received = new ActivityResult[1];
        Intent request = new Intent(Intent.ACTION_PICK);
        activity.launcher.launch(request, result -> received[0] = result);

        ShadowActivity shadow = shadowOf(activity);
        // The returned request carries the started intent, which receiveResult needs to match the
        // result back to its launch.
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, started.intent.getAction());
        // The extra placed here should reach the callback unchanged, as checked below.
        shadow.receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("numero", "04141234567"));

        assertEquals(Activity.RESULT_OK, received[0].getResultCode());
        assertEquals("04141234567", received[0].getData().getStringExtra("numero"));
    }

    @Test
    public void aLaunchWithoutCallbackDropsItsResult() {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        ActivityResult[] received = new ActivityResult[1];
        activity.launcher.launch(new Intent(Intent.ACTION_PICK), result -> received[0] = result);
        // This second launch has no callback; only its result is sent back.
        activity.launcher.launch(new Intent(Intent.ACTION_VIEW));

        ShadowActivity shadow = shadowOf(activity);
        // Discards the first launch's request so the next call yields the second one.
        shadow.getNextStartedActivityForResult();
        Intent second = shadow.getNextStartedActivityForResult().intent;
        shadow.receiveResult(second, Activity.RESULT_CANCELED, null);

        // Still null, so the second launch's result did not reach the first launch's callback.
        assertNull(received[0]);
    }
}
