// Stand-in for the locator SDK's Wi-Fi scanner (outside code that can't be had): reads the WifiManager's scan results.
package com.norlavik.input;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.norlavik.locator.RadioType;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

/** Hands on the scan results at start and whenever the platform announces new ones. */
public class WifiScanner implements Scanner
{
    private final ExecutorService executor;
    private final Context context;
    private final WifiManager wifiManager;
    private volatile Consumer<Reading> listener;
    private boolean running;

    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            deliver();
        }
    };

    public WifiScanner(ExecutorService executor, Context context)
    {
        this.executor = executor;
        this.context = context;
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    @Override
    public void start()
    {
        if (running)
        {
            return;
        }
        running = true;
        context.registerReceiver(receiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        deliver();
        // Asking for a scan may block, so it runs on the worker executor.
        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                wifiManager.startScan();
            }
        });
    }

    @Override
    public void stop()
    {
        if (running)
        {
            running = false;
            context.unregisterReceiver(receiver);
        }
    }

    @Override
    public void setListener(Consumer<Reading> listener)
    {
        this.listener = listener;
    }

    private void deliver()
    {
        Consumer<Reading> target = listener;
        List<ScanResult> results = wifiManager.getScanResults();
        if (target == null || results == null)
        {
            return;
        }
        for (ScanResult result : results)
        {
            target.accept(new Reading("wifi", RadioType.RADIO_WIFI, "bssid", result.BSSID, "ssid", result.SSID,
                    "rssi", result.level, "frequency", result.frequency));
        }
    }
}
