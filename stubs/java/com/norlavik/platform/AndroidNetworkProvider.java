// Stand-in for the locator SDK's Android network provider (outside code that can't be had): it
// reports the platform's active network.
package com.norlavik.platform;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.norlavik.locator.INetworkProvider;

public class AndroidNetworkProvider implements INetworkProvider
{
    private final ConnectivityManager connectivityManager;

    public AndroidNetworkProvider(Context context)
    {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Override
    public boolean isConnected()
    {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    @Override
    public void delete()
    {
    }
}
