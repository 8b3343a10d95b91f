/*
 * Shows the favourites saved as a JSON list in preferences as grid rows. Each thumbnail is loaded
 * with Glide, and its palette colors the row's overlay. The same colors and a PNG of the thumbnail
 * go to ImageDetailActivity when the overlay is tapped. Tapping the heart plays a looping fill
 * animation for a second, then reads the saved list again, removes that image, writes the list
 * back and rebinds every row. The activity's linearLayoutFavourites is made visible whenever the
 * list turns out empty, both at construction and after a removal.
 */
package com.quabera.wallpaper;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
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
import com.quabera.wallpaper.model.Image_list;
import com.quabera.wallpaper.util.PrefUtils;
import com.quabera.wallpaper.util.Utility;
import com.quabera.wallpaper.widget.OverlayLinearLayout;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class FavAdapter extends RecyclerView.Adapter<FavAdapter.ViewHolder> {

    /**
     * The owning activity, used as the Context for preferences, Glide and intents, and as the
     * holder of the linearLayoutFavourites view.
     */
    private FavouritesActivity context;

    /**
     * Rows shown by the adapter, decoded from the saved JSON. After each heart tap the list is
     * replaced by a fresh decode rather than edited in place.
     */
    private ArrayList<Image_list> wishItems;

    /**
     * Gson needs this TypeToken to know the element type when it decodes the saved JSON array; a
     * raw List class would not give Image_list elements.
     */
    Type type = new TypeToken<List<Image_list>>(){}.getType();

    /**
     * Running heart animations keyed by the bind-time row position, so the delayed removal and a
     * repeated tap can cancel the one started for that row.
     */
    private SparseArray<ValueAnimator> valueAnimators = new SparseArray<>();

    private Gson gson = new Gson();

    /**
     * Filled from the tapped row's tag just before the detail screen starts; these are shared by
     * all rows and hold the colors of the last tap.
     */
    private int vibrantColor, darkVibrantColor, lightVibrantColor;

    public FavAdapter(FavouritesActivity context) {
        this.context = context;
        addAll(context.linearLayoutFavourites);
    }

    /**
     * An empty preference string means nothing was ever saved, so decoding is skipped and an empty
     * list is used.
     */
    public void addAll(LinearLayout linearLayoutFavourites){
        if (PrefUtils.getWish(context).equals("")){
            wishItems = new ArrayList<>();
            linearLayoutFavourites.setVisibility(View.VISIBLE);
        }else {
            wishItems = gson.fromJson(PrefUtils.getWish(context), type);
            if (wishItems.size() < 1)
                linearLayoutFavourites.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return wishItems.size();
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final int position) {

        final Image_list image_list = wishItems.get(position);
        // The overlay stays disabled until the palette callback has stored its CustomColorObject
        // as the tag, so the click handler's cast never meets a missing tag. A recycled row is
        // disabled again here because its old tag belongs to another image.
        viewHolder.overlayLinearLayout.setEnabled(false);
        viewHolder.textViewLikes.setText(Utility.capitalize(image_list.getImg_name()));

        // The placeholder shows until the palette arrives, also on a recycled row.
        viewHolder.imageViewPlaceholder.setVisibility(View.VISIBLE);

        // Glide fetches the thumbnail and GlidePalette builds a palette from the loaded bitmap
        // with the vibrant profile, then calls back. With a null palette the row keeps its
        // placeholder and stays unclickable.
        Glide.with(context)
                .load(image_list.getImg_thumb_path())
                .listener(GlidePalette.with(image_list.getImg_thumb_path())
                        .use(BitmapPalette.Profile.VIBRANT)
                        .crossfade(true)
                        .intoCallBack(new BitmapPalette.CallBack() {
                            @Override
                            public void onPaletteLoaded(@Nullable Palette palette) {
                                //only use the palette if one was generated
                                if (palette != null) {
                                    //set overlay layout color
                                    viewHolder.overlayLinearLayout.setBackgroundColor(palette.getDarkVibrantColor(Color.GRAY));

                                    //pass colors to click listener for OverlayLinearLayout

                                    CustomColorObject customColorObject = new CustomColorObject();
                                    // Each swatch getter returns the given fallback when the
                                    // palette lacks that swatch; for example, an image with no
                                    // vibrant swatch passes Color.GRAY.
                                    customColorObject.setVibrantColor(palette.getVibrantColor(Color.GRAY));
                                    customColorObject.setDarkVibrantColor(palette.getDarkVibrantColor(Color.DKGRAY));
                                    customColorObject.setLightVibrantColor(palette.getLightVibrantColor(Color.WHITE));
                                    viewHolder.overlayLinearLayout.setTag(customColorObject);

                                    //enable the click listener
                                    viewHolder.overlayLinearLayout.setEnabled(true);

                                    // hide the placeholder once the image and its palette are loaded
                                    viewHolder.imageViewPlaceholder.setVisibility(View.GONE);
                                }
                            }
                        }))
                .into(viewHolder.simpleDraweeThumb);

        viewHolder.overlayLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //get the colors we saved as a tag
                CustomColorObject customColorObject = (CustomColorObject) v.getTag();
                vibrantColor = customColorObject.getVibrantColor();
                darkVibrantColor = customColorObject.getDarkVibrantColor();
                lightVibrantColor = customColorObject.getLightVibrantColor();

                //build drawing cache to get thumbnail bitmap
                viewHolder.simpleDraweeThumb.buildDrawingCache();
                // The drawing cache holds the thumbnail as the view currently draws it, so the
                // bitmap has the view's size, not the size of the source image.
                Bitmap image = viewHolder.simpleDraweeThumb.getDrawingCache();
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                //png supports transparency and 100 determines the quality
                image.compress(Bitmap.CompressFormat.PNG, 100, stream);
                byte[] thumbBytes = stream.toByteArray();

                //start the detail activity with the image, its colors and the thumbnail as extras
                context.startActivity(new Intent(context, ImageDetailActivity.class)
                        .putExtra("image", image_list)
                        .putExtra("vibrantColor", vibrantColor)
                        .putExtra("darkVibrantColor", darkVibrantColor)
                        .putExtra("lightVibrantColor", lightVibrantColor)
                        .putExtra("thumb", thumbBytes));
            }
        });

        // contains compares with Image_list.equals, so the icon shows whether an equal entry is in
        // the list.
        if(wishItems.contains(image_list)){
            viewHolder.imageButtonLike.setImageResource(R.mipmap.ic_action_heart_full);
        }else {
            viewHolder.imageButtonLike.setImageResource(R.mipmap.ic_action_heart_empty);
        }
        viewHolder.imageButtonLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The looping animation runs while the one-second delay below passes; then it is
                // cancelled, and notifyDataSetChanged rebinds the row, which resets the heart icon.
                animateDownload(viewHolder, position);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The key is the same bind-time position that animateDownload used, so
                        // this stops the animation this tap started.
                        valueAnimators.get(position).cancel();
                        // The saved list is read again rather than reusing wishItems, so the
                        // removal applies to what is stored now; an empty string again means no
                        // favourites.
                        if (PrefUtils.getWish(context).equals("")) {
                            wishItems = new ArrayList<>();
                        }else {
                            wishItems = gson.fromJson(PrefUtils.getWish(context), type);
                        }
                        // remove drops the first equal entry. The shortened list is written back
                        // only when something was removed.
                        if (wishItems.contains(image_list)){
                            wishItems.remove(image_list);
                            if (wishItems.size() < 1)
                                context.linearLayoutFavourites.setVisibility(View.VISIBLE);
                            PrefUtils.setWish(context, gson.toJson(wishItems));
                        }
                        // Rebinding every row, rather than reporting one removal, also redraws the
                        // rows whose positions moved up after the removed entry.
                        notifyDataSetChanged();
                    }
                }, 1000);
            }
        });
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Rows reuse the item_explore layout. attachToRoot is false because RecyclerView adds the
        // view itself.
        View view = LayoutInflater.from(context).inflate(R.layout.item_explore, viewGroup, false);
        return new ViewHolder(view);
    }

    /**
     * Looks up the row's views once when the row is created, so binding does not repeat
     * findViewById.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder{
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
    /**
     * Carries one row's three palette colors from the palette callback to the click handler
     * through the overlay's view tag.
     */
    public class CustomColorObject{
        public int vibrantColor, darkVibrantColor, lightVibrantColor;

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
     * Swaps the heart for the animated layer drawable and starts a looping ValueAnimator whose
     * value drives the last layer's clip level. An animator already running for this position is
     * cancelled first, so two never update the same row.
     */
    private void animateDownload(final ViewHolder viewHolder, final int position) {
        viewHolder.imageButtonLike.setImageResource(R.drawable.ic_heart_download_animation);

        if (valueAnimators.get(position) != null) {
            valueAnimators.get(position).cancel();
        }

        // 10000 is the full range of a Drawable level, so a ClipDrawable shows nothing at 0 and
        // its whole content at 10000.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(0, 10000);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {

                Drawable drawable = viewHolder.imageButtonLike.getDrawable();
                // Each frame reads the button's current drawable, and anything other than a
                // LayerDrawable is left untouched.
                if (drawable instanceof LayerDrawable) {
                    LayerDrawable layerDrawable = (LayerDrawable) viewHolder.imageButtonLike.getDrawable();

                    // mutate gives this button its own drawable state, so the multiply tint with
                    // the title's text color does not alter other users of the same resource.
                    Drawable backgroundDrawable = layerDrawable.getDrawable(0).mutate();
                    backgroundDrawable.setColorFilter(viewHolder.textViewLikes.getCurrentTextColor(), PorterDuff.Mode.MULTIPLY);

                    if (layerDrawable.getDrawable(layerDrawable.getNumberOfLayers() - 1) instanceof ClipDrawable) {
                        ClipDrawable clipDrawable = (ClipDrawable) layerDrawable.getDrawable(layerDrawable.getNumberOfLayers() - 1);
                        clipDrawable.mutate().setColorFilter(viewHolder.textViewLikes.getCurrentTextColor(), PorterDuff.Mode.MULTIPLY);
                        clipDrawable.mutate().setLevel((Integer) animation.getAnimatedValue());

                        // The fill fades out over the second half of each cycle. For example,
                        // value 2500 gives ratio 0.75 and alpha 255; value 7500 gives ratio 0.25,
                        // opacityRatio 0.5 and alpha 128; value 10000 gives alpha 0.
                        float opacity = 10000 - (int) animation.getAnimatedValue();
                        float ratio = opacity / 10000;

                        if (ratio > 0.5f) {
                            clipDrawable.mutate().setAlpha(255);
                        } else {
                            float opacityRatio = ratio * 2f;
                            // At value 5000 the ratio is exactly 0.5, so opacityRatio is 1.
                            // Multiplying 256 by 1 would give 256, one past the largest alpha, so
                            // 255 is used.
                            if (opacityRatio == 1) {
                                clipDrawable.mutate().setAlpha(255);
                            } else {
                                clipDrawable.mutate().setAlpha((int) (256 * opacityRatio));
                            }
                        }
                    }
                }

            }
        });
        // The animation repeats until it is cancelled, at the removal or by the next tap, with
        // each cycle taking 500 ms.
        valueAnimator.setRepeatCount(ValueAnimator.INFINITE);
        valueAnimator.setDuration(500);
        valueAnimator.start();

        // Stored after start so that a later tap or the delayed removal can find it by position
        // and cancel it.
        valueAnimators.append(position, valueAnimator);
    }

}
