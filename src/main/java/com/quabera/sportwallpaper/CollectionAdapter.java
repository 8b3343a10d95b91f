/*
 * Shows a list of categories in a RecyclerView, one row per entry in the list given to the
 * constructor. Each row shows the category name, a banner loaded with Glide over a placeholder,
 * and a button labelled by whether the category's package is installed. Tapping the button opens
 * that package if it has a launch intent, or otherwise its store page.
 */
package com.quabera.sportwallpaper;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.quabera.sportwallpaper.model.Collections;

import java.util.ArrayList;

public class CollectionAdapter extends RecyclerView.Adapter<CollectionAdapter.ViewHolder> {

    private Context context;
    private ArrayList<Collections> collections;

    public CollectionAdapter(Context context, ArrayList<Collections> collections) {
        this.context=context;
        this.collections=collections;
    }

    @Override
    public int getItemCount() {
        // The list is read on every call and not copied, so changes to it show up once the adapter
        // is notified of them.
        return collections.size();
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, int i) {
        // Captured as final so the click listener opens the package of this row's entry; rebinding
        // a recycled row sets a new listener that replaces the old one.
        final Collections collection=collections.get(i);
        viewHolder.textViewPackage.setText(collection.getCat_name());
        if(collection.isInstalled())
        {
            viewHolder.textViewInstall.setText("EXPLORE");
        }
        else
        {
            viewHolder.textViewInstall.setText("INSTALL");
        }
        viewHolder.textViewInstall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getLaunchIntentForPackage returns null when no launchable app with that package
                // is installed, and that case falls back to the store link.
                Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(collection.getCat_package_name());
                if (launchIntent == null) {
                    launchIntent = new Intent(Intent.ACTION_VIEW);
                    launchIntent.setData(Uri.parse("market://details?id=" + collection.getCat_package_name()));
                }
                // The adapter's context need not be an Activity, and starting an activity from a
                // non-Activity context needs this flag.
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    context.startActivity(launchIntent);
                } catch (ActivityNotFoundException e) {
                    // No app store on the device to open the market link.
                    Toast.makeText(context, "No app found to open the store.", Toast.LENGTH_LONG).show();
                }
            }
        });
        // A recycled row may have hidden its placeholder for an earlier banner.
        viewHolder.imageViewPlaceholder.setVisibility(View.VISIBLE);
        Glide.with(context).load(collection.getCat_banner()).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                // Returning false lets Glide handle the failure itself, and the placeholder stays
                // visible.
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                // Hides the placeholder once the banner is ready; returning false still lets Glide
                // put the image into the view.
                viewHolder.imageViewPlaceholder.setVisibility(View.GONE);
                return false;
            }
        }).into(viewHolder.simpleDraweeThumb);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view= LayoutInflater.from(context).inflate(R.layout.item_collection,viewGroup,false);
        return new ViewHolder(view);
    }

    /**
     * Looks up the row's views once when it is created, so binding does not search the layout
     * again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder{
        TextView textViewPackage;
        ImageView simpleDraweeThumb;
        TextView textViewInstall;
        private final ImageView imageViewPlaceholder;

        public ViewHolder(View itemView) {
            super(itemView);
            textViewPackage=itemView.findViewById(R.id.textViewPackage);
            simpleDraweeThumb=itemView.findViewById(R.id.simpleDraweeThumb);
            textViewInstall=itemView.findViewById(R.id.textViewInstall);
            imageViewPlaceholder=itemView.findViewById(R.id.imageViewPlaceholder);
        }
    }
}
