package com.norlavik.android.mmt.settings;

import android.content.Context;

import java.io.File;

public final class AppDirs {

    /**
     * Create a directory under the application's private directory.
     * @return directory handle
     */
    public static File getDirectory(Context c, String subDir) {
        // The exists() check comes first because mkdirs() also returns false when the directory is
        // already there.
        File fileDir = c.getFilesDir();
        File dir = new File(fileDir, subDir);
        if (!dir.exists()) {
            // Failure throws with only the relative subDir in the message.
            if (!dir.mkdirs()) {
                throw new IllegalStateException("Cannot create directory " + subDir);
            }
        }
        return dir;
    }
}
