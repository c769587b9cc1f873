// Stand-in for the locator SDK's older iBeacon scanner (outside code that can't be had): BluetoothAdapter's LE scan.
package com.norlavik.input;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import java.util.function.Consumer;

@SuppressWarnings("deprecation")
public class CompatBeaconScanner implements Scanner
{
    private final BluetoothAdapter adapter;
    private volatile Consumer<Reading> listener;

    private final BluetoothAdapter.LeScanCallback callback = new BluetoothAdapter.LeScanCallback()
    {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord)
        {
            BeaconScanner.deliver(listener, scanRecord, rssi);
        }
    };

    public CompatBeaconScanner(Context context)
    {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager == null ? null : manager.getAdapter();
    }

    @Override
    public void start()
    {
        if (adapter != null)
        {
            adapter.startLeScan(callback);
        }
    }

    @Override
    public void stop()
    {
        if (adapter != null)
        {
            adapter.stopLeScan(callback);
        }
    }

    @Override
    public void setListener(Consumer<Reading> listener)
    {
        this.listener = listener;
    }
}
