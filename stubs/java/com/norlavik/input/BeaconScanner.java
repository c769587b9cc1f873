// Stand-in for the locator SDK's iBeacon scanner (outside code that can't be had): a BLE scan via BluetoothLeScanner.
package com.norlavik.input;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;

import com.norlavik.locator.RadioType;

import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

public class BeaconScanner implements Scanner
{
    private final BluetoothAdapter adapter;
    private volatile Consumer<Reading> listener;

    private final ScanCallback callback = new ScanCallback()
    {
        @Override
        public void onScanResult(int callbackType, ScanResult result)
        {
            if (result.getScanRecord() != null)
            {
                deliver(listener, result.getScanRecord().getBytes(), result.getRssi());
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results)
        {
            for (ScanResult result : results)
            {
                onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    };

    public BeaconScanner(Context context)
    {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager == null ? null : manager.getAdapter();
    }

    @Override
    public void start()
    {
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner != null)
        {
            ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            scanner.startScan(null, settings, callback);
        }
    }

    @Override
    public void stop()
    {
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner != null)
        {
            scanner.stopScan(callback);
        }
    }

    @Override
    public void setListener(Consumer<Reading> listener)
    {
        this.listener = listener;
    }

    /**
     * Finds the iBeacon frame in a raw advertisement (manufacturer data of company 0x004C: 0x02 0x15,
     * 16-byte UUID, major, minor, TX power) and hands it on; other advertisements are ignored.
     */
    static void deliver(Consumer<Reading> target, byte[] record, int rssi)
    {
        int i = 0;
        while (target != null && record != null && i + 1 < record.length && record[i] != 0)
        {
            int length = record[i] & 0xff;
            int s = i + 2;
            if (record[i + 1] == (byte) 0xff && length >= 26 && s + 25 <= record.length
                    && record[s] == 0x4c && record[s + 1] == 0 && record[s + 2] == 0x02 && record[s + 3] == 0x15)
            {
                StringBuilder uuid = new StringBuilder();
                for (int b = 0; b < 16; b++)
                {
                    uuid.append(String.format(Locale.US, "%02x", record[s + 4 + b]));
                    if (b == 3 || b == 5 || b == 7 || b == 9)
                    {
                        uuid.append('-');
                    }
                }
                int major = ((record[s + 20] & 0xff) << 8) | (record[s + 21] & 0xff);
                int minor = ((record[s + 22] & 0xff) << 8) | (record[s + 23] & 0xff);
                target.accept(new Reading("ibeacon", RadioType.RADIO_IBEACON, "uuid", uuid.toString(), "major", major,
                        "minor", minor, "txPower", (int) record[s + 24], "rssi", rssi));
                return;
            }
            i += length + 1;
        }
    }
}
