/*
 * Runs a single QR scan. onCreate launches the scanner once, and the result callback passes the
 * scanned text to ucaPlugin and closes the activity.
 */
package com.prisavik.ucaplugin;

import android.os.Bundle;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;

import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;

/**
 * Scans one QR code with the camera and hands its text (empty when cancelled) to
 * ucaPlugin.onBarcodeRecognized.
 */
public class QRReaderActivity extends ComponentActivity {

    /**
     * Registered as a field, before the activity starts, as the activity result API requires.
     */
    private final ActivityResultLauncher<ScanOptions> scanner =
            registerForActivityResult(new ScanContract(), result -> {
                ucaPlugin.onBarcodeRecognized(result.getContents());
                finish();
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the scan already launched is not launched again; its result still arrives
        // through the launcher registered anew.
        if (savedInstanceState == null) {
            scanner.launch(new ScanOptions().setDesiredBarcodeFormats(ScanOptions.QR_CODE).setBeepEnabled(false)
                    .setOrientationLocked(false));
        }
    }
}
