/*
 * Reads an Image_list, three colours and optional thumbnail bytes from the starting intent, paints
 * the background and name label with the colours, and loads the full image into the ImageView with
 * Glide. When thumb is present it is decoded once and used as Glide's placeholder.
 */
package com.quabera.sportwallpaper;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.quabera.sportwallpaper.model.Image_list;
import com.quabera.sportwallpaper.util.Utility;

/**
 * Shows one image full size with its name, in the colours the tile found for it. A "thumb" (PNG
 * bytes) shows until the full image arrives.
 */
public class ImageDetailActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_detail);

        // The "image" extra is required: without it image is null and the getImg_name call below
        // throws.
        Image_list image = (Image_list) getIntent().getSerializableExtra("image");
        // Each colour falls back to a fixed default (grey, dark grey or white) when the sender
        // leaves it out.
        int vibrantColor = getIntent().getIntExtra("vibrantColor", Color.GRAY);
        int darkVibrantColor = getIntent().getIntExtra("darkVibrantColor", Color.DKGRAY);
        int lightVibrantColor = getIntent().getIntExtra("lightVibrantColor", Color.WHITE);
        byte[] thumb = getIntent().getByteArrayExtra("thumb");

        findViewById(R.id.linearLayoutDetail).setBackgroundColor(darkVibrantColor);
        TextView textViewName = findViewById(R.id.textViewName);
        // capitalize upper-cases only the first character and passes null and "" through.
        textViewName.setText(Utility.capitalize(image.getImg_name()));
        textViewName.setBackgroundColor(vibrantColor);
        textViewName.setTextColor(lightVibrantColor);

        ImageView imageViewFull = findViewById(R.id.imageViewFull);
        RequestOptions options = new RequestOptions();
        if (thumb != null) {
            // Any bytes BitmapFactory can decode work here; when thumb is absent Glide shows no
            // placeholder.
            options = options.placeholder(new BitmapDrawable(getResources(), BitmapFactory.decodeByteArray(thumb, 0, thumb.length)));
        }
        // Glide.with(this) ties the request to this activity's lifecycle, so the load is cleared
        // when the activity is destroyed.
        Glide.with(this).load(image.getImg_full_path()).apply(options).into(imageViewFull);
    }
}
