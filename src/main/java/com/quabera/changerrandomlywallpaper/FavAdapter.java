/*
 * Shows the favourites stored as JSON in preferences as a grid of thumbnails, and lets the user
 * open one or remove it. The constructor parses the stored list into wishItems, which getItemCount
 * and onBindViewHolder then read, and an empty list makes the activity's linearLayoutFavourites
 * visible. Each bound row loads its thumbnail with Glide and, through GlidePalette, takes three
 * palette colours that a tap forwards, with a PNG of the thumbnail, to ImageDetailActivity.
 * Tapping the heart starts a looping animation from animateDownload, kept in valueAnimators by
 * position, and one second later a handler cancels it, rereads preferences, removes the item,
 * saves and refreshes.
 */
package com.quabera.changerrandomlywallpaper;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.github.florent37.glidepalette.BitmapPalette;
import com.github.florent37.glidepalette.GlidePalette;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.quabera.changerrandomlywallpaper.model.Image_list;
import com.quabera.changerrandomlywallpaper.util.PrefUtils;
import com.quabera.changerrandomlywallpaper.util.Utility;
import com.quabera.changerrandomlywallpaper.widget.OverlayLinearLayout;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class FavAdapter extends RecyclerView.Adapter<FavAdapter.ViewHolder> {
    private FavouritesActivity context;
    private ArrayList<Image_list> wishItems;
    /**
     * Gson needs this TypeToken to rebuild a generic List<Image_list>, because the element type is
     * erased at runtime; the same type is used both for the first read and for the reread before a
     * removal.
     */
    Type type = new TypeToken<List<Image_list>>(){}.getType();
    /**
     * Holds one running heart animator per adapter position, so a repeat tap or the delayed
     * removal can cancel the one started for that row.
     */
    private SparseArray<ValueAnimator> valueAnimators = new SparseArray<ValueAnimator>();
    private Gson gson = new Gson();

    /**
     * Colours of the row tapped last, copied from its tag just before they go into the detail
     * intent; every row writes these same three fields.
     */
    private int vibrantColor;
    private int darkVibrantColor;
    private int lightVibrantColor;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView simpleDraweeThumb;
        TextView textViewLikes;
        ImageButton imageButtonLike;
        OverlayLinearLayout overlayLinearLayout;
        ImageView imageViewPlaceholder;

        public ViewHolder(View itemView) {
            super(itemView);
            simpleDraweeThumb=itemView.findViewById(R.id.simpleDraweeThumb);
            textViewLikes=itemView.findViewById(R.id.textViewLikes);
            imageButtonLike=itemView.findViewById(R.id.imageButtonLike);
            overlayLinearLayout = itemView.findViewById(R.id.overlayLinearLayout);
            imageViewPlaceholder = itemView.findViewById(R.id.imageViewPlaceholder);
        }
    }

    public FavAdapter(FavouritesActivity context) {
        this.context=context;
        addAll(context.linearLayoutFavourites);
    }

    /**
     * An empty stored string and a stored JSON list with no items both leave wishItems empty and
     * show the empty-state layout; nothing in this adapter sets that layout back to GONE.
     */
    public void addAll(LinearLayout linearLayoutFavourites) {
        if (PrefUtils.getWish(context).equals("")) {
            wishItems = new ArrayList<>();
            linearLayoutFavourites.setVisibility(View.VISIBLE);
        } else {
            wishItems = gson.fromJson(PrefUtils.getWish(context), type);
            if (wishItems.size() < 1) {
                linearLayoutFavourites.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public int getItemCount() {
        return wishItems.size();
    }

    @Override
    public void onBindViewHolder(final FavAdapter.ViewHolder viewHolder, final int position) {
        final Image_list image_list = wishItems.get(position);

        // The overlay stays disabled until the palette callback has set the CustomColorObject tag,
        // because the click handler casts that tag and reads from it. A recycled row is disabled
        // again here, so it cannot open with the colours of the row it showed before.
        viewHolder.overlayLinearLayout.setEnabled(false);
        viewHolder.textViewLikes.setText(Utility.capitalize(image_list.getImg_name()));
        // The placeholder shows until the palette arrives, also on a recycled row.
        viewHolder.imageViewPlaceholder.setVisibility(View.VISIBLE);

        Glide.with(context).load(image_list.getImg_thumb_path())
                .listener(GlidePalette.with(image_list.getImg_thumb_path())
                        .use(GlidePalette.Profile.VIBRANT)
                        .crossfade(true)
                        .intoCallBack(
                                new BitmapPalette.CallBack() {
                                    @Override
                                    public void onPaletteLoaded(@Nullable Palette palette) {
                                        // A null palette leaves the overlay disabled and the
                                        // placeholder shown, so that row cannot be opened.
                                        if (palette != null) {
                                            // Each getter's argument is the fallback used when the
                                            // palette lacks that swatch, so the background falls
                                            // back to GRAY while the stored dark colour falls back
                                            // to DKGRAY.
                                            viewHolder.overlayLinearLayout.setBackgroundColor(palette.getDarkVibrantColor(Color.GRAY));
                                            CustomColorObject customColorObject = new CustomColorObject();
                                            customColorObject.setVibrantColor(palette.getVibrantColor(Color.GRAY));
                                            customColorObject.setDarkVibrantColor(palette.getDarkVibrantColor(Color.DKGRAY));
                                            customColorObject.setLightVibrantColor(palette.getLightVibrantColor(Color.WHITE));

                                            viewHolder.overlayLinearLayout.setTag(customColorObject);
                                            viewHolder.overlayLinearLayout.setEnabled(true);
                                            viewHolder.imageViewPlaceholder.setVisibility(View.GONE);
                                        }
                                    }
                                }))
                .into(viewHolder.simpleDraweeThumb);

        viewHolder.overlayLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CustomColorObject customColorObject = (CustomColorObject) view.getTag();
                vibrantColor = customColorObject.getVibrantColor();
                darkVibrantColor = customColorObject.getDarkVibrantColor();
                lightVibrantColor = customColorObject.getLightVibrantColor();
                // The thumbnail is taken from the view's drawing cache, so it is the image as
                // drawn right now, and it is encoded as PNG, which is lossless and ignores the
                // quality value of 100. The bytes travel as the "thumb" extra beside the
                // Image_list itself.
                viewHolder.simpleDraweeThumb.buildDrawingCache();
                Bitmap bitmap = viewHolder.simpleDraweeThumb.getDrawingCache();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                byte[] thumbBytes = baos.toByteArray();
                context.startActivity(new Intent(context, ImageDetailActivity.class)
                        .putExtra("image", image_list)
                        .putExtra("vibrantColor", vibrantColor)
                        .putExtra("darkVibrantColor", darkVibrantColor)
                        .putExtra("lightVibrantColor", lightVibrantColor)
                        .putExtra("thumb", thumbBytes));
            }
        });

        // Picks the full heart for an item found in wishItems by its equals, and the empty heart
        // otherwise.
        if (wishItems.contains(image_list)) {
            viewHolder.imageButtonLike.setImageResource(R.mipmap.ic_action_heart_full);
        } else {
            viewHolder.imageButtonLike.setImageResource(R.mipmap.ic_action_heart_empty);
        }

        // Unliking works in two steps. The animation plays for one second, then it stops and the
        // stored list is removed from and saved.
        viewHolder.imageButtonLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // position is the value captured when this row was bound; animateDownload stores
                // its animator under that key and the delayed task cancels the animator under the
                // same key.
                animateDownload(viewHolder, position);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        valueAnimators.get(position).cancel();
                        // The list is read again from preferences instead of reusing wishItems, so
                        // the removal and the save act on what is stored now; when the item is not
                        // found there, storage is left untouched but the rows are still refreshed.
                        if (PrefUtils.getWish(context).equals("")) {
                            wishItems = new ArrayList<>();
                        } else {
                            wishItems = gson.fromJson(PrefUtils.getWish(context), type);
                        }
                        if (wishItems.contains(image_list)) {
                            wishItems.remove(image_list);
                            if (wishItems.size() < 1) {
                                context.linearLayoutFavourites.setVisibility(View.VISIBLE);
                            }
                            PrefUtils.setWish(context, gson.toJson(wishItems));
                        }
                        notifyDataSetChanged();
                    }
                }, 1000);
            }
        });
    }

    @Override
    public FavAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_explore, viewGroup, false);
        return new FavAdapter.ViewHolder(view);
    }

    private void animateDownload(final FavAdapter.ViewHolder viewHolder, final int position) {
        // Swaps in the animation drawable; the update listener only acts when it is a
        // LayerDrawable whose last layer is a ClipDrawable.
        viewHolder.imageButtonLike.setImageResource(R.drawable.ic_heart_download_animation);
        // A repeat tap on the same row cancels the earlier animator before the new one replaces it
        // in the array.
        if (valueAnimators.get(position) != null)
            valueAnimators.get(position).cancel();
        // 0 to 10000 is the drawable level range, in which a ClipDrawable at 10000 shows its whole
        // image and at 0 shows none of it.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(0, 10000);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (viewHolder.imageButtonLike.getDrawable() instanceof LayerDrawable) {
                    LayerDrawable layerDrawable = (LayerDrawable) viewHolder.imageButtonLike.getDrawable();
                    // mutate() gives these drawables their own state, so the tint, level and alpha
                    // set here do not spread to other uses of the same resource.
                    layerDrawable.getDrawable(0).mutate().setColorFilter(viewHolder.textViewLikes.getCurrentTextColor(), PorterDuff.Mode.MULTIPLY);
                    if (layerDrawable.getDrawable(layerDrawable.getNumberOfLayers() - 1) instanceof ClipDrawable) {
                        ClipDrawable clipDrawable = (ClipDrawable) layerDrawable.getDrawable(layerDrawable.getNumberOfLayers() - 1);
                        clipDrawable.mutate().setColorFilter(viewHolder.textViewLikes.getCurrentTextColor(), PorterDuff.Mode.MULTIPLY);
                        clipDrawable.mutate().setLevel((Integer) animation.getAnimatedValue());
                        // val is the fraction of the cycle still to run. Alpha stays 255 for the
                        // first half, then falls linearly: at level 7500, val is 0.25, tmp is 0.5
                        // and alpha is 128. At exactly 5000, tmp is 1 and 256 times 1 would go
                        // past the 0 to 255 alpha range, which is why that case gives 255.
                        final float val = (10000.f - (Integer) animation.getAnimatedValue()) / 10000.f;
                        if (val > 0.5f) {
                            clipDrawable.mutate().setAlpha(255);
                        } else {
                            float tmp = val * 2;
                            clipDrawable.mutate().setAlpha(tmp == 1 ? 255 : (int) (256 * tmp));
                        }
                    }
                }
            }
        });
        // The animator repeats every 500 ms with no end. Only cancelling it stops it, at the
        // removal or on the next tap.
        valueAnimator.setRepeatCount(ValueAnimator.INFINITE);
        valueAnimator.setDuration(500);
        valueAnimator.start();
        // append replaces any entry already under this position, so the array keeps only the
        // newest animator for each row.
        valueAnimators.append(position, valueAnimator);
    }

    /**
     * Carries the three palette colours of one row, as the overlay's view tag, from the Glide
     * palette callback to the click handler.
     */
    public class CustomColorObject{
        public int vibrantColor;
        public int darkVibrantColor;
        public int lightVibrantColor;

        @Override
        public String toString() {
            return "CustomColorObject{" +
                    "vibrantColor=" + vibrantColor +
                    ", darkVibrantColor=" + darkVibrantColor +
                    ", lightVibrantColor=" + lightVibrantColor +
                    '}';
        }

        public int getLightVibrantColor() {
            return lightVibrantColor;
        }

        public void setLightVibrantColor(int lightVibrantColor) {
            this.lightVibrantColor = lightVibrantColor;
        }

        public int getVibrantColor() {
            return vibrantColor;
        }

        public void setVibrantColor(int vibrantColor) {
            this.vibrantColor = vibrantColor;
        }

        public int getDarkVibrantColor() {
            return darkVibrantColor;
        }

        public void setDarkVibrantColor(int darkVibrantColor) {
            this.darkVibrantColor = darkVibrantColor;
        }
    }
}
