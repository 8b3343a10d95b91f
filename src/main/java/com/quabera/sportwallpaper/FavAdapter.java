/*
 * Shows the favourite images saved as a JSON list in preferences and lets the user open or remove
 * each one. The constructor loads that list into wishItems, which drives the item count and each
 * bound row. A row colours itself from a Glide palette and becomes clickable only after that
 * palette arrives. A click then starts the detail screen with the colours and a PNG of the
 * thumbnail. A heart tap runs a looping fill animation and, one second later, re-reads the stored
 * list, drops the item, saves the list again and redraws every row.
 */
package com.quabera.sportwallpaper;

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
import com.quabera.sportwallpaper.model.Image_list;
import com.quabera.sportwallpaper.util.PrefUtils;
import com.quabera.sportwallpaper.util.Utility;
import com.quabera.sportwallpaper.widget.OverlayLinearLayout;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class FavAdapter extends RecyclerView.Adapter<FavAdapter.ViewHolder> {
    private FavouritesActivity context;
    private ArrayList<Image_list> wishItems;
    /**
     * Carries the generic element type, so Gson builds Image_list objects and not plain maps;
     * addAll and the delayed removal both parse with it.
     */
    Type type = new TypeToken<List<Image_list>>() {
    }.getType();
    /**
     * Running heart animators keyed by adapter position, so a later tap or the delayed removal can
     * find and cancel the one for that row.
     */
    private SparseArray<ValueAnimator> valueAnimators = new SparseArray<>();
    private Gson gson = new Gson();
    /**
     * Colours of the row clicked last, overwritten on every click just before they go into the
     * intent.
     */
    private int vibrantColor, darkVibrantColor, lightVibrantColor;

    /**
     * The list is loaded here, so getItemCount is valid before the first layout pass.
     */
    public FavAdapter(FavouritesActivity context) {
        this.context = context;
        addAll(context.linearLayoutFavourites);
    }

    /**
     * An empty preference string means nothing was ever saved; it and a saved but empty list both
     * show the empty-state layout. The layout is only made visible here, never hidden.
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
    public void onBindViewHolder(final ViewHolder viewHolder, final int position) {
        // position is the bind-time index into wishItems; the click handlers below capture it and
        // image_list together.
        final Image_list image_list = wishItems.get(position);
        // Disabled views don't fire click listeners, so the row can't be opened before the palette
        // sets its tag below. This also holds on a recycled row, whose tag still belongs to its
        // earlier item.
        viewHolder.overlayLinearLayout.setEnabled(false);
        viewHolder.textViewLikes.setText(Utility.capitalize(image_list.getImg_name()));
        // The placeholder shows until the palette arrives, also on a recycled row.
        viewHolder.imageViewPlaceholder.setVisibility(View.VISIBLE);
        Glide
                .with(context)
                .load(image_list.getImg_thumb_path())
                .listener(
                        GlidePalette.with(image_list.getImg_thumb_path())
                                .use(BitmapPalette.Profile.VIBRANT)
                                .crossfade(true)
                                .intoCallBack(
                                        new BitmapPalette.CallBack() {
                                            @Override
                                            public void onPaletteLoaded(@Nullable Palette palette) {
                                                if (palette != null) {
                                                    // The background falls back to gray, while the
                                                    // stored dark colour falls back to dark gray, so the
                                                    // two can differ when the palette lacks that swatch.
                                                    viewHolder.overlayLinearLayout.setBackgroundColor(palette.getDarkVibrantColor(Color.GRAY));
                                                    CustomColorObject customColorObject = new CustomColorObject();
                                                    customColorObject.setVibrantColor(palette.getVibrantColor(Color.GRAY));
                                                    customColorObject.setDarkVibrantColor(palette.getDarkVibrantColor(Color.DKGRAY));
                                                    customColorObject.setLightVibrantColor(palette.getLightVibrantColor(Color.WHITE));
                                                    // The tag is how the colours reach the click
                                                    // handler; enabling the row comes after it, so the
                                                    // cast there always finds this object.
                                                    viewHolder.overlayLinearLayout.setTag(customColorObject);
                                                    viewHolder.overlayLinearLayout.setEnabled(true);
                                                    viewHolder.imageViewPlaceholder.setVisibility(View.GONE);
                                                }
                                            }
                                        })
                )
                .into(viewHolder.simpleDraweeThumb);

        viewHolder.overlayLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is set by the palette callback before the row is enabled, so it is a
                // CustomColorObject here.
                CustomColorObject customColorObject = (CustomColorObject) v.getTag();
                vibrantColor = customColorObject.getVibrantColor();
                darkVibrantColor = customColorObject.getDarkVibrantColor();
                lightVibrantColor = customColorObject.getLightVibrantColor();
                // Get the Bitmap from the thumbnail view
                viewHolder.simpleDraweeThumb.buildDrawingCache();
                // The drawing cache holds what the thumbnail view shows now, so the bytes sent on
                // match the image on screen.
                Bitmap bitmap = viewHolder.simpleDraweeThumb.getDrawingCache();

                // Store image into ByteArrayOutputStream
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // PNG is lossless, so the quality argument of 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                byte[] thumbBytes = baos.toByteArray();
                // The detail screen gets the item, the three palette colours and the PNG bytes as
                // extras named image, vibrantColor, darkVibrantColor, lightVibrantColor and thumb.
                context.startActivity(new Intent(context, ImageDetailActivity.class).putExtra("image", image_list).putExtra("vibrantColor", vibrantColor).putExtra("darkVibrantColor", darkVibrantColor).putExtra("lightVibrantColor", lightVibrantColor).putExtra("thumb", thumbBytes));
            }
        });

        // Every entry comes from wishItems itself, so this normally finds the item and shows the
        // full heart.
        if (wishItems.contains(image_list)) {
            viewHolder.imageButtonLike.setImageResource(R.mipmap.ic_action_heart_full);
        } else {
            viewHolder.imageButtonLike.setImageResource(R.mipmap.ic_action_heart_empty);
        }
        viewHolder.imageButtonLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The heart animation starts at once, while the list change waits one second on
                // the handler below, which also ends the animation.
                animateDownload(viewHolder, position);
                // A Handler made on the main thread posts back to it, so the list change and the
                // redraw run on the UI thread.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The key is the position captured at bind time, the same key that
                        // animateDownload stored under.
                        valueAnimators.get(position).cancel();
                        // The list is read from preferences again, not taken from the adapter
                        // copy, so the removal works on what is stored now.
                        if (PrefUtils.getWish(context).equals("")) {
                            wishItems = new ArrayList<>();
                        } else {
                            wishItems = gson.fromJson(PrefUtils.getWish(context), type);
                        }
                        // If the item is already gone, nothing is saved, but the redraw below
                        // still runs and resets the heart.
                        if (wishItems.contains(image_list)) {
                            wishItems.remove(image_list);
                            if (wishItems.size() < 1) {
                                context.linearLayoutFavourites.setVisibility(View.VISIBLE);
                            }
                            PrefUtils.setWish(context, gson.toJson(wishItems));
                        }
                        // The full redraw rebinds each row, which sets the heart icon again and so
                        // replaces the animated drawable.
                        notifyDataSetChanged();
                    }
                }, 1000);
            }
        });
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // The favourites rows reuse the explore item layout.
        View view = LayoutInflater.from(context).inflate(R.layout.item_explore, viewGroup, false);
        return new ViewHolder(view);
    }

    /**
     * Swaps in the layered heart drawable and drives its top ClipDrawable from an animator that
     * counts 0 to 10000, the full level range of a ClipDrawable.
     */
    private void animateDownload(ViewHolder viewHolder, int position) {
        viewHolder.imageButtonLike.setImageResource(R.drawable.ic_heart_download_animation);
        // Only one animator per position may run, since a second one would fight the first over
        // the same drawable.
        if (valueAnimators.get(position) != null) {
            valueAnimators.get(position).cancel();
        }
        final int current = 0;
        final int max = 10000;
        ValueAnimator valueAnimator = ValueAnimator.ofInt(current, max);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (viewHolder.imageButtonLike.getDrawable() instanceof LayerDrawable) {
                    LayerDrawable layerDrawable = (LayerDrawable) viewHolder.imageButtonLike.getDrawable();
                    // Both the base layer and the clip layer are multiplied by the row's text
                    // colour, so the heart matches the title text.
                    layerDrawable.getDrawable(0).mutate().setColorFilter(viewHolder.textViewLikes.getCurrentTextColor(), PorterDuff.Mode.MULTIPLY);
                    if (layerDrawable.getDrawable(layerDrawable.getNumberOfLayers() - 1) instanceof ClipDrawable) {
                        ClipDrawable clipDrawable = (ClipDrawable) layerDrawable.getDrawable(layerDrawable.getNumberOfLayers() - 1);
                        clipDrawable.mutate().setColorFilter(viewHolder.textViewLikes.getCurrentTextColor(), PorterDuff.Mode.MULTIPLY);
                        // The clip level grows with the value, so the fill covers more of the
                        // heart as the animation runs.
                        clipDrawable.mutate().setLevel((Integer) animation.getAnimatedValue());
                        // Example: value 2000 gives 8000 / 10000 = 0.8, above one half, so alpha
                        // is 255. Value 7500 gives 0.25, doubled to 0.5, so alpha is 128. The fill
                        // fades out over the second half of each cycle.
                        float colorLevel = max - (Integer) animation.getAnimatedValue();
                        float imageLevel = colorLevel / max;
                        if (imageLevel > 0.5f) {
                            clipDrawable.mutate().setAlpha(255);
                        } else {
                            imageLevel *= 2;
                            // Exactly one half doubles to 1, and 256 * 1 would be past the alpha
                            // range of 0 to 255, so this case is set to 255.
                            if (imageLevel == 1f) {
                                clipDrawable.mutate().setAlpha(255);
                            } else {
                                clipDrawable.mutate().setAlpha((int) (256 * imageLevel));
                            }
                        }
                    }
                }
            }
        });
        // The animation repeats without end; it only stops through cancel on the next tap at the
        // same position or at the removal.
        valueAnimator.setRepeatCount(ValueAnimator.INFINITE);
        valueAnimator.setDuration(500);
        valueAnimator.start();
        // SparseArray.append replaces the entry when the key is not above the largest key, so a
        // position keeps only its newest animator.
        valueAnimators.append(position, valueAnimator);
    }

    /**
     * Inner holder for the three palette colours. The palette callback stores it as the row's view
     * tag, and the click handler reads it back.
     */
    public class CustomColorObject {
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

    /**
     * Looks up the five views of the item layout once per holder, so binding doesn't search the
     * view tree again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView simpleDraweeThumb;
        TextView textViewLikes;
        ImageButton imageButtonLike;
        OverlayLinearLayout overlayLinearLayout;
        ImageView imageViewPlaceholder;

        public ViewHolder(View itemView) {
            super(itemView);
            simpleDraweeThumb = itemView.findViewById(R.id.simpleDraweeThumb);
            textViewLikes = itemView.findViewById(R.id.textViewLikes);
            imageButtonLike = itemView.findViewById(R.id.imageButtonLike);
            overlayLinearLayout = itemView.findViewById(R.id.overlayLinearLayout);
            imageViewPlaceholder = itemView.findViewById(R.id.imageViewPlaceholder);
        }
    }
}
