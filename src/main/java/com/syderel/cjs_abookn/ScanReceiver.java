/*
 * Turns the PendingIntent delivery from RxAndroidBle's background scanner back into scan results.
 * It then passes each result's raw advertisement bytes to
 * CustomFirebaseMessagingService.checkBeacon, one at a time and in the order delivered.
 */
package com.syderel.cjs_abookn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.polidea.rxandroidble2.exceptions.BleScanException;
import com.polidea.rxandroidble2.scan.ScanResult;

/**
 * Receives the results of the background scan that an attendance start (rollbook, plevel 5) runs,
 * and puts each scan record through the same beacon check as the legacy LE scan.
 */
public class ScanReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // getRxBleClient needs the application to be an Xidsys_App. A BleScanException while
            // decoding the intent is only logged, and every result of that delivery is dropped.
            for (ScanResult result : Xidsys_App.getRxBleClient(context).getBackgroundScanner().onScanResultReceived(intent)) {
                CustomFirebaseMessagingService.checkBeacon(context, result.getScanRecord().getBytes());
            }
        } catch (BleScanException e) {
            Log.e("ScanReceiver", e.toString());
        }
    }
}
