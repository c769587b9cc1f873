/*
 * Shows a full-screen, portrait camera preview that scans barcodes, hands the first decoded text
 * back to the calling activity as its result, and then closes. Scanning starts on each resume once
 * the camera permission is held, which is asked for at runtime on API 23 and above. The camera is
 * stopped on every pause, so the preview holds it only while the activity is in the foreground.
 */
package com.norlavik.android.mmt.presentation;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class CameraPreviewActivity extends Activity implements ZXingScannerView.ResultHandler {
    /**
     * Extra key under which the scanned text is returned; callers read the result intent with this
     * same key.
     */
    public static String barcodeExtra = "barcode";
    private ZXingScannerView scannerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        scannerView = new ZXingScannerView(this);
        setContentView(scannerView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Android M Permission check
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestCameraPermission();
        } else {
            // Below API 23 the permission is granted at install time, so scanning starts directly.
            startScanning();
        }
    }

    private void startScanning() {
        // The handler is registered again on every resume, because startScanning runs each time
        // the activity comes back.
        scannerView.setResultHandler(this);
        scannerView.startCamera();
        scannerView.setAutoFocus(true);
    }

    private void requestCameraPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Request code 100 is matched in onRequestPermissionsResult, and scanning starts there
            // rather than here once the user answers.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA}, 100);
        } else {
            startScanning();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        scannerView.stopCamera();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults array matches neither branch, so the screen stays open with no
        // camera running.
        if (requestCode == 100 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startScanning();
        } else if (requestCode == 100 && grantResults.length > 0) {
            // Denied: nothing can be scanned, so the screen closes instead of asking again on resume.
            finish();
        }
    }

    @Override
    public void handleResult(Result rawResult) {
        // Only the first result is used: finish() ends the activity, and onPause then stops the
        // camera.
        Intent intent = new Intent();
        intent.putExtra(barcodeExtra, rawResult.getText());
        setResult(RESULT_OK, intent);
        finish();
    }

}
