/*
 * Shows the saved favourites list, parsed from the JSON that PrefUtils.getWish returns, as rows of
 * thumbnails with a heart button. Binding a row loads its thumbnail with Glide. The vibrant
 * palette taken from it is kept as a CustomColorObject tag on the overlay, which only then becomes
 * clickable and opens ImageDetailActivity with those colors and a PNG of the thumbnail. Tapping
 * the heart starts a repeating fill animation, kept in valueAnimators by position. A second later
 * the animation is cancelled, the list is reread from preferences, the item is removed and saved
 * back, and every row is rebound.
 */
package com.quabera.carwallpaper;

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
import com.quabera.carwallpaper.model.Image_list;
import com.quabera.carwallpaper.util.PrefUtils;
import com.quabera.carwallpaper.util.Utility;
import com.quabera.carwallpaper.widget.OverlayLinearLayout;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class FavAdapter extends RecyclerView.Adapter<FavAdapter.ViewHolder> {
    /**
     * One running fill animation per adapter position; animateDownload cancels and replaces the
     * entry for a position, and the delayed removal cancels it.
     */
    private SparseArray<ValueAnimator> valueAnimators = new SparseArray<>();

    /**
     * Used for preferences, Glide and starting activities, and for its linearLayoutFavourites,
     * which is made visible whenever the list turns out empty.
     */
    private FavouritesActivity context;
    /**
     * Replaced as a whole each time the stored JSON is reread, never merged, so the rows reflect
     * the stored list as of the last read.
     */
    private ArrayList<Image_list> wishItems;
    /**
     * Carries the generic List<Image_list> type so Gson builds Image_list elements rather than
     * plain maps.
     */
    Type type = new TypeToken<List<Image_list>>() {
    }.getType();
    private Gson gson = new Gson();

    public FavAdapter(FavouritesActivity context) {
        this.context = context;
        // Loading here means getItemCount is already valid before the first bind.
        addAll(context.linearLayoutFavourites);
    }

    /**
     * Replaces wishItems from preferences, an empty stored value giving an empty list; it only
     * ever makes the given layout visible when the list is empty and never hides it.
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
        // Final so the palette and click callbacks below keep this row's item even after the
        // holder is rebound.
        final Image_list image_list = wishItems.get(position);
        // A disabled view does not run its click listener, so the overlay cannot be clicked before
        // the palette callback stores the color tag; on a recycled row this also keeps the
        // previous item's tag from being used.
        viewHolder.overlayLinearLayout.setEnabled(false);
        viewHolder.textViewLikes.setText(Utility.capitalize(image_list.getImg_name()));
        // The placeholder shows until the palette arrives, also on a recycled row.
        viewHolder.imageViewPlaceholder.setVisibility(View.VISIBLE);

        // GlidePalette computes the palette from the loaded thumbnail, keyed by its path, and
        // calls back once it is ready; if the palette is null the row stays disabled with the
        // placeholder showing.
        Glide.with(context).load(image_list.getImg_thumb_path())
                .listener(GlidePalette.with(image_list.getImg_thumb_path())
                        .use(BitmapPalette.Profile.VIBRANT)
                        .crossfade(true)
                        .intoCallBack(
                                new BitmapPalette.CallBack() {
                                    @Override
                                    public void onPaletteLoaded(@Nullable Palette palette) {
                                        if (palette != null) {
                                            // Each swatch falls back to a fixed color when the
                                            // image lacks it; the background falls back to gray
                                            // for a missing dark vibrant swatch, while the stored
                                            // value falls back to dark gray.
                                            viewHolder.overlayLinearLayout.setBackgroundColor(palette.getDarkVibrantColor(Color.GRAY));
                                            CustomColorObject customColorObject = new CustomColorObject();
                                            customColorObject.setVibrantColor(palette.getVibrantColor(Color.GRAY));
                                            customColorObject.setDarkVibrantColor(palette.getDarkVibrantColor(Color.DKGRAY));
                                            customColorObject.setLightVibrantColor(palette.getLightVibrantColor(Color.WHITE));

                                            // The tag is the only channel from this callback to
                                            // the click listener below.
                                            viewHolder.overlayLinearLayout.setTag(customColorObject);
                                            viewHolder.overlayLinearLayout.setEnabled(true);
                                            viewHolder.imageViewPlaceholder.setVisibility(View.GONE);
                                        }
                                    }
                                })).into(viewHolder.simpleDraweeThumb);
        // Copies the tag's colors into the adapter fields, then passes them, the item and the
        // thumbnail's pixels to ImageDetailActivity as extras.
        viewHolder.overlayLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CustomColorObject customColorObject = (CustomColorObject) v.getTag();
                vibrantColor = customColorObject.getVibrantColor();
                darkVibrantColor = customColorObject.getDarkVibrantColor();
                lightVibrantColor = customColorObject.getLightVibrantColor();

                // Renders the thumbnail view into its drawing cache and encodes it as PNG, which
                // is lossless, so the quality argument of 100 has no effect; the bytes go out as
                // the thumb extra.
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

        if (wishItems.contains(image_list)) {
            viewHolder.imageButtonLike.setImageResource(R.mipmap.ic_action_heart_full);
        } else {
            viewHolder.imageButtonLike.setImageResource(R.mipmap.ic_action_heart_empty);
        }
        // Removal waits 1000 ms so the fill animation, two 500 ms cycles, plays before the row
        // disappears.
        viewHolder.imageButtonLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                animateDownload(viewHolder, position);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // animateDownload has just stored an animator under this position, so this
                        // lookup finds it.
                        valueAnimators.get(position).cancel();
                        // Rereads the stored JSON instead of using wishItems, so a change saved
                        // elsewhere in the meantime is kept.
                        if (PrefUtils.getWish(context).equals("")) {
                            wishItems = new ArrayList<>();
                        } else {
                            wishItems = gson.fromJson(PrefUtils.getWish(context), type);
                        }

                        // The parsed items are new objects, so finding image_list relies on
                        // Image_list.equals; when nothing matches, nothing is saved, but the rows
                        // are still rebound.
                        if (wishItems.contains(image_list)) {
                            wishItems.remove(image_list);
                            if (wishItems.size() < 1) {
                                context.linearLayoutFavourites.setVisibility(View.VISIBLE);
                            }
                            PrefUtils.setWish(context, gson.toJson(wishItems));
                        }

                        // Rebinding every row also replaces the animated drawable with a heart
                        // icon and disables each overlay until its palette arrives again.
                        notifyDataSetChanged();
                    }
                }, 1000);
            }
        });
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Rows use the item_explore layout; ViewHolder finds its views in it by id.
        View view = LayoutInflater.from(context).inflate(R.layout.item_explore, viewGroup, false);
        return new ViewHolder(view);
    }

    /**
     * Written by the click listener just before they are put into the intent; nothing else in this
     * class reads them.
     */
    private int vibrantColor, darkVibrantColor, lightVibrantColor;

    /**
     * Per-row palette colors, carried from the Glide callback to the click listener as the
     * overlay's tag.
     */
    public class CustomColorObject {
        @Override
        public String toString() {
            // These names resolve to this object's own fields, which shadow the adapter fields of
            // the same names.
            return "CustomColorObject{" +
                    "vibrantColor=" + vibrantColor +
                    ", darkVibrantColor=" + darkVibrantColor +
                    ", lightVibrantColor=" + lightVibrantColor +
                    '}';
        }

        /**
         * Public fields beside the getters and setters; the code in this class goes through the
         * accessors.
         */
        public int vibrantColor, darkVibrantColor, lightVibrantColor;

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
     * Shows the download-style heart and animates its clip layer from empty to full, repeating
     * until the removal a second later.
     */
    private void animateDownload(final ViewHolder viewHolder, int position) {
        // Swaps in the layered animation drawable; the listener below acts only when it is a
        // LayerDrawable whose top layer is a ClipDrawable.
        viewHolder.imageButtonLike.setImageResource(R.drawable.ic_heart_download_animation);
        // Cancels an earlier animator at the same position so two never drive one drawable.
        if (valueAnimators.get(position) != null) {
            valueAnimators.get(position).cancel();
        }
        // 0 to 10000 is a ClipDrawable's level range, from fully clipped to fully shown.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(0, 10000);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(final ValueAnimator animation) {
                if (viewHolder.imageButtonLike.getDrawable() instanceof LayerDrawable) {
                    LayerDrawable layerDrawable = (LayerDrawable) viewHolder.imageButtonLike.getDrawable();
                    // mutate gives this drawable its own state, so tinting it with the text color
                    // leaves other drawables loaded from the same resource untouched.
                    layerDrawable.getDrawable(0).mutate().setColorFilter(viewHolder.textViewLikes.getCurrentTextColor(), PorterDuff.Mode.MULTIPLY);
                    if (layerDrawable.getDrawable(layerDrawable.getNumberOfLayers() - 1) instanceof ClipDrawable) {
                        ClipDrawable clipDrawable = (ClipDrawable) layerDrawable.getDrawable(layerDrawable.getNumberOfLayers() - 1);
                        clipDrawable.mutate().setColorFilter(viewHolder.textViewLikes.getCurrentTextColor(), PorterDuff.Mode.MULTIPLY);
                        clipDrawable.mutate().setLevel((Integer) animation.getAnimatedValue());
                        // alpha is the unfilled share: the clip layer stays opaque through the
                        // first half, then fades with the doubled share. At level 7500, reverse is
                        // 2500, alpha 0.25, doubled 0.5, giving 128; at 5000 it gives 255, at
                        // 10000 it gives 0.
                        float reverseValue = 10000 - (Integer) animation.getAnimatedValue();
                        float alpha = reverseValue / 10000;
                        if (alpha > 0.5) {
                            clipDrawable.mutate().setAlpha(255);
                        } else {
                            alpha = alpha * 2;
                            // An alpha of exactly 1 maps to 255, since 256 would fall outside the
                            // 0 to 255 alpha range.
                            clipDrawable.mutate().setAlpha(alpha == 1 ? 255 : (int) (256f * alpha));
                        }
                    }
                }
            }
        });
        // With infinite repeats the animation stops only through cancel on the next tap at this
        // position, or at the removal.
        valueAnimator.setRepeatCount(ValueAnimator.INFINITE);
        // One fill from empty to full takes 500 ms.
        valueAnimator.setDuration(500);
        valueAnimator.start();
        // SparseArray.append falls back to a put when the key is not above every key present, so
        // tapping again at a position replaces its entry.
        valueAnimators.append(position, valueAnimator);
    }

    /**
     * Holds a row's views, looked up once per inflated row and reused on each bind.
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
