// Stand-in for the locator SDK's UID provider (outside code that can't be had): a random id made
// once and kept in the app's preferences.
package com.norlavik.service;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class UidProvider
{
    private final SharedPreferences preferences;

    private UidProvider(Context context)
    {
        preferences = context.getSharedPreferences("locator_uid", Context.MODE_PRIVATE);
    }

    public static UidProvider getInstance(Context context)
    {
        return new UidProvider(context);
    }

    public String getUid()
    {
        synchronized (UidProvider.class)
        {
            String uid = preferences.getString("uid", null);
            if (uid == null)
            {
                uid = UUID.randomUUID().toString();
                preferences.edit().putString("uid", uid).commit();
            }
            return uid;
        }
    }
}
