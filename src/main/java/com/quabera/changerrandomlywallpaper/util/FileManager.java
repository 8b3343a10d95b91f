package com.quabera.changerrandomlywallpaper.util;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;

/**
 * Finds the wallpapers SetWallpaperJob has downloaded into the cache directory.
 */
public class FileManager {

    /**
     * Absolute paths of the image files in the cache directory; an empty list when there are none.
     */
    public ArrayList<String> getFiles(
            final Context context) {
        ArrayList<String> paths = new ArrayList<>();
        // listFiles gives null when the directory cannot be read, which leaves the list empty.
        File[] files = context.getCacheDir().listFiles();
        if (files != null) {
            for (File file : files) {
                String name = file.getName().toLowerCase();
                // Lower-casing lets .JPG match; only the extension is checked.
                if (file.isFile() && (name.endsWith(".jpeg") || name.endsWith(".jpg") || name.endsWith(".png"))) {
                    paths.add(file.getAbsolutePath());
                }
            }
        }
        return paths;
    }
}
