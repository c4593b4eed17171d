/*
 * Wraps one AndroidX result launcher so that each launch can name its own result handler. The
 * handler sits in a single mutable field that is read when the result arrives.
 */
package net.pridabex.pagomovilsms;

import android.content.Intent;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultCaller;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

// Registra un StartActivityForResult al crear la actividad o el fragmento; cada launch entrega su resultado a su callback
class ActivityLauncher {
    private final ActivityResultLauncher<Intent> launcher;
    /**
     * Only the latest handler is kept. If a second launch happens before the first result returns,
     * that result goes to the second handler. A null handler drops the result.
     */
    private ActivityResultCallback<ActivityResult> callback;

    /**
     * registerForActivityResult must run before the caller is started. A field initializer, as in
     * AguasDeYaracuyFragment, meets this.
     */
    private ActivityLauncher(ActivityResultCaller caller) {
        launcher = caller.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (callback != null) callback.onActivityResult(result);
        });
    }

    static ActivityLauncher register(ActivityResultCaller caller) {
        return new ActivityLauncher(caller);
    }

    void launch(Intent intent) {
        launch(intent, null);
    }

    void launch(Intent intent, ActivityResultCallback<ActivityResult> onResult) {
        callback = onResult;
        launcher.launch(intent);
    }
}
