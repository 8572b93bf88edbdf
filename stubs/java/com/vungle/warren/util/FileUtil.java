// Stand-in for the Vungle ad SDK's file helper: logs a folder's files.
package com.vungle.warren.util;

import android.util.Log;

import java.io.File;

public final class FileUtil {

    private FileUtil() {
    }

    public static void printDirectory(File directory) {
        File[] files = directory == null ? null : directory.listFiles();
        if (files == null) {
            Log.d("Vungle", "not a directory: " + directory);
            return;
        }
        Log.d("Vungle", directory + ": " + files.length + " file(s)");
        for (File file : files) {
            Log.d("Vungle", "  " + file.getName() + " " + file.length());
        }
    }
}
