/*
 * Changes the device wallpaper to a random image whenever this receiver gets a broadcast. When
 * online, it picks a random URL from the JSON list saved in PrefUtils.getChange and downloads that
 * image into the cache directory as JPEG, recording the file in imageFile. When offline, it picks
 * a random path from FileManager.getFiles into imageFilePath. Five minutes (300000 ms) later a
 * Handler task decodes whichever file was recorded and sets it as the wallpaper. The delay gives
 * the asynchronous download time to finish.
 */
package com.quabera.changerrandomlywallpaper.gcm;

import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.quabera.changerrandomlywallpaper.util.CheckNetwork;
import com.quabera.changerrandomlywallpaper.util.FileManager;
import com.quabera.changerrandomlywallpaper.util.PrefUtils;
import com.quabera.changerrandomlywallpaper.widget.BasicImageDownloader;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class SetWallpaperJob extends BroadcastReceiver {

    /**
     * image is never used. imageFile is set by the save callback and read by the delayed task.
     */
    private File image,imageFile;
    /**
     * Set only on the offline path. When it is non-null it takes priority over imageFile in the
     * delayed task.
     */
    private String imageFilePath;
    private ArrayList<String> strings;
    Type type = new TypeToken<List<String>>() {
    }.getType();

    @Override
    public void onReceive(final Context context, Intent intent) {

        try {
            // An empty saved string means no URLs have been chosen, which gives an empty list.
            if (PrefUtils.getChange(context).equals("")) {
                strings = new ArrayList<>();
            } else
                strings = new Gson().fromJson(PrefUtils.getChange(context), type);


            Random myRandom = new Random();
            if (CheckNetwork.isConnected(context)) {
                // With an empty list, nextInt(0) throws IllegalArgumentException. The outer catch
                // then shows that message as a toast and no wallpaper task is posted.
                String path = strings.get(myRandom.nextInt(strings.size()));
                downloadImage(context, path);
            }
            else {
                FileManager fileManager = new FileManager();
                ArrayList<String> uris = fileManager.getFiles(context);
                // The same applies offline when getFiles returns no paths.
                imageFilePath = uris.get(myRandom.nextInt(uris.size()));
            }


            // new Handler() posts to the looper of the thread running onReceive. If no file has
            // been recorded after 300000 ms (5 minutes), the run does nothing.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    if (imageFilePath != null) {
                        try {
                            WallpaperManager wallpaperManager = WallpaperManager.getInstance(context);
                            Bitmap myBitmap = BitmapFactory.decodeFile(imageFilePath);
                            // A file that does not decode leaves the wallpaper as it is.
                            if (myBitmap != null)
                                wallpaperManager.setBitmap(myBitmap);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else if (imageFile != null) {
                        try {
                            WallpaperManager wallpaperManager = WallpaperManager.getInstance(context);
                            Bitmap myBitmap = BitmapFactory.decodeFile(imageFile.getPath());
                            if (myBitmap != null)
                                wallpaperManager.setBitmap(myBitmap);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, 300000);
        } catch (Exception e) {
            // Any failure above, including a bad JSON string in the preferences, is shown as a
            // long toast with the exception's message.
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private void downloadImage(final Context context, String path) {
        BasicImageDownloader downloader = new BasicImageDownloader(new BasicImageDownloader.OnImageLoaderListener() {
            @Override
            public void onError(BasicImageDownloader.ImageError error) {
                error.printStackTrace();
            }

            @Override
            public void onProgressChange(int percent) {

            }

            @Override
            public void onComplete(Bitmap result) {
        /* save the image as JPEG */
                final Bitmap.CompressFormat mFormat = Bitmap.CompressFormat.JPEG;
                // The file is named after the current time in whole seconds. For example,
                // 1234567890 plus the lowercased format name gives 1234567890.jpeg in the cache
                // directory.
                Long tsLong = System.currentTimeMillis() / 1000;
                String ts = tsLong.toString();
        /* include the extension in the file name */
                final File myImageFile = new File(context.getCacheDir().getAbsolutePath() + File.separator + ts + "." +
                        mFormat.name().toLowerCase());
                BasicImageDownloader.writeToDisk(myImageFile, result, new BasicImageDownloader.OnBitmapSaveListener() {
                    @Override
                    public void onBitmapSaved() {
                        // Only a file written in full is handed to the delayed task.
                        imageFile = myImageFile;
                    }

                    @Override
                    public void onBitmapSaveError(BasicImageDownloader.ImageError error) {
                        error.printStackTrace();
                    }
                }, mFormat, false);
            }
        });
        // Starts the asynchronous download. onComplete then saves the bitmap, and onError only
        // prints the error, which leaves imageFile null.
        downloader.download(path, true);
    }
}
