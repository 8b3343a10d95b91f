/*
 * Feeds a RecyclerView with wallpaper thumbnails, ad rows and a loading footer, all from one list
 * held by reference, and sends likes to a server. The constructor attaches a scroll listener that
 * asks the OnLoadMoreListener for more rows near the end of the list, and it asks nothing more
 * until setLoaded is called. Binding a photo row loads its thumbnail with Glide and pulls palette
 * colors from it. Those colors tint the row and go to ImageDetailActivity when the row is tapped.
 * The row's heart is set from the wish list, which is kept as JSON in preferences. A heart tap
 * sends a like or unlike request and starts a looping heart animation; a confirmed reply rewrites
 * the stored wish list.
 */
package com.quabera.sportwallpaper;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ClipDrawable;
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
import com.quabera.sportwallpaper.model.Image_list;
import com.quabera.sportwallpaper.model.ResponseLike;
import com.quabera.sportwallpaper.util.PrefUtils;
import com.quabera.sportwallpaper.util.Utility;
import com.quabera.sportwallpaper.widget.OverlayLinearLayout;

import cz.msebera.android.httpclient.Header;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ExploreAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * A null entry in image_lists is shown as this footer type; getItemViewType maps null to it.
     */
    public static final int TYPE_FOOTER = 3;
    /**
     * The anonymous subclass keeps the generic argument, so Gson can rebuild a List<Image_list>
     * from the stored wish JSON.
     */
    Type type = new TypeToken<List<Image_list>>() {
    }.getType();
    OnLoadMoreListener onLoadMoreListener;
    private Context context;
    private ArrayList<Image_list> image_lists;
    /**
     * True from the moment a load-more is asked for until setLoaded is called; while it is true
     * the scroll listener asks for nothing.
     */
    private boolean loading;
    /**
     * Holds one running heart animator per adapter position, so a second tap on the same row
     * cancels the first loop.
     */
    private SparseArray<ValueAnimator> valueAnimators = new SparseArray<>();
    private int lastVisibleItem, totalItemCount;
    /**
     * Number of rows past the last visible one at which more rows are asked for.
     */
    private int visibleThreshold = 2;
    /**
     * These three fields are filled from the tapped row's tag just before the detail screen
     * starts; they only carry values into the Intent.
     */
    private int vibrantColor;
    private int darkVibrantColor;
    private int lightVibrantColor;
    private Gson gson = new Gson();
    /**
     * Latest copy of the wish list read from preferences; each bind and each heart tap reload it,
     * and RequestLike edits it and saves it.
     */
    private ArrayList<Image_list> wishItems;

    /**
     * The list is held by reference, so rows the owner adds to it appear once the owner notifies
     * the adapter.
     */
    public ExploreAdapter(Context context, ArrayList<Image_list> image_lists, RecyclerView recyclerViewExplore) {
        this.context = context;
        this.image_lists = image_lists;
        loading = false;
        // Only a LinearLayoutManager gets paging; with any other layout manager onLoadMore is
        // never called.
        if (recyclerViewExplore.getLayoutManager() instanceof LinearLayoutManager) {

            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerViewExplore.getLayoutManager();

            recyclerViewExplore.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView,
                                       int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    totalItemCount = linearLayoutManager.getItemCount();
                    lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                    // Example: with 20 items, the last visible at 18 and a threshold of 2, 20 <=
                    // 20 holds, so one request goes out. loading turns true even with no listener
                    // set, so paging stays off until setLoaded.
                    if (!loading
                            && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                        if (onLoadMoreListener != null) {
                            onLoadMoreListener.onLoadMore();
                        }
                        loading = true;
                    }
                }
            });
        }
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry is the footer; any other entry decides its own type, 1 for a photo row and
        // 2 for an ad row, as handled in onCreateViewHolder.
        return image_lists.get(position) == null ? TYPE_FOOTER : image_lists.get(position).getViewType();
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    /**
     * The owner must call this once new rows are in, or no further load-more will fire.
     */
    public void setLoaded() {
        loading = false;
    }

    @Override
    public int getItemCount() {
        // Footer null entries count too, since they are real entries in the list.
        return image_lists.size();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
        // Footer rows only need their spinner set to indeterminate.
        if (viewHolder instanceof ProgressViewHolder) {
            (((ProgressViewHolder) viewHolder).progressBar).setIndeterminate(true);
        } else {
            // Only type 1 binds anything here; ad holders load their ad when they are created.
            switch (viewHolder.getItemViewType()) {

                case 1:
                    // The row and the heart start disabled, so neither can be tapped before the
                    // palette callback has set the color tag that the click handler casts.
                    final Image_list image_list = image_lists.get(position);
                    ((ViewHolder) viewHolder).overlayLinearLayout.setEnabled(false);
                    ((ViewHolder) viewHolder).imageButtonLike.setEnabled(false);
                    ((ViewHolder) viewHolder).textViewLikes.setText(Utility.capitalize(image_list.getImg_name()));
                    // The placeholder shows until the palette arrives, also on a recycled row.
                    ((ViewHolder) viewHolder).imageViewPlaceholder.setVisibility(View.VISIBLE);
                    // Glide loads the thumbnail and caches all of its data on disk. GlidePalette
                    // reads the vibrant profile from the same bitmap and calls back once it is
                    // ready; a null palette leaves the row disabled and the placeholder shown.
                    Glide.with(context).load(image_list.getImg_thumb_path()).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL)).listener(GlidePalette.with(image_list.getImg_thumb_path())
                            .use(GlidePalette.Profile.VIBRANT)
                            .crossfade(true)
                            .intoCallBack(new BitmapPalette.CallBack() {
                                @Override
                                public void onPaletteLoaded(@Nullable Palette palette) {
                                    if(palette != null) {
                                        ((ViewHolder) viewHolder).overlayLinearLayout.setBackgroundColor(palette.getDarkVibrantColor(Color.GRAY));
                                        // The three colors ride on the overlay's tag, with gray,
                                        // dark gray and white used when a swatch is missing.
                                        CustomColorObject customColorObject = new CustomColorObject();
                                        customColorObject.setVibrantColor(palette.getVibrantColor(Color.GRAY));
                                        customColorObject.setDarkVibrantColor(palette.getDarkVibrantColor(Color.DKGRAY));
                                        customColorObject.setLightVibrantColor(palette.getLightVibrantColor(Color.WHITE));
                                        ((ViewHolder) viewHolder).overlayLinearLayout.setTag(customColorObject);
                                        ((ViewHolder) viewHolder).overlayLinearLayout.setEnabled(true);
                                        ((ViewHolder) viewHolder).imageButtonLike.setEnabled(true);
                                        ((ViewHolder) viewHolder).imageViewPlaceholder.setVisibility(View.GONE);
                                    }
                                }
                            })).into(((ViewHolder) viewHolder).simpleDraweeThumb);
                    ((ViewHolder) viewHolder).overlayLinearLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The tag is set only in the palette callback, which is also what
                            // enables the overlay.
                            CustomColorObject customColorObject = (CustomColorObject) v.getTag();
                            vibrantColor = customColorObject.getVibrantColor();
                            darkVibrantColor = customColorObject.getDarkVibrantColor();
                            lightVibrantColor = customColorObject.getLightVibrantColor();
                            // The Intent carries the row's item and its three palette colors to
                            // the detail screen.
                            context.startActivity(new Intent(context, ImageDetailActivity.class)
                                    .putExtra("image", image_list)
                                    .putExtra("vibrantColor", vibrantColor)
                                    .putExtra("darkVibrantColor", darkVibrantColor)
                                    .putExtra("lightVibrantColor", lightVibrantColor));
                        }
                    });
                    // An empty stored string means there is no wish list yet; otherwise the JSON
                    // is parsed with the list type.
                    if (PrefUtils.getWish(context).equals("")) {
                        wishItems = new ArrayList<>();
                    } else {
                        wishItems = gson.fromJson(PrefUtils.getWish(context), type);
                    }
                    // contains relies on Image_list.equals, so the full heart shows when a stored
                    // entry equals this row's item.
                    if (wishItems.contains(image_list)) {
                        ((ViewHolder) viewHolder).imageButtonLike.setImageResource(R.mipmap.ic_action_heart_full);
                    } else {
                        ((ViewHolder) viewHolder).imageButtonLike.setImageResource(R.mipmap.ic_action_heart_empty);
                    }

                    ((ViewHolder) viewHolder).imageButtonLike.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The list is reloaded here because another row may have changed the
                            // stored list since this row was bound.
                            if (PrefUtils.getWish(context).equals("")) {
                                wishItems = new ArrayList<>();
                            } else {
                                wishItems = gson.fromJson(PrefUtils.getWish(context), type);
                            }

                            // The copy carries only the id, full path, name, thumb path and likes,
                            // and it is this copy that gets stored or removed.
                            final Image_list imageCopy = new Image_list();
                            imageCopy.setImg_id(image_list.getImg_id());
                            imageCopy.setImg_full_path(image_list.getImg_full_path());
                            imageCopy.setImg_name(image_list.getImg_name());
                            imageCopy.setImg_thumb_path(image_list.getImg_thumb_path());
                            imageCopy.setLikes(image_list.getLikes());

                            // If the item is already in the list, this tap is an unlike (type 2);
                            // otherwise it is a like (type 1).
                            if (wishItems.contains(imageCopy)) {
                                RequestLike((ViewHolder) viewHolder, image_list, 2, imageCopy);
                            } else {
                                RequestLike((ViewHolder) viewHolder, image_list, 1, imageCopy);
                            }
                            // The animation starts right after the request is sent; the heart
                            // image set by the response replaces the animated drawable and so ends
                            // the loop.
                            animateDownload((ViewHolder) viewHolder, position);
                        }
                    });
                    break;

            }
        }
    }

    /**
     * Posts img_id and the like type to /like_dislike through App.post. The icon and the stored
     * list change only in the callbacks, not when the request is sent.
     */
    public void RequestLike(final ViewHolder viewHolder, Image_list image_list, final int likeType, final Image_list imageCopy) {
        RequestParams params = new RequestParams();
        params.put("img_id", image_list.getImg_id());
        params.put("type", likeType);
        App.post("/like_dislike", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Log.d("TAG", "onSuccess: " + new String(responseBody));
                // First the heart from before the tap goes back: a like restores the empty heart,
                // an unlike the full one.
                viewHolder.imageButtonLike.setImageResource(likeType == 1 ? R.mipmap.ic_action_heart_empty : R.mipmap.ic_action_heart_full);
                try {
                    ResponseLike responseLike = gson.fromJson(new String(responseBody), ResponseLike.class);
                    // Only a status code of "1" changes the icon and the stored list; any other
                    // reply, a parse error or a failed request leaves the stored list as it was
                    // and puts back the heart shown before the tap.
                    if (responseLike.getStatus_code().equals("1")) {
                        if (likeType == 1) {
                            viewHolder.imageButtonLike.setImageResource(R.mipmap.ic_action_heart_full);
                            // mutate gives this drawable its own state, so the text-color tint
                            // does not spread to other users of the same resource.
                            viewHolder.imageButtonLike.getDrawable().mutate().setColorFilter(viewHolder.textViewLikes.getCurrentTextColor(), PorterDuff.Mode.MULTIPLY);
                            wishItems.add(imageCopy);
                        } else {
                            viewHolder.imageButtonLike.setImageResource(R.mipmap.ic_action_heart_empty);
                            viewHolder.imageButtonLike.getDrawable().mutate().setColorFilter(viewHolder.textViewLikes.getCurrentTextColor(), PorterDuff.Mode.MULTIPLY);
                            wishItems.remove(imageCopy);
                        }
                        // The whole list is written back as JSON and replaces what was stored.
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
        // Type 1 inflates a photo row and type 2 an ad row; TYPE_FOOTER, checked after the switch,
        // inflates the loading footer.
        RecyclerView.ViewHolder viewHolder = null;
        switch (viewType) {
            case 1:
                View itemView = LayoutInflater.from(context).inflate(R.layout.item_explore, viewGroup, false);
                viewHolder = new ViewHolder(itemView);
                break;
            case 2:
                View viewAdContainer = LayoutInflater.from(context).inflate(R.layout.list_item_admob, viewGroup, false);
                viewHolder = new ViewHolderAdMob(viewAdContainer, context);
                break;

        }
        if (viewType == TYPE_FOOTER) {
            View v = LayoutInflater.from(context).inflate(R.layout.footer_loading, viewGroup, false);
            viewHolder = new ProgressViewHolder(v);
        }
        return viewHolder;
    }

    private void animateDownload(final ViewHolder viewHolder, final int position) {
        // The animated heart resource is set first, so the update listener finds a LayerDrawable
        // to drive when that resource inflates as one.
        viewHolder.imageButtonLike.setImageResource(R.drawable.ic_heart_download_animation);
        if (valueAnimators.get(position) != null) {
            valueAnimators.get(position).cancel();
        }
        // The range 0 to 10000 matches the full level range of a ClipDrawable, so each cycle takes
        // the top layer from fully clipped to whole.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(0, 10000);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The animated icon may already have been swapped for a plain heart by the like
                // response or a rebind, so the update only touches it while it is still a
                // LayerDrawable with a ClipDrawable on top, and otherwise ends the animation.
                if (viewHolder.imageButtonLike.getDrawable() instanceof LayerDrawable) {

                    LayerDrawable layerDrawable = (LayerDrawable) viewHolder.imageButtonLike.getDrawable();
                    layerDrawable.getDrawable(0).mutate().setColorFilter(viewHolder.textViewLikes.getCurrentTextColor(), PorterDuff.Mode.MULTIPLY);

                    if (layerDrawable.getDrawable(layerDrawable.getNumberOfLayers() - 1) instanceof ClipDrawable) {

                        ClipDrawable clipDrawable = (ClipDrawable) layerDrawable.getDrawable(layerDrawable.getNumberOfLayers() - 1);
                        clipDrawable.mutate().setColorFilter(viewHolder.textViewLikes.getCurrentTextColor(), PorterDuff.Mode.MULTIPLY);
                        clipDrawable.mutate().setLevel(((Integer) animation.getAnimatedValue()));

                        // Alpha trace: at 2500 the fraction is 0.75, above 0.5, so alpha is 255;
                        // at 7500 it is 0.25, doubled to 0.5, giving 128; at 10000 it reaches 0.
                        // So the clip layer stays opaque for the first half of each cycle and
                        // fades during the second.
                        float value = (10000 - ((Integer) animation.getAnimatedValue()));
                        float alpha = value / 10000;
                        if (alpha > 0.5f) {
                            clipDrawable.mutate().setAlpha(255);
                        } else {
                            alpha *= 2f;
                            // At exactly the midpoint the fraction doubles to 1, and 255 is used
                            // there because 1 times 256 would fall outside the 0 to 255 range.
                            clipDrawable.mutate().setAlpha(alpha == 1f ? 255 : (int) (alpha * 256));
                        }

                    }
                } else {
                    // The heart is back in its place, so the loop is over.
                    animation.cancel();
                }
            }

        });

        // The animator loops every 500 ms and never ends on its own; only the drawable check in
        // the listener or a later cancel stops it.
        valueAnimator.setRepeatCount(ValueAnimator.INFINITE);
        valueAnimator.setDuration(500);
        valueAnimator.start();
        // Stores the animator under this position, replacing any earlier one, so the next tap on
        // that row can cancel it.
        valueAnimators.append(position, valueAnimator);
    }

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    /**
     * Holder for the footer row; it only exposes the spinner.
     */
    public static class ProgressViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public ProgressViewHolder(View v) {
            super(v);
            progressBar = v.findViewById(R.id.progressBar);
        }
    }

    /**
     * Looks up the photo row's views once per inflated row, so binds reuse them instead of
     * searching again.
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

    /**
     * The holder builds and loads its ad entirely in the constructor, so an ad is requested once
     * per created holder, not once per bind.
     */
    public static class ViewHolderAdMob extends RecyclerView.ViewHolder {

        public FrameLayout frameLayout;
        public NativeExpressAdView mAdView;

        public ViewHolderAdMob(View view, Context context) {
            super(view);
            // Each holder picks one of the four ad unit ids at random; nextInt(4) yields an index
            // from 0 to 3.
            Random r = new Random();
            String[] ad_array = {"YOUR_AD_UNIT_ID_1",
                    "YOUR_AD_UNIT_ID_2",
                    "YOUR_AD_UNIT_ID_3",
                    "YOUR_AD_UNIT_ID_4"};
            mAdView = new NativeExpressAdView(context);
            // The ad is as wide as its container and 250 dp tall.
            AdSize adSize = new AdSize(AdSize.FULL_WIDTH, 250);
            mAdView.setAdSize(adSize);
            String adUnitId = ad_array[r.nextInt(ad_array.length)];
            Log.d("TAG", "ViewHolderAdMob: " + adUnitId);
            mAdView.setAdUnitId(adUnitId);
            frameLayout = view.findViewById(R.id.adViewFrame);
            // The ad view is created in code and added to the inflated frame, not declared in the
            // layout.
            frameLayout.addView(mAdView);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }
    }

    /**
     * Inner, non-static class whose instances sit in an overlay's view tag and carry the row's
     * palette colors to the click handler.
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
}
