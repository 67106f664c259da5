/*
 * Barcode scanning screen that reuses the library's capture activity without adding any behaviour.
 */
package com.android.sds.txz.activity;

import android.os.Bundle;

import com.journeyapps.barcodescanner.CaptureActivity;

public class ScanActivity extends CaptureActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
