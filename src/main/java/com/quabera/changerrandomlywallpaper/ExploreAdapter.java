/*
 * Feeds a RecyclerView of wallpaper thumbnails, ad rows and a loading footer, all drawn from one
 * shared list in which null entries mark the footer. A scroll listener attached in the constructor
 * asks an OnLoadMoreListener for more rows near the end and then stays quiet until setLoaded is
 * called. Binding an entry loads the thumbnail with Glide and extracts palette colors, which are
 * handed to ImageDetailActivity on tap. It also shows a heart based on the JSON wish list kept in
 * PrefUtils. Tapping the heart starts a looping animation and posts a like or unlike request; the
 * answer sets the final heart and rewrites the stored list.
 */
package com.quabera.changerrandomlywallpaper;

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
import com.quabera.changerrandomlywallpaper.model.Image_list;
import com.quabera.changerrandomlywallpaper.model.ResponseLike;
import com.quabera.changerrandomlywallpaper.util.PrefUtils;
import com.quabera.changerrandomlywallpaper.util.Utility;
import com.quabera.changerrandomlywallpaper.widget.OverlayLinearLayout;

import cz.msebera.android.httpclient.Header;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Rows come in three kinds from getItemViewType: TYPE_ENTRY and TYPE_AD as reported by each
 * Image_list, and TYPE_FOOTER for a null slot; onCreateViewHolder builds nothing for any other
 * value.
 */
public class ExploreAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private ArrayList<Image_list> image_lists;
    /**
     * Wish list decoded from preferences and reassigned on every entry bind and every heart tap,
     * so a response handler adds to or removes from whichever list was decoded last, then writes
     * that list back.
     */
    private ArrayList<Image_list> wishItems;
    private Gson gson;
    /**
     * Gson type token used to decode the stored wish list JSON into a list of Image_list.
     */
    Type type = new TypeToken<List<Image_list>>() {
    }.getType();
    private static final int TYPE_ENTRY = 1;
    private static final int TYPE_AD = 2;
    public static final int TYPE_FOOTER = 3;
    /**
     * Both are refreshed by the scroll listener on each scroll event.
     */
    private int totalItemCount, lastVisibleItem;
    /**
     * Rows left before the end that trigger a load: with 20 items, a last visible position of 18
     * gives 20 <= 20 and fires, while 17 gives 20 <= 19 and does not.
     */
    private int visibleThreshold = 2;
    /**
     * True from the moment a load is triggered until setLoaded is called; while true, further
     * scrolling triggers nothing.
     */
    private boolean loading;
    OnLoadMoreListener onLoadMoreListener;
    /**
     * These three are copied from the tapped row's tag right before the detail screen starts and
     * are read nowhere else.
     */
    private int vibrantColor;
    private int darkVibrantColor;
    private int lightVibrantColor;
    /**
     * Heart animators keyed by adapter position, so a second tap on the same position can cancel
     * the earlier loop.
     */
    private SparseArray<ValueAnimator> valueAnimators = new SparseArray<>();

    public ExploreAdapter(Context context, ArrayList<Image_list> image_lists, RecyclerView recyclerViewExplore) {
        this.context = context;
        this.image_lists = image_lists;
        gson = new Gson();
        loading = false;

        // The load-more trigger is only attached for a LinearLayoutManager or a subclass of it;
        // with any other layout manager the adapter never asks for more rows.
        if (recyclerViewExplore.getLayoutManager() instanceof LinearLayoutManager) {
            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerViewExplore.getLayoutManager();
            recyclerViewExplore.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    totalItemCount = linearLayoutManager.getItemCount();
                    lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                    if (!loading && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                        // End has been reached
                        if (onLoadMoreListener != null) {
                            onLoadMoreListener.onLoadMore();
                        }
                        // Because this runs after the callback, setLoaded only rearms the trigger
                        // when it is called after onLoadMore has returned, for example when the
                        // requested page arrives.
                        loading = true;
                    }
                }
            });
        }
    }

    @Override
    public int getItemViewType(int position) {
        // A null slot maps to the footer; any other item supplies its own type, which must be one
        // of the three constants for onCreateViewHolder to build a holder.
        return image_lists.get(position) == null ? TYPE_FOOTER : image_lists.get(position).getViewType();
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    /**
     * The owner must call this once a requested page has been handled; otherwise the scroll
     * trigger stays off for good.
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

        // Footer rows only need their spinner in indeterminate mode; ad rows pass through the
        // switch untouched because their ad is loaded when the holder is created.
        if (viewHolder instanceof ProgressViewHolder) {
            ((ProgressViewHolder) viewHolder).progressBar.setIndeterminate(true);
        } else
            switch (viewHolder.getItemViewType()) {
                case TYPE_ENTRY:
                    final Image_list image_list = image_lists.get(position);
                    final ViewHolder entryViewHolder = (ViewHolder) viewHolder;
                    // Both controls stay disabled until a non-null palette arrives, so a tap never
                    // reads a row that has no CustomColorObject tag yet, or one left over from a
                    // recycled row's earlier image.
                    entryViewHolder.overlayLinearLayout.setEnabled(false);
                    entryViewHolder.imageButtonLike.setEnabled(false);
                    // The label shows the capitalized image name.
                    entryViewHolder.textViewLikes.setText(Utility.capitalize(image_list.getImg_name()));
                    // The placeholder shows until the palette arrives, also on a recycled row.
                    entryViewHolder.imageViewPlaceholder.setVisibility(View.VISIBLE);
                    // Fetch Image from URL
                    Glide.with(context)
                            .load(image_list.getImg_thumb_path())
                            .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL))
                            .listener(GlidePalette.with(image_list.getImg_thumb_path())
                                    .use(BitmapPalette.Profile.VIBRANT)
                                    .crossfade(true)
                                    .intoCallBack(new BitmapPalette.CallBack() {
                                        @Override
                                        public void onPaletteLoaded(@Nullable Palette palette) {
                                            // A null palette leaves the row disabled and the
                                            // placeholder visible.
                                            if (palette != null) {
                                                // The overlay falls back to gray while the stored
                                                // dark vibrant color falls back to dark gray, so
                                                // with no dark vibrant swatch the two differ.
                                                entryViewHolder.overlayLinearLayout.setBackgroundColor(
                                                        palette.getDarkVibrantColor(Color.GRAY));
                                                // Stashed on the overlay as its tag so the click
                                                // handler below can pass the three colors on without
                                                // per-row state in the adapter.
                                                ExploreAdapter.CustomColorObject customColorObject = new ExploreAdapter.CustomColorObject();
                                                customColorObject.setVibrantColor(palette.getVibrantColor(Color.GRAY));
                                                customColorObject.setDarkVibrantColor(palette.getDarkVibrantColor(Color.DKGRAY));
                                                customColorObject.setLightVibrantColor(palette.getLightVibrantColor(Color.WHITE));
                                                entryViewHolder.overlayLinearLayout.setTag(customColorObject);
                                                entryViewHolder.overlayLinearLayout.setEnabled(true);
                                                entryViewHolder.imageButtonLike.setEnabled(true);
                                                entryViewHolder.imageViewPlaceholder.setVisibility(View.GONE);
                                            }
                                        }
                                    }))
                            .into(entryViewHolder.simpleDraweeThumb);

                    entryViewHolder.overlayLinearLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The cast relies on the tag set in onPaletteLoaded; the overlay only
                            // becomes clickable after that.
                            ExploreAdapter.CustomColorObject customColorObject = (ExploreAdapter.CustomColorObject) v.getTag();
                            vibrantColor = customColorObject.getVibrantColor();
                            darkVibrantColor = customColorObject.getDarkVibrantColor();
                            lightVibrantColor = customColorObject.getLightVibrantColor();

                            // The detail screen receives the Image_list itself plus the three
                            // colors as int extras under these keys.
                            context.startActivity(new Intent(context, ImageDetailActivity.class)
                                    .putExtra("image", image_list)
                                    .putExtra("vibrantColor", vibrantColor)
                                    .putExtra("darkVibrantColor", darkVibrantColor)
                                    .putExtra("lightVibrantColor", lightVibrantColor));
                        }
                    });

                    // The wish list is stored as one JSON string; an empty value means no saved
                    // list, and anything else is parsed with the list type token.
                    if (PrefUtils.getWish(context).equals("")) {
                        wishItems = new ArrayList<>();
                    } else {
                        wishItems = gson.fromJson(PrefUtils.getWish(context), type);
                    }

                    // contains relies on Image_list equality, so the heart's starting state
                    // depends on how that type compares items.
                    if (wishItems.contains(image_list)) {
                        entryViewHolder.imageButtonLike.setImageResource(R.mipmap.ic_action_heart_full);
                    } else {
                        entryViewHolder.imageButtonLike.setImageResource(R.mipmap.ic_action_heart_empty);
                    }

                    entryViewHolder.imageButtonLike.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Reread at tap time so that changes made from another row since
                            // binding are seen.
                            if (PrefUtils.getWish(context).equals("")) {
                                wishItems = new ArrayList<>();
                            } else {
                                wishItems = gson.fromJson(PrefUtils.getWish(context), type);
                            }

                            // The copy carries only id, full path, name, thumb path and likes, and
                            // it is this copy that is tested, added and removed, so stored entries
                            // hold just these fields.
                            Image_list imageCopy = new Image_list();
                            imageCopy.setImg_id(image_list.getImg_id());
                            imageCopy.setImg_full_path(image_list.getImg_full_path());
                            imageCopy.setImg_name(image_list.getImg_name());
                            imageCopy.setImg_thumb_path(image_list.getImg_thumb_path());
                            imageCopy.setLikes(image_list.getLikes());

                            // Type 2 unlikes an image already on the list; type 1 likes one that
                            // is not yet on it.
                            if (wishItems.contains(imageCopy)) {
                                RequestLike((ViewHolder) viewHolder, image_list, 2, imageCopy);
                            } else {
                                RequestLike((ViewHolder) viewHolder, image_list, 1, imageCopy);
                            }

                            // The heart animation starts right away, independent of the request.
                            // RequestLike replaces the image once the response comes: the new
                            // heart after status code "1", otherwise the heart from before.
                            animateDownload((ViewHolder) viewHolder, position);
                        }
                    });

                    break;
            }
    }

    /**
     * Posts img_id and the like type to /like_dislike through App.post, where 1 means like and 2
     * means unlike.
     */
    public void RequestLike(final ViewHolder viewHolder, final Image_list image_list, final int likeType, final Image_list imageCopy) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("img_id", image_list.getImg_id());
        requestParams.put("type", likeType);

        App.post("/like_dislike", requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Log.d("TAG", "onSuccess: " + new String(responseBody));
                // Resets the heart to its state before the tap: an attempted like shows empty and
                // an attempted unlike shows full. This also replaces the animation drawable, which
                // stops the loop in animateDownload.
                viewHolder.imageButtonLike.setImageResource(likeType == 1 ? R.mipmap.ic_action_heart_empty : R.mipmap.ic_action_heart_full);

                try {
                    // The body is decoded as text into ResponseLike; a null status code or
                    // malformed JSON lands in the catch, and the reset heart is kept.
                    ResponseLike responseLike = gson.fromJson(new String(responseBody), ResponseLike.class);
                    // Local state changes only when the server reports "1". Any other status, a
                    // parse error or a network failure leaves the stored list untouched and puts
                    // back the heart from before the tap.
                    if (responseLike.getStatus_code().equals("1")) {
                        if (likeType == 1) {
                            viewHolder.imageButtonLike.setImageResource(R.mipmap.ic_action_heart_full);
                            // mutate keeps the tint on this drawable instance, so other uses of
                            // the same resource keep their own color.
                            viewHolder.imageButtonLike.getDrawable().mutate()
                                    .setColorFilter(viewHolder.textViewLikes.getCurrentTextColor(), PorterDuff.Mode.MULTIPLY);
                            // The add goes to the wishItems field as it stands when the answer
                            // arrives, and the whole list is then written back as JSON below.
                            wishItems.add(imageCopy);
                        } else {
                            viewHolder.imageButtonLike.setImageResource(R.mipmap.ic_action_heart_empty);
                            viewHolder.imageButtonLike.getDrawable().mutate()
                                    .setColorFilter(viewHolder.textViewLikes.getCurrentTextColor(), PorterDuff.Mode.MULTIPLY);
                            wishItems.remove(imageCopy);
                        }

                        PrefUtils.setWish(context, gson.toJson(wishItems));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Log.d("TAG", "onFailure: " + error);
                viewHolder.imageButtonLike.setImageResource(likeType == 1 ? R.mipmap.ic_action_heart_empty : R.mipmap.ic_action_heart_full);
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;

        // Any unknown view type falls through and leaves the holder null.
        switch (viewType) {
            case TYPE_ENTRY:
                // Each row kind has its own layout; inflating with attachToRoot false lets the
                // RecyclerView attach the view itself.
                View v = LayoutInflater.from(context).inflate(R.layout.item_explore, viewGroup, false);
                viewHolder = new ViewHolder(v);
                break;
            case TYPE_AD:
                View adView = LayoutInflater.from(context).inflate(R.layout.list_item_admob, viewGroup, false);
                viewHolder = new ViewHolderAdMob(adView, context);
                break;
            case TYPE_FOOTER:
                View progressView = LayoutInflater.from(context).inflate(R.layout.footer_loading, viewGroup, false);
                viewHolder = new ProgressViewHolder(progressView);
                break;
        }

        return viewHolder;
    }

    private void animateDownload(final ViewHolder viewHolder, final int position) {
        // The layered download drawable must be in place before the listener runs, since any other
        // drawable cancels the animator on its first frame.
        viewHolder.imageButtonLike.setImageResource(R.drawable.ic_heart_download_animation);

        // Cancels a still-running loop for this position so that two animators never drive the
        // same row.
        if (valueAnimators.get(position) != null) {
            valueAnimators.get(position).cancel();
        }

        // ClipDrawable levels run from 0 to 10000, so the animator sweeps the full clip range once
        // every 500 ms. ValueAnimator.INFINITE makes it loop until cancelled.
        ValueAnimator va = ValueAnimator.ofInt(0, 10000);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The drawable is checked on every frame, because setImageResource in RequestLike
                // or a rebind can swap the layered animation drawable for a plain heart while the
                // animator is still running; that ends the animation.
                if (viewHolder.imageButtonLike.getDrawable() instanceof LayerDrawable) {
                    LayerDrawable ld = (LayerDrawable) viewHolder.imageButtonLike.getDrawable();
                    Drawable d = ld.getDrawable(0);
                    // The first layer, the base heart, is tinted to the label's text color on
                    // every frame.
                    d.mutate().setColorFilter(viewHolder.textViewLikes.getCurrentTextColor(), PorterDuff.Mode.MULTIPLY);
                    // Only a ClipDrawable top layer is animated; with any other top layer, the
                    // base tint is the only change.
                    if (ld.getDrawable(ld.getNumberOfLayers() - 1) instanceof ClipDrawable) {
                        ClipDrawable dr = (ClipDrawable) ld.getDrawable(ld.getNumberOfLayers() - 1);
                        dr.mutate().setColorFilter(viewHolder.textViewLikes.getCurrentTextColor(), PorterDuff.Mode.MULTIPLY);
                        dr.mutate().setLevel((Integer) animation.getAnimatedValue());
                        // The clip fills as the value rises while its alpha fades over the second
                        // half. At 2000 the fraction is 0.8 and alpha stays 255. At 5000 the
                        // fraction is 0.5, the percentage is 1 and alpha is 255. At 8000 the
                        // fraction is 0.2, giving 256 * 0.4 = 102.4, cast to 102. At 10000 alpha
                        // is 0.
                        float animatedValue = 10000 - (Integer) animation.getAnimatedValue();
                        float fraction = animatedValue / 10000f;
                        if (fraction > 0.5f) {
                            dr.mutate().setAlpha(255);
                        } else {
                            float alphaPercentage = fraction * 2f;
                            // The exact 1.0 case is pinned to 255 because 256 * 1 would exceed the
                            // 0 to 255 alpha range.
                            float alpha = alphaPercentage == 1 ? 255 : (256f * alphaPercentage);
                            dr.mutate().setAlpha((int) alpha);
                        }
                    }
                } else {
                    animation.cancel();
                }
            }
        });
        va.setRepeatCount(ValueAnimator.INFINITE);
        va.setDuration(500L);
        va.start();
        // The map entry is replaced, not removed, when the animation is cancelled. The loop runs
        // until the like request's answer replaces the drawable, or the same position is tapped
        // again.
        valueAnimators.append(position, va);
    }

    /**
     * Holds the views of an entry row, looked up by their IDs in item_explore.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView simpleDraweeThumb;
        /**
         * Shows the image name; its text color also tints every heart drawable.
         */
        TextView textViewLikes;
        ImageButton imageButtonLike;
        OverlayLinearLayout overlayLinearLayout;
        /**
         * Covers the thumbnail until a palette has been extracted.
         */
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
     * Builds and requests its own ad at construction, so each holder the RecyclerView creates
     * issues one ad request and rebinding never reloads it.
     */
    public static class ViewHolderAdMob extends RecyclerView.ViewHolder {
        public NativeExpressAdView mAdView;
        public FrameLayout frameLayout;

        public ViewHolderAdMob(View view, Context context) {
            super(view);
            Random rand = new Random();
            // One of these four unit IDs is picked at random for each holder.
            String[] adIds = {"YOUR_AD_UNIT_ID_1", "YOUR_AD_UNIT_ID_2",
                    "YOUR_AD_UNIT_ID_3", "YOUR_AD_UNIT_ID_4"};
            mAdView = new NativeExpressAdView(context);
            // Full width and 250 dp high.
            final AdSize mAdSize = new AdSize(AdSize.FULL_WIDTH, 250);
            mAdView.setAdSize(mAdSize);
            Log.d("TAG", "ViewHolderAdMob: " + adIds[rand.nextInt(adIds.length)]);
            mAdView.setAdUnitId(adIds[rand.nextInt(adIds.length)]);
            frameLayout = view.findViewById(R.id.adViewFrame);
            // The ad view is added into the adViewFrame container from list_item_admob.
            frameLayout.addView(mAdView);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }
    }

    /**
     * Footer holder shown for null slots in the list.
     */
    public static class ProgressViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public ProgressViewHolder(View v) {
            super(v);
            progressBar = v.findViewById(R.id.progressBar);
        }
    }

    /**
     * Called from the scroll listener when the end is near; the implementer loads more rows and
     * later calls setLoaded.
     */
    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    /**
     * Carries the three palette colors from onPaletteLoaded to the overlay's click handler as a
     * view tag. As an inner class, each instance holds a reference to the adapter.
     */
    public class CustomColorObject {
        public int vibrantColor;
        public int darkVibrantColor;
        public int lightVibrantColor;

        @Override
        public String toString() {
            // Formats all three colors as raw ARGB ints.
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
