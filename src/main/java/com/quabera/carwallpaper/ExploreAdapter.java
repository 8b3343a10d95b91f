/*
 * Feeds a RecyclerView with wallpaper thumbnails mixed with ad rows and a loading footer, and lets
 * the user like images and open a detail screen. Each item's getViewType chooses the row kind, and
 * a null item stands for the footer. A scroll listener added in the constructor asks the
 * OnLoadMoreListener for more items near the end, then waits until setLoaded is called. Binding an
 * image row loads its thumbnail with Glide and extracts a palette whose colours travel as a row
 * tag to ImageDetailActivity on tap. A like tap posts to the server through App.post, loops a
 * progress animation on the button and saves the JSON wish list through PrefUtils only when the
 * server accepts.
 */
package com.quabera.carwallpaper;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.annotation.Nullable;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.github.florent37.glidepalette.BitmapPalette;
import com.github.florent37.glidepalette.GlidePalette;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.quabera.carwallpaper.model.Image_list;
import com.quabera.carwallpaper.model.ResponseLike;
import com.quabera.carwallpaper.util.PrefUtils;
import com.quabera.carwallpaper.util.Utility;
import com.quabera.carwallpaper.widget.OverlayLinearLayout;

import cz.msebera.android.httpclient.Header;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ExploreAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Chosen as 3 so it stays apart from the item types 1 (image) and 2 (ad) that getViewType
     * returns.
     */
    public static final int TYPE_FOOTER = 3;
    /**
     * Gson needs this captured generic type to turn the saved JSON array back into a List of
     * Image_list.
     */
    Type type = new TypeToken<List<Image_list>>() {
    }.getType();
    /**
     * May stay null; the scroll listener then only sets loading and never asks for more.
     */
    OnLoadMoreListener onLoadMoreListener;
    private ArrayList<Image_list> image_lists;
    /**
     * Shared by every row: each bind and each like tap reloads it from PrefUtils, and RequestLike
     * later changes whichever list was loaded last before writing it back.
     */
    private ArrayList<Image_list> wishItems;
    private Context context;
    /**
     * Keyed by adapter position, so a new tap on the same position can cancel the animator still
     * running there.
     */
    private SparseArray<ValueAnimator> valueAnimators = new SparseArray<>();
    private Gson gson = new Gson();
    /**
     * Overwritten on each row click just before being sent as extras; they carry no state between
     * clicks.
     */
    private int vibrantColor, darkVibrantColor, lightVibrantColor;

    /**
     * How many rows short of the end the last visible row may be before more are requested.
     */
    private int visibleThreshold = 2;
    private int lastVisibleItem, totalItemCount;

    /**
     * Stays true from the request for more until setLoaded, so further scrolling does not ask
     * again while a page is loading.
     */
    private boolean loading;

    public ExploreAdapter(Context context, ArrayList<Image_list> image_lists, RecyclerView recyclerViewExplore) {

        this.context = context;
        this.image_lists = image_lists;
        loading = false;

        // Paging is only wired up for a LinearLayoutManager; with any other manager the listener
        // is never added and onLoadMore never fires.
        if (recyclerViewExplore.getLayoutManager() instanceof LinearLayoutManager) {
            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerViewExplore.getLayoutManager();

            recyclerViewExplore.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    totalItemCount = linearLayoutManager.getItemCount();
                    lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();


                    // Worked example: with 20 items and row 18 the last visible, 20 <= 18 + 2
                    // holds and more are requested; at row 17 it is 20 <= 19, so nothing happens.
                    if (!loading && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                        // End has been reached

                        if (onLoadMoreListener != null) {
                            onLoadMoreListener.onLoadMore();
                        }
                        // Set even when no listener is registered, so after that no request is
                        // made until setLoaded is called.
                        loading = true;
                    }
                }
            });
        }

    }

    @Override
    public int getItemViewType(int position) {
        // A null entry is how the list marks the footer, so the caller must add or remove it in
        // the list itself.
        return image_lists.get(position) == null ? TYPE_FOOTER : image_lists.get(position).getViewType();
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    /**
     * Must be called once a requested page has been added, or the scroll listener will never ask
     * for another.
     */
    public void setLoaded() {
        loading = false;
    }

    @Override
    public int getItemCount() {
        return image_lists.size();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {

        // The footer row needs no data, only a spinning progress bar.
        if (viewHolder instanceof ExploreAdapter.ProgressViewHolder) {
            ((ExploreAdapter.ProgressViewHolder) viewHolder).progressBar.setIndeterminate(true);
        } else {
            // Type 2 ad rows need no binding because ViewHolderAdMob requests its ad when the
            // holder is built.
            switch (viewHolder.getItemViewType()) {
                case 1:
                    final Image_list image_list = image_lists.get(position);

                    ((ViewHolder) viewHolder).overlayLinearLayout.setEnabled(false);
                    ((ViewHolder) viewHolder).imageButtonLike.setEnabled(false);
                    ((ViewHolder) viewHolder).textViewLikes.setText(Utility.capitalize(image_list.getImg_name()));

                    // Tapping the row and the like button stay disabled until the palette arrives,
                    // because the row click reads the colour tag that this callback sets. The
                    // placeholder shows until then, also on a recycled row.
                    ((ViewHolder) viewHolder).imageViewPlaceholder.setVisibility(View.VISIBLE);
                    // Disk caching ALL keeps both the source and the transformed image, so
                    // rebinding a row can load again from disk.
                    Glide.with(context)
                            .load(image_list.getImg_thumb_path())
                            .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL))
                            .listener(GlidePalette.with(image_list.getImg_thumb_path()).use(BitmapPalette.Profile.VIBRANT).crossfade(true).intoCallBack(new BitmapPalette.CallBack() {
                                @Override
                                public void onPaletteLoaded(@Nullable Palette palette) {
                                    // With a null palette the tag is never set and the row and
                                    // like button stay disabled, with the placeholder still
                                    // showing.
                                    if (palette != null) {
                                        ((ViewHolder) viewHolder).overlayLinearLayout
                                                .setBackgroundColor(palette.getDarkVibrantColor(Color.GRAY));

                                        // The fallback colours are gray, dark gray and white for
                                        // any swatch the palette lacks; the background uses GRAY
                                        // as its dark vibrant fallback, while this object uses
                                        // DKGRAY.
                                        ExploreAdapter.CustomColorObject customColorObject = new ExploreAdapter.CustomColorObject();
                                        customColorObject.setVibrantColor(palette.getVibrantColor(Color.GRAY));
                                        customColorObject.setDarkVibrantColor(palette.getDarkVibrantColor(Color.DKGRAY));
                                        customColorObject.setLightVibrantColor(palette.getLightVibrantColor(Color.WHITE));

                                        ((ViewHolder) viewHolder).overlayLinearLayout.setTag(customColorObject);

                                        ((ViewHolder) viewHolder).overlayLinearLayout.setEnabled(true);
                                        ((ViewHolder) viewHolder).imageButtonLike.setEnabled(true);
                                        ((ViewHolder) viewHolder).imageViewPlaceholder.setVisibility(View.GONE);
                                    }
                                }
                            }))
                            .into(((ViewHolder) viewHolder).simpleDraweeThumb);

                    ((ViewHolder) viewHolder).overlayLinearLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // This reads the tag set in onPaletteLoaded; the row is only enabled
                            // after that tag exists.
                            ExploreAdapter.CustomColorObject customColorObject = (ExploreAdapter.CustomColorObject) view.getTag();
                            vibrantColor = customColorObject.getVibrantColor();
                            darkVibrantColor = customColorObject.getDarkVibrantColor();
                            lightVibrantColor = customColorObject.getLightVibrantColor();

                            context.startActivity(new Intent(context, ImageDetailActivity.class)
                                    .putExtra("image", image_list)
                                    .putExtra("vibrantColor", vibrantColor)
                                    .putExtra("darkVibrantColor", darkVibrantColor)
                                    .putExtra("lightVibrantColor", lightVibrantColor));
                        }
                    });

                    // An empty preference string means nothing has been liked yet, so an empty
                    // list takes the place of parsing.
                    if (PrefUtils.getWish(context).equals("")) {
                        wishItems = new ArrayList<>();
                    } else {
                        wishItems = gson.fromJson(PrefUtils.getWish(context), type);
                    }

                    // The heart shown depends on List.contains, so it matches through Image_list's
                    // equals against the saved entries.
                    if (wishItems.contains(image_list)) {
                        ((ViewHolder) viewHolder).imageButtonLike.setImageResource(R.mipmap.ic_action_heart_full);
                    } else {
                        ((ViewHolder) viewHolder).imageButtonLike.setImageResource(R.mipmap.ic_action_heart_empty);
                    }

                    ((ViewHolder) viewHolder).imageButtonLike.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Reloaded at tap time so the choice between like and unlike uses the
                            // saved list as it is now, not as it was at bind time.
                            if (PrefUtils.getWish(context).equals("")) {
                                wishItems = new ArrayList<>();
                            } else {
                                wishItems = gson.fromJson(PrefUtils.getWish(context), type);
                            }

                            // The copy, not the bound item, is what goes into or out of the wish
                            // list, so the saved entry has only these five fields filled in.
                            final Image_list imageCopy = new Image_list();
                            imageCopy.setImg_id(image_list.getImg_id());
                            imageCopy.setImg_full_path(image_list.getImg_full_path());
                            imageCopy.setImg_name(image_list.getImg_name());
                            imageCopy.setImg_thumb_path(image_list.getImg_thumb_path());
                            imageCopy.setLikes(image_list.getLikes());

                            // Type 2 removes a like already saved and type 1 adds a new one;
                            // RequestLike uses the same number to choose the heart it restores and
                            // the list change it makes.
                            if (wishItems.contains(imageCopy)) {
                                RequestLike((ViewHolder) viewHolder, image_list, 2, imageCopy);
                            } else {
                                RequestLike((ViewHolder) viewHolder, image_list, 1, imageCopy);
                            }

                            // The progress animation starts at once and keeps running; it stops
                            // when the heart icon is replaced, by RequestLike's answer or a
                            // rebind, or by a later animateDownload on the same position.
                            animateDownload((ViewHolder) viewHolder, position);
                        }
                    });
                    break;
            }
        }
    }

    /**
     * Posts a like or unlike for the image; the local wish list and icon change only when the
     * server returns status_code "1". Any other answer, or none, puts back the heart shown before.
     */
    public void RequestLike(final ViewHolder viewHolder, final Image_list image_list, final int likeType, final Image_list imageCopy) {
        // The server is told which image and whether to like (1) or unlike (2); the relative path
        // is joined to the base URL by App.post.
        RequestParams params = new RequestParams();
        params.put("img_id", image_list.getImg_id());
        params.put("type", likeType);
        App.post("/like_dislike", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                Log.d("TAG", "onSuccess: " + new String(response));
                // Setting any plain icon ends the running animation, because its update listener
                // cancels once the drawable is no longer a LayerDrawable. The icon first goes back
                // to its look before the tap: empty for a like, full for an unlike.
                viewHolder.imageButtonLike.setImageResource(likeType == 1 ? R.mipmap.ic_action_heart_empty : R.mipmap.ic_action_heart_full);
                try {
                    ResponseLike responseLike = gson.fromJson(new String(response), ResponseLike.class);
                    // Any other status leaves the heart from before the tap and the saved list
                    // unchanged.
                    if (responseLike.getStatus_code().equals("1")) {
                        if (likeType == 1) {
                            viewHolder.imageButtonLike.setImageResource(R.mipmap.ic_action_heart_full);
                            // The icon is tinted with the title's current text colour so the heart
                            // matches the row's text.
                            viewHolder.imageButtonLike.getDrawable().mutate().setColorFilter(viewHolder.textViewLikes.getCurrentTextColor(), PorterDuff.Mode.MULTIPLY);
                            wishItems.add(imageCopy);
                        } else {
                            viewHolder.imageButtonLike.setImageResource(R.mipmap.ic_action_heart_empty);
                            viewHolder.imageButtonLike.getDrawable().mutate().setColorFilter(viewHolder.textViewLikes.getCurrentTextColor(), PorterDuff.Mode.MULTIPLY);
                            wishItems.remove(imageCopy);
                        }
                        // The whole list is written back as JSON, replacing the saved string, so
                        // the next bind or tap reads the change.
                        PrefUtils.setWish(context, gson.toJson(wishItems));
                    }
                } catch (Exception e) {
                    // A body that is not valid JSON, or one without status_code, ends up here, and
                    // the heart restored above stays.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable throwable) {
                Log.d("TAG", "onFailure: " + throwable);
                // On a network or HTTP failure only the earlier icon is restored, which also stops
                // the animation; the list is left as it was.
                viewHolder.imageButtonLike.setImageResource(likeType == 1 ? R.mipmap.ic_action_heart_empty : R.mipmap.ic_action_heart_full);
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        RecyclerView.ViewHolder viewHolder = null;

        // The footer type is checked first because it comes from a null item and not from
        // getViewType.
        if (i == TYPE_FOOTER) {
            View v = LayoutInflater.from(context).inflate(R.layout.footer_loading, viewGroup, false);
            viewHolder = new ExploreAdapter.ProgressViewHolder(v);
        } else {
            switch (i) {
                case 1:
                    View v = LayoutInflater.from(context).inflate(R.layout.item_explore, viewGroup, false);
                    viewHolder = new ExploreAdapter.ViewHolder(v);
                    break;
                case 2:
                    v = LayoutInflater.from(context).inflate(R.layout.list_item_admob, viewGroup, false);
                    // The context is passed in because the ad view is created in code, not
                    // inflated from the layout.
                    viewHolder = new ExploreAdapter.ViewHolderAdMob(v, context);
                    break;
            }

        }
        return viewHolder;
    }

    private void animateDownload(final ViewHolder viewHolder, int position) {
        // This icon is taken to be a layer list whose last layer is a ClipDrawable; the update
        // listener looks for those shapes.
        viewHolder.imageButtonLike.setImageResource(R.drawable.ic_heart_download_animation);
        // Cancelling the earlier animator for this position keeps two loops from driving the same
        // button.
        if (valueAnimators.get(position) != null) {
            valueAnimators.get(position).cancel();
        }

        // 0 to 10000 is the full level range of a ClipDrawable, from fully clipped to fully shown.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(0, 10000);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (viewHolder.imageButtonLike.getDrawable() instanceof LayerDrawable) {
                    LayerDrawable layerDrawable = (LayerDrawable) viewHolder.imageButtonLike.getDrawable();

                    Drawable drawable = layerDrawable.getDrawable(0);
                    drawable.mutate().setColorFilter(viewHolder.textViewLikes.getCurrentTextColor(), PorterDuff.Mode.MULTIPLY);

                    if (layerDrawable.getDrawable(layerDrawable.getNumberOfLayers() - 1) instanceof ClipDrawable) {
                        ClipDrawable clipDrawable = (ClipDrawable) layerDrawable.getDrawable(layerDrawable.getNumberOfLayers() - 1);
                        clipDrawable.mutate().setColorFilter(viewHolder.textViewLikes.getCurrentTextColor(), PorterDuff.Mode.MULTIPLY);
                        // The level moves from 0 to 10000 on each 500 ms pass, so the clip grows
                        // from empty to full and then starts again.
                        clipDrawable.mutate().setLevel((Integer) animation.getAnimatedValue());

                        // Worked example: at level 2500 alpha is 0.75 and the layer stays opaque;
                        // at 7500 alpha is 0.25, doubled to 0.5, giving 128; at 10000 it reaches
                        // 0. So the fill fades out over the second half of each pass.
                        final float alpha = (10000 - (int) animation.getAnimatedValue()) / 10000f;
                        if (alpha > 0.5f) {
                            clipDrawable.mutate().setAlpha(255);
                        } else {
                            final float mAlpha = alpha * 2f;
                            // At exactly level 5000 the doubled value is 1, which maps to 255
                            // rather than 256, the top of the alpha range.
                            clipDrawable.mutate().setAlpha(mAlpha == 1f ? 255 : (int) (256f * mAlpha));
                        }
                    }
                } else {
                    // The heart has been put in its place, so the loop is over.
                    animation.cancel();
                }
            }
        });

        // The loop never ends by itself; only the cancel in the update listener or another
        // animateDownload at this position stops it.
        valueAnimator.setRepeatCount(ValueAnimator.INFINITE);
        valueAnimator.setDuration(500);
        valueAnimator.start();

        // append is used as a put here: it replaces any entry already stored for the position.
        valueAnimators.append(position, valueAnimator);
    }

    /**
     * Carries the three palette colours from the Glide callback to the row click through the
     * view's tag.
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
     * Holds the views of an image row, looked up once when the row is inflated.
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

    public static class ProgressViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public ProgressViewHolder(View v) {
            super(v);
            progressBar = v.findViewById(R.id.progressBar);
        }
    }

    /**
     * Each ad holder builds its own ad view in code, adds it to the frame from the layout and
     * starts loading at once, so an ad row is requested when it is created, not when it is bound.
     */
    public static class ViewHolderAdMob extends RecyclerView.ViewHolder {
        public NativeExpressAdView mAdView;
        public FrameLayout frameLayout;

        public ViewHolderAdMob(View itemView, Context context) {
            super(itemView);
            // Each holder picks one of the listed ad unit ids at random.
            Random random = new Random();

            String[] strings = {"YOUR_AD_UNIT_ID_1",
                    "YOUR_AD_UNIT_ID_2",
                    "YOUR_AD_UNIT_ID_3",
                    "YOUR_AD_UNIT_ID_4"};

            mAdView = new NativeExpressAdView(context);
            // The ad spans the full width and is 250 dp tall.
            AdSize adSize = new AdSize(AdSize.FULL_WIDTH, 250);
            mAdView.setAdSize(adSize);
            Log.d("TAG", "ViewHolderAdMob: " + strings[random.nextInt(strings.length)]);
            mAdView.setAdUnitId(strings[random.nextInt(strings.length)]);

            frameLayout = itemView.findViewById(R.id.adViewFrame);
            frameLayout.addView(mAdView);

            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            mAdView.loadAd(adRequest);
        }
    }

    /**
     * Implemented by the owner of the list, which adds the next page and then calls setLoaded.
     */
    public interface OnLoadMoreListener {
        void onLoadMore();
    }
}
