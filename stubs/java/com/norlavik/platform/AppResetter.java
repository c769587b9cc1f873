// Stand-in for the locator SDK's app dir resetter (outside code that can't be had): deletes a
// named folder under the app's files dir.
package com.norlavik.platform;

import android.content.Context;

import java.io.File;

public class AppResetter
{
    public static void reset(Context context, String dirName)
    {
        delete(new File(context.getFilesDir(), dirName));
    }

    private static void delete(File file)
    {
        File[] children = file.listFiles();
        if (children != null)
        {
            for (File child : children)
            {
                delete(child);
            }
        }
        file.delete();
    }
}
