/*
 * On each broadcast, picks a random image and sets it as the device wallpaper five minutes later.
 * When online it picks a URL from the JSON list stored in PrefUtils.getChange and downloads it to
 * the cache directory, and the saved file fills imageFile. When offline it picks a path from
 * FileManager.getFiles into imageFilePath. The delayed runnable decodes whichever field is set,
 * checking imageFilePath first, and any exception raised while choosing is shown as a toast.
 */
package com.quabera.carwallpaper.gcm;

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
import com.quabera.carwallpaper.util.CheckNetwork;
import com.quabera.carwallpaper.util.FileManager;
import com.quabera.carwallpaper.util.PrefUtils;
import com.quabera.carwallpaper.widget.BasicImageDownloader;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class SetWallpaperJob extends BroadcastReceiver {
    private File image;
    private String imageFilePath;
    private File imageFile;
    private ArrayList<String> strings;
    /**
     * Gson needs this token to parse the stored JSON array as a list of strings.
     */
    Type type = new TypeToken<List<String>>() {
    }.getType();


    @Override
    public void onReceive(final Context context, Intent intent) {

        try {

            // An empty preference gives an empty list instead of parsing.
            if (PrefUtils.getChange(context).equals("")) {

                strings = new ArrayList<>();

            } else {

                strings = new Gson().fromJson(PrefUtils.getChange(context), type);

            }

            Random myRandom = new Random();

            if (CheckNetwork.isConnected(context)) {

                // With an empty list, nextInt(0) throws IllegalArgumentException, which the outer
                // catch shows as a toast; the same holds for the empty file list below.
                String path = strings.get(myRandom.nextInt(strings.size()));

                // The download is asynchronous, so imageFile is set later, once saved, rather
                // than before the delayed runnable is scheduled.
                downloadImage(context, path);

            } else {

                FileManager fileManager = new FileManager();

                ArrayList<String> uris = fileManager.getFiles(context);

                imageFilePath = uris.get(myRandom.nextInt(uris.size()));

            }


            // 5*60*1000 is 300000 ms, five minutes; the online download has this long to be saved
            // before the runnable reads imageFile.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    // The offline path sets imageFilePath directly, so it is checked first;
                    // imageFile is only set once a download has been saved.
                    if (imageFilePath != null) {

                        try {

                            WallpaperManager wallpaperManager = WallpaperManager.getInstance(context);

                            // decodeFile returns null if the file cannot be decoded, and then the
                            // wallpaper stays as it is.
                            Bitmap myBitmap = BitmapFactory.decodeFile(imageFilePath);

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
            }, 5*60*1000);

        } catch (Exception e) {

            // Shows the exception's message, which can be null.
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();

        }
    }

    private void downloadImage(final Context context, String path) {

        new BasicImageDownloader(new BasicImageDownloader.OnImageLoaderListener() {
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

                // The file name is the current time in seconds, so two downloads in the same
                // second share one name.
                Long tsLong = System.currentTimeMillis() / 1000;
                String ts = tsLong.toString();

                // Image location in the cache directory
                final File myImageFile = new File(context.getCacheDir().getAbsolutePath() + File.separator + ts + "." + mFormat.name().toLowerCase());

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
        }).download(path, true);

    }


}
