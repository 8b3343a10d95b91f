/*
 * Fills a RecyclerView with one row per Collections entry, showing its name, a banner loaded with
 * Glide, and an action labelled "EXPLORE" or "INSTALL" depending on isInstalled. Tapping the
 * action starts the package's launch activity when one exists, otherwise it opens the package's
 * page through a market link. The adapter reads the list it was given and never changes it, so the
 * caller must keep that list in step with what it reports to the adapter.
 */
package com.quabera.carwallpaper;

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
import com.quabera.carwallpaper.model.Collections;

import java.util.ArrayList;

public class CollectionAdapter extends RecyclerView.Adapter<CollectionAdapter.ViewHolder> {

    /**
     * The list passed to the constructor is kept as is, so changes the caller makes to it show up
     * on the next bind.
     */
    private ArrayList<Collections> collections;
    private Context context;

    public CollectionAdapter(Context context, ArrayList<Collections> collections) {
        this.context = context;
        this.collections = collections;
    }

    @Override
    public int getItemCount() {
        return collections.size();
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, int i) {
        final Collections collection = collections.get(i);
        // The label only reflects isInstalled; the tap below checks the package manager afresh, so
        // it follows the device's real state.
        viewHolder.textViewPackage.setText(collection.getCat_name());

        if (collection.isInstalled()) {
            viewHolder.textViewInstall.setText("EXPLORE");
        } else {
            viewHolder.textViewInstall.setText("INSTALL");
        }

        viewHolder.textViewInstall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getLaunchIntentForPackage returns null when no launchable app with that package
                // name is on the device, which sends the tap to the store page instead.
                Intent intent = context.getPackageManager().getLaunchIntentForPackage(collection.getCat_package_name());
                if (intent == null) {
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=" + collection.getCat_package_name()));
                }
                // Without this flag, starting an activity from a context that is not an Activity
                // fails, and the adapter does not know which kind of context it was given.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No app store on the device to open the market link.
                    Toast.makeText(context, "No app found to open the store.", Toast.LENGTH_LONG).show();
                }
            }
        });

        // A recycled row may have hidden its placeholder for an earlier banner.
        viewHolder.imageViewPlaceholder.setVisibility(View.VISIBLE);
        // Each bind starts a fresh Glide load into the same ImageView; Glide ties the request to
        // that view, so a recycled row drops its earlier banner request.
        Glide.with(context)
                .load(collection.getCat_banner())
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // Returning false leaves failure handling to Glide, and the placeholder
                        // stays visible because only a ready image hides it.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        viewHolder.imageViewPlaceholder.setVisibility(View.GONE);
                        // Returning false lets Glide go on to set the image into the view itself.
                        return false;
                    }
                })
                .into(viewHolder.simpleDraweeThumb);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself; the parent
        // is passed only so the layout's params apply.
        View v = LayoutInflater.from(context).inflate(R.layout.item_collection, viewGroup, false);
        return new CollectionAdapter.ViewHolder(v);
    }

    /**
     * Holds the row's views, looked up once per inflated row so binding does not search the view
     * tree again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView simpleDraweeThumb;
        TextView textViewPackage, textViewInstall;
        private final ImageView imageViewPlaceholder;

        public ViewHolder(View itemView) {
            super(itemView);
            textViewPackage = itemView.findViewById(R.id.textViewPackage);
            simpleDraweeThumb = itemView.findViewById(R.id.simpleDraweeThumb);
            textViewInstall = itemView.findViewById(R.id.textViewInstall);
            imageViewPlaceholder = itemView.findViewById(R.id.imageViewPlaceholder);
        }
    }
}
