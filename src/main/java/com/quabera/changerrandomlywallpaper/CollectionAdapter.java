/*
 * A RecyclerView adapter that shows each category as a row with its name, an action label and a
 * banner image. The label depends on the stored installed flag. When the label is tapped, the
 * package manager is asked for the package's launch intent, and a store details link is used when
 * there is none. Banners load through Glide, and a placeholder stays visible until a banner is
 * ready.
 */
package com.quabera.changerrandomlywallpaper;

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
import com.quabera.changerrandomlywallpaper.model.Collections;

import java.util.ArrayList;

public class CollectionAdapter
        extends RecyclerView.Adapter<CollectionAdapter.ViewHolder> {
    /**
     * Used to inflate rows, query the package manager, start activities and scope Glide loads.
     */
    private Context context;
    /**
     * The caller's list, kept without copying. Changes to it show only after the caller notifies
     * the adapter.
     */
    private ArrayList<Collections> collections;


    public CollectionAdapter(Context context, ArrayList<Collections> collections) {
        this.context = context;
        this.collections = collections;
    }

    @Override
    public int getItemCount() {
        return collections.size();
    }

    /**
     * The click listener is replaced on every bind, so a recycled row always acts on the item it
     * currently shows.
     */
    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        final Collections collection = collections.get(position);
        viewHolder.textViewPackage.setText(collection.getCat_name());
        // The label comes from the stored flag only. The action on tap is chosen separately from
        // the package manager, so the two can disagree.
        if (collection.isInstalled()) {
            viewHolder.textViewInstall.setText("EXPLORE");
        } else {
            viewHolder.textViewInstall.setText("INSTALL");
        }
        viewHolder.textViewInstall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The launch intent is null when the package is not installed or has no launcher
                // activity. The click then falls back to the store link for that package name.
                Intent intent = context.getPackageManager().getLaunchIntentForPackage(collection.getCat_package_name());
                if (intent == null) {
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=" + collection.getCat_package_name()));
                }

                // Required because the context may not be an Activity, and starting an activity
                // from a non-Activity context needs a new task.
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
        // Each load targets this holder's image view, so Glide replaces any earlier request on a
        // recycled row.
        Glide.with(context).load(collection.getCat_banner()).listener(new RequestListener<Drawable>() {

            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                // Returning false lets Glide handle the failure itself, and the placeholder stays
                // visible.
                return false;

            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                // The placeholder is hidden only when a banner actually arrives. Returning false
                // still lets Glide put the drawable into the view.
                viewHolder.imageViewPlaceholder.setVisibility(View.GONE);
                return false;
            }
        }).into(viewHolder.simpleDraweeThumb);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // The row is inflated against the parent without attaching it, so the parent's layout
        // params apply and RecyclerView adds the view itself.
        View view = LayoutInflater.from(context).inflate(R.layout.item_collection, viewGroup, false);
        return new ViewHolder(view);
    }

    /**
     * Looks up the row's views once per holder so binding does not repeat findViewById.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView textViewPackage;
        ImageView simpleDraweeThumb;
        TextView textViewInstall;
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
