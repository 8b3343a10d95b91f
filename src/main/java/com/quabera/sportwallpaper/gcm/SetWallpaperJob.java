/*
 * On each broadcast, picks a random image and sets it as the device wallpaper five minutes later.
 * The candidates come from a JSON string list stored in PrefUtils.getChange. When a network is up,
 * one entry is downloaded and saved as JPEG in the cache directory; offline, a random path from
 * FileManager.getFiles is used. The download callbacks and the delayed task share results only
 * through the imageFile and imageFilePath fields of this receiver instance, and the task prefers
 * imageFilePath.
 */
package com.quabera.sportwallpaper.gcm;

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
import com.quabera.sportwallpaper.util.CheckNetwork;
import com.quabera.sportwallpaper.util.FileManager;
import com.quabera.sportwallpaper.util.PrefUtils;
import com.quabera.sportwallpaper.widget.BasicImageDownloader;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class SetWallpaperJob extends BroadcastReceiver {

    /**
     * Gson needs the TypeToken to keep the List<String> element type, which erasure would
     * otherwise drop.
     */
    Type type = new TypeToken<List<String>>(){}.getType();
    private File image;
    private File imageFile;
    private String imageFilePath;
    private ArrayList<String> strings;

    @Override
    public void onReceive(final Context context, Intent intent) {
        try {
            // An empty saved string gives an empty list. Picking from an empty list (or from an
            // empty offline file list) makes nextInt(0) throw, which the outer catch shows as a
            // toast.
            if(PrefUtils.getChange(context).equals(""))
                strings = new ArrayList<>();
            else
                strings = new Gson().fromJson(PrefUtils.getChange(context),type);
            Random myRandom = new Random();
            if(CheckNetwork.isConnected(context)) {
                String path = strings.get(myRandom.nextInt(strings.size()));
                // The download finishes later; only a successful save fills in imageFile.
                downloadImage(context,path);
            }else
            {
                FileManager fileManager = new FileManager();
               ArrayList<String> uris = fileManager.getFiles(context);
                imageFilePath = uris.get(myRandom.nextInt(uris.size()));
            }


            // give the download time to finish before applying the wallpaper
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The delay is 300000 ms, five minutes. If the download or save has not
                    // finished by then, both fields are still null and the wallpaper stays
                    // unchanged.
                    if(imageFilePath != null){
                        try {
                            WallpaperManager myWallpaperManager
                                    = WallpaperManager.getInstance(context);
                            Bitmap myBitmap = BitmapFactory.decodeFile(imageFilePath);
                            // decodeFile returns null for a missing or unreadable file, which
                            // leaves the wallpaper as it is.
                            if (myBitmap != null)
                                myWallpaperManager.setBitmap(myBitmap);

                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    }else if (imageFile != null) {
                        // Reached only after onBitmapSaved has stored the downloaded cache file.
                        try {
                            WallpaperManager myWallpaperManager
                                    = WallpaperManager.getInstance(context);
                            Bitmap myBitmap = BitmapFactory.decodeFile(imageFile.getPath());
                            if (myBitmap != null)
                                myWallpaperManager.setBitmap(myBitmap);

                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    }
                }
            }
                    ,300000);
        }catch (Exception e){
            // Any setup failure, such as an empty candidate list or a saved string Gson cannot
            // parse, ends here as a long toast.
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Starts the download and returns at once. A result reaches the delayed task only through
     * imageFile, after the bitmap has been written to disk.
     */
    private void downloadImage(final Context context, String path){
        BasicImageDownloader downloader = new BasicImageDownloader(new BasicImageDownloader.OnImageLoaderListener() {
            @Override
            public void onError(BasicImageDownloader.ImageError error) {
                // Download errors are only logged, so imageFile stays null and nothing is set.
                error.printStackTrace();
            }

            @Override
            public void onProgressChange(int percent) {

            }

            @Override
            public void onComplete(Bitmap result) {

                    /*
                    * Save the downloaded bitmap to the internal storage
                    */

                Bitmap.CompressFormat mFormat = Bitmap.CompressFormat.JPEG;
                // Whole seconds since the epoch name the file, giving "<seconds>.jpeg" in the
                // cache directory.
                Long tsLong = System.currentTimeMillis() / 1000;
                String ts = tsLong.toString();

                /* here you can specify the destination folder. */
                final File myImageFile = new File(context.getCacheDir().getAbsolutePath() + File.separator + ts + "." + mFormat.name().toLowerCase());
                // What happens when the image has been saved
                BasicImageDownloader.OnBitmapSaveListener listener = new BasicImageDownloader.OnBitmapSaveListener() {
                    @Override
                    public void onBitmapSaved() {
                        // Only a file written in full is handed to the delayed task.
                        imageFile = myImageFile;
                    }

                    @Override
                    public void onBitmapSaveError(BasicImageDownloader.ImageError error) {
                        // A failed write leaves imageFile null, so the delayed task does nothing.
                        error.printStackTrace();
                    }
                };
                BasicImageDownloader.writeToDisk(myImageFile, result, listener, mFormat, false);

            }
        });
        downloader.download(path,true);
    }
}
