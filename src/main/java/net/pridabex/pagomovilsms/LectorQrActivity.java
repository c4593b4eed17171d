/*
 * Scans a QR code with the back camera and returns its text to the calling activity. onCreate
 * applies the theme passed in the launching intent, tags crash reports with a stored user id and
 * sets up the banner ad unless the intent asks to hide ads. It then either checks the camera
 * permission or, if the device has no camera, shows a dialog whose button finishes the activity.
 * The scanner view is inflated only once permission is held, either at once or after the user
 * agrees and the system grants it through the permission launcher. The first decoded code goes
 * into the result intent and the activity finishes; onPause and onResume stop and restart the
 * camera and the ad only once they exist.
 */
package net.pridabex.pagomovilsms;

import com.google.android.gms.ads.AdView;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.dlazaro66.qrcodereaderview.QRCodeReaderView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Collections;
import java.util.Objects;

public class LectorQrActivity extends AppCompatActivity implements QRCodeReaderView.OnQRCodeReadListener {
    private boolean torchOn = false;
    private boolean adsHidden;
    private FrameLayout adContainer;
    private AdView adManager;
    private final Context context = this;
    private QRCodeReaderView readerView;
    private PointsOverlayView pointsOverlay;
    private boolean resultDelivered;
    private ViewGroup scannerContainer;
    /**
     * The launcher is registered as a field initializer, so it exists before the activity starts,
     * as the activity result API requires; the granted or refused boolean is handed to
     * onPermissionResult.
     */
    private final ActivityResultLauncher permissionLauncher = registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.RequestPermission(), this::onPermissionResult);

    /**
     * FEATURE_CAMERA_ANY counts a front, back or external camera.
     */
    private boolean isCameraAvailable(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    private void checkCameraPermission() {
        // Without the permission the user first sees an explanation dialog; only its positive
        // button launches the system request, and the negative button just closes the dialog
        // without starting the scanner.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            AppUtils.buildConfirmDialog(context, 2131886680, 2131887113)
                    .setNegativeButton(2131886579, null)
                    .setPositiveButton(2131887364, this::requestCameraPermission)
                    .show();
        else startScanner();
    }

    private void requestCameraPermission(DialogInterface dialog, int i) {
        permissionLauncher.launch(Manifest.permission.CAMERA);
    }

    /**
     * The state is flipped first so the icon and the torch are set from the same value; it starts
     * as false each time the activity is created.
     */
    private void toggleTorch(ShapeableImageView b, View v) {
        torchOn = !torchOn;
        b.setImageResource(torchOn ? 2131230943 : 2131230942);
        readerView.setTorchEnabled(torchOn);
    }

    private void onPermissionResult(Boolean result) {
        if (result) {
            AppUtils.hideKeyboard(this);
            startScanner();
        } else Toast.makeText(context, 2131887912, Toast.LENGTH_SHORT).show();
    }

    private void finishOnError(DialogInterface dialog, int which) {
        finish();
    }

    private void adjustAdSize() {
        AppUtils.loadBannerAd(context, getWindowManager(), adContainer, adManager, 2131886203);
    }

    private void startScanner() {
        // With attachToRoot set to true the scanner layout is added to the container and the
        // container is returned, so the lookups below search inside it.
        View camView = getLayoutInflater().inflate(2131492970, scannerContainer, true);
        readerView = camView.findViewById(2131296801);
        ShapeableImageView btn = camView.findViewById(2131296642);
        pointsOverlay = camView.findViewById(2131296795);
        // Autofocus is retriggered every 2000 ms.
        readerView.setAutofocusInterval(2000L);
        readerView.setOnQRCodeReadListener(LectorQrActivity.this);
        readerView.setBackCamera();
        btn.setOnClickListener(v -> toggleTorch(btn, v));
        // readerView is assigned before the camera starts, so from here on onPause and onResume
        // stop and restart it.
        readerView.startCamera();
    }

    private void setupAds() {
        adContainer = findViewById(2131296324);
        adManager = new AdView(context);
        // The AdView is created in both branches, but it is loaded only when ads are shown.
        if (adsHidden) {
            adContainer.setVisibility(View.GONE);
        } else {
            MobileAds.initialize(this);
            com.google.android.gms.ads.RequestConfiguration requestConfiguration = new com.google.android.gms.ads.RequestConfiguration.Builder()
                    .setTestDeviceIds(Collections.singletonList("ABCDEF012345"))
                    .build();
            MobileAds.setRequestConfiguration(requestConfiguration);
            // Posting runs the banner load after the container's pending layout pass.
            adContainer.post(this::adjustAdSize);
        }
    }

    @Override
    public void onQRCodeRead(String text, PointF[] points) {
        // The reader can report a code on several consecutive frames; the flag, reset in onCreate,
        // lets only the first report set the result and finish.
        if (!resultDelivered) {
            resultDelivered = true;
            pointsOverlay.setPoints(points);
            final Intent intent = new Intent();
            intent.putExtra(getString(2131887417), text);
            setResult(RESULT_CANCELED, intent);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        setResult(16);
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        // The theme from the extras is applied before setContentView so the layout is inflated
        // with it; a missing key falls back to the default theme id.
        super.setTheme(bundle.getInt(getString(2131887736), 2131951629));
        setContentView(2131492916);
        bundle.getInt(getString(2131887473), 2131099763);
        SharedPreferences prefs = getSharedPreferences(getString(2131888068), Context.MODE_PRIVATE);
        FirebaseCrashlytics.getInstance().setUserId(Objects.requireNonNull(prefs.getString(getString(2131887459), getString(2131886238))));
        adsHidden = getIntent().getBooleanExtra(getString(2131887385), false);
        setupAds();
        resultDelivered = false;
        scannerContainer = findViewById(2131296690);
        if (isCameraAvailable(context))
            checkCameraPermission();
        else
            AppUtils.buildConfirmDialog(context, 2131886680, 2131886573)
                    .setPositiveButton(2131886579, this::finishOnError)
                    .show();
    }

    @Override
    protected void onDestroy() {
        if (adManager != null) adManager.destroy();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (readerView != null) readerView.stopCamera();
        if (adManager != null) adManager.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (readerView != null) readerView.startCamera();
        if (adManager != null) adManager.resume();
    }
}
