/*
 * Loads pages of nature images from the /image_list endpoint into a two-column grid. An ad item
 * goes in at every index divisible by 11, and each full-size path seen is saved to preferences.
 * attemptExplore handles both the first load, called from onViewCreated, and each later page,
 * called from onLoadMore, which the fragment registers as the adapter's load-more listener.
 * pageCount chooses between these two cases and takes the page number from each reply. The grid
 * list, pageCount, adInt and totalCount are shared by the reply handler and onLoadMore, which
 * appends a null placeholder before each request. Failures on the first page show an inline retry
 * panel; later failures show a dialog.
 */
package com.quabera.wallpaper;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.quabera.wallpaper.model.Image_list;
import com.quabera.wallpaper.model.ResponseImages;
import com.quabera.wallpaper.util.CheckNetwork;
import com.quabera.wallpaper.util.PrefUtils;

import cz.msebera.android.httpclient.Header;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class FirstFragment extends Fragment implements ExploreAdapter.OnLoadMoreListener, MainActivity.YourFragmentInterface {

    private RecyclerView recyclerViewExplore;
    private ExploreAdapter exploreAdapter;
    private GridLayoutManager gridLayoutManager;

    /**
     * Inline panel for the first page's errors, holding the try-again action and the connection
     * message views.
     */
    private LinearLayout linearLayoutExplore;
    private TextView textViewTryAgain, textView, textViewHide;

    /**
     * Full-size image paths seen so far, merged with the list saved under the change preference
     * and written back after each good page; each path is kept once.
     */
    private ArrayList<String> strings;

    /**
     * TypeToken so that Gson decodes that preference as a list of strings.
     */
    Type type = new TypeToken<List<String>>(){}.getType();

    private Gson gson = new Gson();
    /**
     * Grid rows, including ad items of view type 2 and, while a page loads, a trailing null
     * placeholder.
     */
    private ArrayList<Image_list> image_lists = new ArrayList<>();
    /**
     * pageCount starts at 1, which selects the first-page path, and is then replaced by the page
     * number from each reply. adInt is the index where the next ad goes.
     */
    private int pageCount = 1, totalCount, adInt=11;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_explore, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerViewExplore = view.findViewById(R.id.recyclerViewExplore);
        linearLayoutExplore = view.findViewById(R.id.linearLayoutExplore);
        textViewTryAgain = view.findViewById(R.id.textViewTryAgain);
        textView = view.findViewById(R.id.textViewConnection);
        textViewHide = view.findViewById(R.id.textViewHide);

        recyclerViewExplore.setHasFixedSize(true);
        gridLayoutManager = new GridLayoutManager(getActivity(), 2);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (image_lists != null){
                    // Indices divisible by 11 are where ad items are inserted, so those rows and
                    // the footer take both columns. For example, positions 0, 11 and 22 are full
                    // width, while 1 to 10 pair up.
                    return position % 11 == 0 || exploreAdapter.getItemViewType(position) == ExploreAdapter.TYPE_FOOTER ? 2 : 1;
                }else {
                    return exploreAdapter.getItemViewType(position) == ExploreAdapter.TYPE_FOOTER ? 2 : 1;
                }
            }
        });
        recyclerViewExplore.setLayoutManager(gridLayoutManager);

        Log.d("TAG", "onViewCreated: "+App.getSize());
        attemptExplore();
    }

    private void attemptExplore() {
        if (CheckNetwork.isConnected(getActivity())){

            // Asks for one page of the nature type at the size App reports; pageCount is the page
            // number to fetch.
            RequestParams requestParams = new RequestParams();
            requestParams.put("size", App.getSize());
            requestParams.put("type", "nature");
            requestParams.put("page_no", pageCount);

            App.post("/image_list", requestParams, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    Log.d("TAG", "onSuccess: "+new String(responseBody));
                    // Once the screen is left there is nothing to show the reply on.
                    if (getActivity() == null)
                        return;
                    try{
                        ResponseImages responseImages = gson.fromJson(new String(responseBody), ResponseImages.class);
                        // A non-1 status or an empty list is an error, handled by the catch
                        // below like any other bad reply.
                        if (responseImages.getStatus_code().equals("1") && responseImages.getImage_list() != null && responseImages.getImage_list().size()>0) {
                            // An empty change preference means no paths were stored yet, so
                            // decoding is skipped.
                            if (PrefUtils.getChange(getActivity()).equals("")) {
                                strings = new ArrayList<>();
                            }else {
                                strings = gson.fromJson(PrefUtils.getChange(getActivity()), type);
                            }
                            // At pageCount 1 nothing is shown yet, so the list is taken whole from
                            // the reply and the adapter is created. Any other value appends to the
                            // existing list.
                            if (pageCount == 1) {
                                image_lists = responseImages.getImage_list();
                                // On the first page an ad item with view type 2 is inserted at
                                // every index divisible by 11, starting at 0. Each insertion
                                // shifts the rest of the list and lengthens it, so the loop also
                                // visits the shifted items. adInt keeps the next slot, where later
                                // pages go on.
                                for (int i=0; i<image_lists.size(); i++) {
                                    // The path is read before an ad can be inserted at i. The item
                                    // then pushed to i+1 is seen again on the next pass and
                                    // skipped by the contains check.
                                    if (!strings.contains(image_lists.get(i).getImg_full_path())) {
                                        strings.add(image_lists.get(i).getImg_full_path());
                                    }
                                    // Example with 20 items: at i=0 an ad goes in and adInt
                                    // becomes 11. At i=11, 11 % 11 is 0, so a second ad goes in
                                    // and adInt becomes 22. The list now has 22 rows and the loop
                                    // ends, leaving ads at 0 and 11.
                                    if (i % adInt == 0) {
                                        Image_list image_list = new Image_list();
                                        image_list.setViewType(2);
                                        image_lists.add(i, image_list);
                                        adInt = i + 11;
                                    }
                                }
                                // The retry panel is hidden and the adapter is built only here;
                                // later pages reuse the adapter and notify it.
                                linearLayoutExplore.setVisibility(View.GONE);
                                exploreAdapter = new ExploreAdapter(getActivity(), responseImages.getImage_list(), recyclerViewExplore);
                                recyclerViewExplore.setAdapter(exploreAdapter);
                                exploreAdapter.setOnLoadMoreListener(FirstFragment.this);
                                // The next request sends whatever page number this reply returned;
                                // once that is -1, onLoadMore and the reply dialogs make no
                                // further request.
                                pageCount = responseImages.getPage_no();
                            }else {
                                // drop the loading placeholder added in onLoadMore
                                if (image_lists.get(image_lists.size()-1) == null) {
                                    image_lists.remove(image_lists.size()-1);
                                    // After the removal, the size equals the index the null held,
                                    // and that is the index reported as removed.
                                    exploreAdapter.notifyItemRemoved(image_lists.size());
                                }
                                Log.d("TAG", "onSuccess: "+gson.toJson(image_lists));
                                image_lists.addAll(responseImages.getImage_list());
                                for (int i=0; i<image_lists.size(); i++) {
                                    // The whole list is scanned again. Only items of view type 1
                                    // have their path recorded, which skips the ad items, and
                                    // paths already present are skipped as well.
                                    if (image_lists.get(i).getViewType() == 1 && !strings.contains(image_lists.get(i).getImg_full_path())) {
                                        strings.add(image_lists.get(i).getImg_full_path());
                                    }
                                    // Example: after a first page of 20 items adInt is 22. Twenty
                                    // more items make 42 rows. Ads go in at 22 and then 33, adInt
                                    // ends at 44, and the loop stops at the 44th row.
                                    if (i == adInt && i % adInt == 0) {
                                        Image_list image_list = new Image_list();
                                        image_list.setViewType(2);
                                        image_lists.add(i, image_list);
                                        adInt+=11;
                                    }
                                }
                                exploreAdapter.notifyDataSetChanged();
                                exploreAdapter.setLoaded();
                                pageCount = responseImages.getPage_no();
                            }
                            // onLoadMore stops asking for more once the list reaches this total:
                            // one past the rows now held, ads included.
                            totalCount = image_lists.size() + 1;
                            // The path list is saved only for replies that produced images.
                            PrefUtils.setChange(getActivity(), gson.toJson(strings));
                        } else {
                            throw new IllegalStateException("No images in the reply");
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                        // A failed first page leaves the grid empty, so the inline panel and its
                        // try-again action are shown. Later pages keep the rows already loaded and
                        // ask through a dialog instead.
                        if (pageCount == 1){
                            linearLayoutExplore.setVisibility(View.VISIBLE);
                            textViewTryAgain.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    attemptExplore();
                                }
                            });
                        }else {
                            new AlertDialog.Builder(getActivity(), R.style.AppTheme_Dialog)
                                    .setMessage("Something went wrong, Please try again.")
                                    .setIcon(R.mipmap.ic_launcher)
                                    .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Once a reply has set pageCount to -1, no request is
                                            // made and the button just closes the dialog.
                                            if (pageCount != -1)
                                                attemptExplore();
                                        }
                                    }).setNegativeButton("Exit", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // Exit finishes the hosting activity, not just this fragment.
                                    getActivity().finish();
                                }
                            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                // Cancelling the dialog retries in the same way as Retry.
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    if (pageCount != -1)
                                        attemptExplore();
                                }
                            }).show();
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    Log.d("TAG", "onFailure: "+error);
                    // Same lifecycle guard as in onSuccess.
                    if (getActivity() == null)
                        return;
                    if (pageCount == 1){
                        linearLayoutExplore.setVisibility(View.VISIBLE);
                        textViewTryAgain.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                attemptExplore();
                            }
                        });
                    }else {
                        // After a failed later page the trailing null placeholder is still in the
                        // list, so onLoadMore sends nothing more; only this dialog's Retry or
                        // cancel fetches the page again.
                        new AlertDialog.Builder(getActivity(), R.style.AppTheme_Dialog)
                                .setMessage("Something went wrong, Please try again.")
                                .setIcon(R.mipmap.ic_launcher)
                                .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (pageCount != -1)
                                            attemptExplore();
                                    }
                                }).setNegativeButton("Exit", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                getActivity().finish();
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (pageCount != -1)
                                    attemptExplore();
                            }
                        }).show();
                    }
                }
            });
        }else {
            // Offline, no request is sent. The first page shows the inline panel with a connection
            // message and hides textViewHide, while later pages get a connection dialog.
            if (pageCount == 1){
                linearLayoutExplore.setVisibility(View.VISIBLE);
                textView.setText("You are not connected to Internet.");
                textViewHide.setVisibility(View.GONE);
                textViewTryAgain.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        attemptExplore();
                    }
                });
            }else {
                new AlertDialog.Builder(getActivity(), R.style.AppTheme_Dialog)
                        .setTitle("Connection Error!")
                        .setMessage("You are not connected to Internet.")
                        .setIcon(R.mipmap.ic_launcher)
                        .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                attemptExplore();
                            }
                        }).setNegativeButton("Exit", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                getActivity().finish();
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                attemptExplore();
                            }
                        })
                        .show();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinds every row when the screen comes back. Before the first page has built the
        // adapter there is nothing to refresh.
        if (exploreAdapter != null)
            exploreAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLoadMore() {
        // A trailing null means a page is already loading. Checking for it, together with the
        // totalCount limit and the last page (-1), prevents duplicate requests and stops paging at
        // the end.
        if(pageCount != -1 && image_lists.get(image_lists.size()-1) != null && image_lists.size()<totalCount) {
            // The placeholder is added and reported at its index before the request, and the next
            // successful reply removes it.
            image_lists.add(null);
            exploreAdapter.notifyItemInserted(image_lists.size() - 1);
            attemptExplore();
        }
    }

    @Override
    public void fragmentBecameVisible() {
        // Same rebind as onResume, run from the visibility callback of
        // MainActivity.YourFragmentInterface.
        if (exploreAdapter != null)
            exploreAdapter.notifyDataSetChanged();
    }
}
