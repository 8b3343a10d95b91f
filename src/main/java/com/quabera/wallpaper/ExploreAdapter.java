/*
 * Feeds a RecyclerView from one list of wallpaper entries, where a null entry becomes a loading
 * footer and every other entry supplies its own view type, either an image row or an ad row.
 * Scrolling near the end calls the load-more listener once, and it only fires again after
 * setLoaded. Each image row loads its thumbnail through Glide and takes colors from the image's
 * palette, and only after that can it open the detail screen with those colors. The heart button
 * sends a like or dislike to the server and animates until the reply comes back. A successful
 * reply updates the wish list kept as JSON in preferences, and binding reads that list to pick the
 * heart icon.
 */
package com.quabera.wallpaper;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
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
import com.quabera.wallpaper.model.Image_list;
import com.quabera.wallpaper.model.ResponseLike;
import com.quabera.wallpaper.util.PrefUtils;
import com.quabera.wallpaper.util.Utility;
import com.quabera.wallpaper.widget.OverlayLinearLayout;

import cz.msebera.android.httpclient.Header;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The adapter keeps the caller's list reference as given, so a caller that changes that list must
 * also notify the adapter.
 */
public class ExploreAdapter  extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    /**
     * View type for a null entry; image rows use type 1 and ad rows type 2, both read from
     * Image_list.getViewType.
     */
    public static final int TYPE_FOOTER = 3;
    OnLoadMoreListener onLoadMoreListener;
    /**
     * Generic type token that lets Gson turn the stored JSON array back into a list of Image_list.
     */
    Type type = new TypeToken<List<Image_list>>(){}.getType();
    private Context context;
    /**
     * True from the moment onLoadMore fires until setLoaded is called; while true, further
     * scrolling requests nothing.
     */
    private boolean loading;
    private int totalItemCount;
    private int lastVisibleItem;
    /**
     * How close to the last row the last visible position may get before more items are requested.
     */
    private int visibleThreshold = 2;
    private ArrayList<Image_list> image_lists;
    /**
     * Colors copied from the clicked row's tag just before they are passed as extras to the detail
     * screen.
     */
    private int vibrantColor;
    private int darkVibrantColor;
    private int lightVibrantColor;
    /**
     * Running heart animators keyed by adapter position, so a new tap on the same position can
     * cancel the previous endless loop.
     */
    private SparseArray<ValueAnimator> valueAnimators= new SparseArray<>();
    /**
     * Wish list as last parsed from preferences; it is reassigned on every bind and every heart
     * tap, then changed and saved by a successful like reply.
     */
    private ArrayList<Image_list> wishItems;
    private Gson gson= new Gson();

    public ExploreAdapter(Context context, ArrayList<Image_list> image_lists, RecyclerView recyclerViewExplore) {
        this.context = context;
        this.image_lists = image_lists;
        loading = false;
        // Load-more detection is wired only for a LinearLayoutManager or a subclass of it; with
        // any other layout manager onLoadMore is never triggered here.
        if (recyclerViewExplore.getLayoutManager() instanceof LinearLayoutManager) {
            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerViewExplore.getLayoutManager();
            recyclerViewExplore.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    totalItemCount = linearLayoutManager.getItemCount();
                    lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                    // With 20 items, the last visible at position 18 and a threshold of 2, 20 <=
                    // 20 holds and one load is requested; the flag is set even when no listener is
                    // registered.
                    if (!loading && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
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
        // A null entry becomes the footer without calling any method on it; for every other entry
        // the item decides its own type.
        return image_lists.get(position) == null ? TYPE_FOOTER : image_lists.get(position).getViewType();
    }


    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    /**
     * Must be called after a load-more finishes, otherwise the loading flag stays true and later
     * scrolling never asks for more.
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

        // Footer rows only need their spinner set to indeterminate; other holders are bound by
        // view type.
        if (viewHolder instanceof ProgressViewHolder) {
            ((ProgressViewHolder) viewHolder).progressBar.setIndeterminate(true);
        } else {
            // Only image rows (type 1) are bound here; ad rows load their ad once when their
            // holder is created.
            int viewType = viewHolder.getItemViewType();
            switch (viewType) {
                case 1:
                        // Both the overlay and the heart start disabled, including on a recycled
                        // row, and stay that way until this image's palette has been read.
                        final Image_list image_list = image_lists.get(position);
                        ((ViewHolder) viewHolder).overlayLinearLayout.setEnabled(false);
                        ((ViewHolder) viewHolder).imageButtonLike.setEnabled(false);
                        ((ViewHolder) viewHolder).textViewLikes.setText(Utility.capitalize(image_list.getImg_name()));
                        // The placeholder shows until the palette arrives, also on a recycled row.
                        ((ViewHolder) viewHolder).imageViewPlaceholder.setVisibility(View.VISIBLE);

                        // Loads the thumbnail with full disk caching and extracts a vibrant
                        // palette from the bitmap, fading the image in once it is ready.
                        Glide.with(context)
                                .load(image_list.getImg_thumb_path())
                                .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL))
                                .listener(GlidePalette.with(image_list.getImg_thumb_path())
                                        .use(BitmapPalette.Profile.VIBRANT)
                                        .crossfade(true)
                                        .intoCallBack(new BitmapPalette.CallBack() {
                                            @Override
                                            public void onPaletteLoaded(@Nullable Palette palette) {
                                                // With a null palette the row keeps its placeholder
                                                // and stays disabled, so it can neither be opened
                                                // nor liked.
                                                if(palette!=null){
                                                    ((ViewHolder)viewHolder).overlayLinearLayout.setBackgroundColor(palette.getDarkVibrantColor(Color.GRAY));
                                                    // The overlay background falls back to gray, but the
                                                    // colors stored for the detail screen fall back to
                                                    // gray, dark gray and white.
                                                    CustomColorObject customColorObject = new CustomColorObject ();
                                                    customColorObject.setVibrantColor(palette.getVibrantColor(Color.GRAY));
                                                    customColorObject.setDarkVibrantColor(palette.getDarkVibrantColor(Color.DKGRAY));
                                                    customColorObject.setLightVibrantColor(palette.getLightVibrantColor(Color.WHITE));
                                                    ((ViewHolder)viewHolder).overlayLinearLayout.setTag(customColorObject);
                                                    ((ViewHolder)viewHolder).overlayLinearLayout.setEnabled(true);
                                                    ((ViewHolder)viewHolder).imageButtonLike.setEnabled(true);
                                                    ((ViewHolder)viewHolder).imageViewPlaceholder.setVisibility(View.GONE);
                                                }
                                            }
                                        })
                                )

                                .into(((ViewHolder) viewHolder).simpleDraweeThumb);
                        ((ViewHolder) viewHolder).overlayLinearLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The tag is the CustomColorObject set by the palette callback,
                                // which also enables the overlay.
                                CustomColorObject customColorObject= (CustomColorObject) view.getTag();
                                vibrantColor=customColorObject.getVibrantColor();
                                darkVibrantColor=customColorObject.getDarkVibrantColor();
                                lightVibrantColor=customColorObject.getLightVibrantColor();
                                context.startActivity(new Intent(context, ImageDetailActivity.class)
                                        .putExtra("image", image_list)
                                        .putExtra("vibrantColor", vibrantColor)
                                        .putExtra("darkVibrantColor", darkVibrantColor)
                                        .putExtra("lightVibrantColor", lightVibrantColor)
                                        );
                            }
                        });


                    // An empty stored string means nothing has been saved yet, so binding starts
                    // from an empty list instead of parsing.
                    if (PrefUtils.getWish(context).equals("")) {
                        wishItems = new ArrayList<>();
                    } else {
                        wishItems = gson.fromJson(PrefUtils.getWish(context), type);
                    }
                    // Whether the image counts as liked depends on Image_list.equals against the
                    // saved entries.
                    if (wishItems.contains(image_list)) {
                        ((ViewHolder) viewHolder).imageButtonLike.setImageResource(R.mipmap.ic_action_heart_full);
                    } else {
                        ((ViewHolder) viewHolder).imageButtonLike.setImageResource(R.mipmap.ic_action_heart_empty);
                    }

                        ((ViewHolder) viewHolder).imageButtonLike.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // Re-reads the stored list at tap time, so the like or dislike
                                // choice reflects what is saved now rather than what was read at
                                // bind.
                                if (PrefUtils.getWish(context).equals("")) {
                                    wishItems = new ArrayList<>();
                                } else {
                                    wishItems = gson.fromJson(PrefUtils.getWish(context), type);
                                }
                                // The copy carries only id, full path, name, thumbnail path and
                                // likes; it is the object compared against, added to and removed
                                // from the saved list.
                                Image_list imageCopy = new Image_list();
                                imageCopy.setImg_id(image_list.getImg_id());
                                imageCopy.setImg_full_path(image_list.getImg_full_path());
                                imageCopy.setImg_name(image_list.getImg_name());
                                imageCopy.setImg_thumb_path(image_list.getImg_thumb_path());
                                imageCopy.setLikes(image_list.getLikes());

                                // An image already in the list sends type 2 (dislike); any other
                                // image sends type 1 (like).
                                if (wishItems.contains(imageCopy)) {
                                    RequestLike((ViewHolder) viewHolder,image_list,2,imageCopy);
                                } else {
                                    RequestLike((ViewHolder) viewHolder,image_list,1,imageCopy);
                                }
                                    // Swaps the heart for the animated drawable right after the
                                    // request is sent; the loop ends when the response handler
                                    // sets a plain heart icon again.
                                    animateDownload((ViewHolder) viewHolder,position);
                            }
                        });
                    break;

            }
        }
    }

    /**
     * Sends a like (likeType 1) or dislike (2) for the image. The icon and the saved list change
     * only when the server replies with status code "1"; any other reply, or a failure, puts back
     * the heart shown before the tap.
     */
    public void RequestLike(final ViewHolder viewHolder, final Image_list image_list, final int likeType, final Image_list imageCopy) {
        RequestParams params = new RequestParams();
        params.put("img_id", image_list.getImg_id());
        // The server takes the image id plus the action type, 1 or 2, as request parameters.
        params.put("type", likeType);

        App.post("/like_dislike", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int i, Header[] headers, byte[] responseString) {
                Log.d("TAG", "onSuccess: "+new String(responseString));
                viewHolder.imageButtonLike.setImageResource(likeType == 1 ? R.mipmap.ic_action_heart_empty : R.mipmap.ic_action_heart_full);
                // A body that fails to parse, or has no status code, is caught here and leaves the
                // restored pre-tap heart in place.
                try {
                    ResponseLike responseLike=gson.fromJson(new String(responseString),ResponseLike.class);
                    if (responseLike.getStatus_code().equals("1")){
                        if (likeType==1) {
                            viewHolder.imageButtonLike.setImageResource(R.mipmap.ic_action_heart_full);
                            // The heart is tinted with the title's text color; mutate keeps the
                            // tint off other drawables loaded from the same resource.
                            viewHolder.imageButtonLike.getDrawable().mutate().setColorFilter(viewHolder.textViewLikes.getCurrentTextColor(), android.graphics.PorterDuff.Mode.MULTIPLY);
                            wishItems.add(imageCopy);
                        } else {
                            viewHolder.imageButtonLike.setImageResource(R.mipmap.ic_action_heart_empty);
                            viewHolder.imageButtonLike.getDrawable().mutate().setColorFilter(viewHolder.textViewLikes.getCurrentTextColor(), android.graphics.PorterDuff.Mode.MULTIPLY);
                            wishItems.remove(imageCopy);
                        }
                        // Saves the whole list back as one JSON string, which is what both binding
                        // and the next tap read.
                        PrefUtils.setWish(context,gson.toJson(wishItems));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(int i, Header[] headers, byte[] responseString, Throwable throwable) {
                Log.d("TAG", "onFailure: "+throwable);
                viewHolder.imageButtonLike.setImageResource(likeType == 1 ? R.mipmap.ic_action_heart_empty : R.mipmap.ic_action_heart_full);
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        // Any view type other than 1, 2 or TYPE_FOOTER leaves the holder null.
        if (viewType == TYPE_FOOTER) {
            View v = LayoutInflater.from(context).inflate(R.layout.footer_loading, viewGroup, false);
            viewHolder = new ProgressViewHolder(v);
        } else {
            switch (viewType) {
                case 1:
                    View v1 = LayoutInflater.from(context).inflate(R.layout.item_explore, viewGroup, false);
                    viewHolder = new ViewHolder(v1);
                    break;

                case 2:
                    View v2 = LayoutInflater.from(context).inflate(R.layout.list_item_admob, viewGroup, false);
                    viewHolder = new ViewHolderAdMob(v2, context);
                    break;
            }
        }
        return viewHolder;
    }

    private void animateDownload(final ViewHolder viewHolder, int position) {
        viewHolder.imageButtonLike.setImageResource(R.drawable.ic_heart_download_animation);
        // Stops an earlier animation for this position so two loops never drive the same button.
        if(valueAnimators.get(position)!=null){
            valueAnimators.get(position).cancel();
        }
        // 0 to 10000 matches the level range a ClipDrawable uses to decide how much of itself to
        // show.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(0, 10000);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if(viewHolder.imageButtonLike.getDrawable() instanceof LayerDrawable) {
                    LayerDrawable layerDrawable = (LayerDrawable) viewHolder.imageButtonLike.getDrawable();
                    // The bottom layer is tinted on every frame, so it follows the title's current
                    // text color.
                    layerDrawable.getDrawable(0).mutate().setColorFilter(viewHolder.textViewLikes.getCurrentTextColor(), android.graphics.PorterDuff.Mode.MULTIPLY);
                    if (layerDrawable.getDrawable(layerDrawable.getNumberOfLayers()-1) instanceof ClipDrawable) {
                        ClipDrawable clipDrawable = (ClipDrawable) layerDrawable.getDrawable(layerDrawable.getNumberOfLayers() - 1);
                        clipDrawable.mutate().setColorFilter(viewHolder.textViewLikes.getCurrentTextColor(), android.graphics.PorterDuff.Mode.MULTIPLY);
                        // The top layer is revealed in step with the animated value, from fully
                        // clipped at 0 to fully shown at 10000.
                        clipDrawable.mutate().setLevel((int) animation.getAnimatedValue());
                        // Alpha stays at 255 for the first half of each cycle and then fades out.
                        // For example, at value 8000 the remaining fraction is 0.2, doubled to
                        // 0.4, which gives alpha 102.
                        float dif = 10000 - (int) animation.getAnimatedValue();
                        float alpha = dif / 10000;

                        if(alpha>0.5f){
                            clipDrawable.mutate().setAlpha(255);
                        }
                        else{
                            alpha=alpha*2.f;
                            clipDrawable.mutate().setAlpha( alpha==1f?255:(int)(alpha*256.f));
                        }
                    }
                } else {
                    // The heart has been put back in its place, so the loop is over.
                    animation.cancel();
                }
            }
        });
        // Repeats until the heart replaces the animated drawable, or a later animateDownload for the
        // same position cancels it.
        valueAnimator.setRepeatCount(ValueAnimator.INFINITE);
        // Each fill-and-fade cycle lasts 500 ms before the loop repeats.
        valueAnimator.setDuration(500);
        valueAnimator.start();
        // Stores the animator so the next tap on this position can find and cancel it.
        valueAnimators.append(position,valueAnimator);
    }

    public static class ProgressViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public ProgressViewHolder(View v) {
            super(v);
            progressBar = v.findViewById(R.id.progressBar);
        }
    }

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    public static class ViewHolderAdMob extends RecyclerView.ViewHolder {
        public NativeExpressAdView mAdView;
        public FrameLayout frameLayout;

        /**
         * Builds the ad view in code, picks one of four unit ids at random and starts loading it
         * once, when the holder is created.
         */
        public ViewHolderAdMob(View view, Context context) {
            super(view);
            Random random = new Random();
            String[] array = {"YOUR_AD_UNIT_ID_1",
                    "YOUR_AD_UNIT_ID_2",
                    "YOUR_AD_UNIT_ID_3",
                    "YOUR_AD_UNIT_ID_4"};
            mAdView = new NativeExpressAdView(context);
            // Full-width ad with a fixed height of 250.
            AdSize adSize = new AdSize(AdSize.FULL_WIDTH, 250);
            mAdView.setAdSize(adSize);
            Log.d("TAG", "ViewHolderAdMob: "+array[random.nextInt(array.length)]);
            mAdView.setAdUnitId(array[random.nextInt(array.length)]);
            frameLayout = view.findViewById(R.id.adViewFrame);
            // The ad view is added to the row's frame, so the row layout only needs to supply that
            // container.
            frameLayout.addView(mAdView);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);

        }
    }


    /**
     * Holds the views of one image row, looked up once so binding does not search the layout
     * again.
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
            imageViewPlaceholder =itemView.findViewById(R.id.imageViewPlaceholder);

        }
    }

    /**
     * Carries the three palette colors from the palette callback to the click handler, using the
     * overlay's view tag.
     */
    public class CustomColorObject {
        public  int vibrantColor;
        public  int darkVibrantColor;
        public  int lightVibrantColor;

        @Override
        public String toString() {
            return "CustomColorObject{" +
                    "vibrantColor=" + vibrantColor +
                    ", darkVibrantColor=" + darkVibrantColor +
                    ", lightVibrantColor=" + lightVibrantColor +
                    '}';
        }

        public  int getLightVibrantColor() {
            return lightVibrantColor;
        }

        public  void setLightVibrantColor(int lightVibrantColor) {
            this.lightVibrantColor = lightVibrantColor;
        }

        public  int getVibrantColor() {
            return vibrantColor;
        }

        public  void setVibrantColor(int vibrantColor) {
            this.vibrantColor = vibrantColor;
        }

        public  int getDarkVibrantColor() {
            return darkVibrantColor;
        }

        public  void setDarkVibrantColor(int darkVibrantColor) {
            this.darkVibrantColor = darkVibrantColor;
        }
    }

}
