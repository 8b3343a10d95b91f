/*
 * Fetches car wallpapers page by page with a POST to /image_list and shows them in a two-column
 * grid, where ad rows with viewType 2 take the full width at positions divisible by 11.
 * attemptExplore sends the current pageCount. The first reply builds the list and adapter, and
 * later replies extend image_lists; each image's full path is added to a JSON string list saved
 * through PrefUtils.setChange. Scrolling down calls onLoadMore, which appends a null loading row
 * and calls attemptExplore again, and the next good reply removes that row. Failures on the first
 * page show the inline retry layout, later ones a Retry/Exit dialog.
 */
package com.quabera.carwallpaper;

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
import com.quabera.carwallpaper.model.Image_list;
import com.quabera.carwallpaper.model.ResponseImages;
import com.quabera.carwallpaper.util.CheckNetwork;
import com.quabera.carwallpaper.util.PrefUtils;

import cz.msebera.android.httpclient.Header;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class FirstFragment extends Fragment implements ExploreAdapter.OnLoadMoreListener, MainActivity.YourFragmentInterface {

    /**
     * The inline error layout, shown when the first page fails or there is no connection.
     */
    private LinearLayout linearLayoutExplore;
    private RecyclerView recyclerViewExplore;
    private TextView textViewTryAgain, textView, textViewHide;
    private GridLayoutManager gridLayoutManager;
    private Gson gson = new Gson();
    private ExploreAdapter exploreAdapter;
    /**
     * Gson type for the stored list of image paths.
     */
    Type type = new TypeToken<List<String>>() {
    }.getType();
    /**
     * Rows in display order: images, ads with viewType 2, and at most one null loading row at the
     * end.
     */
    private ArrayList<Image_list> image_lists = new ArrayList<>();
    /**
     * pageCount starts at 1 and is then replaced by each good reply's page_no; totalCount stays 0
     * until the first good reply, so onLoadMore does nothing before it.
     */
    private int pageCount = 1, totalCount;
    /**
     * Every image path seen, reloaded from preferences on each good reply and saved back after it.
     */
    private ArrayList<String> strings;
    /**
     * Index of the next ad row; later pages place ads there, then every 11 rows after it.
     */
    private int adInt = 11;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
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

        // Adapter changes do not alter the RecyclerView's own size, so it can skip measuring
        // itself again on updates.
        recyclerViewExplore.setHasFixedSize(true);
        gridLayoutManager = new GridLayoutManager(getActivity(), 2);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Rows at positions divisible by 11 (0, 11, 22, ...) and the loading footer take
                // both columns, all others one; this matches where the loops below insert ads.
                if (image_lists != null)
                    return ((position % 11 == 0 || exploreAdapter.getItemViewType(position) == ExploreAdapter.TYPE_FOOTER) ? 2 : 1);
                else
                    return (exploreAdapter.getItemViewType(position) == ExploreAdapter.TYPE_FOOTER ? 2 : 1);
            }
        });
        recyclerViewExplore.setLayoutManager(gridLayoutManager);

        Log.d("TAG", "onViewCreated: " + App.getSize());
        attemptExplore();
    }

    /**
     * Requests page pageCount for App.getSize() and the Cars type; without a connection it shows
     * the offline layout or dialog instead.
     */
    private void attemptExplore() {
        if (CheckNetwork.isConnected(getActivity())) {
            RequestParams requestParams = new RequestParams();
            requestParams.put("size", App.getSize());
            requestParams.put("type", "Cars");
            requestParams.put("page_no", pageCount);

            // The request is asynchronous, so this method returns at once and the reply is handled
            // in the callbacks below.
            App.post("/image_list", requestParams, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    Log.d("TAG", "onSuccess: " + new String(responseBody));
                    // Once the screen is left there is nothing to show the reply on.
                    if (getActivity() == null)
                        return;
                    try {
                        ResponseImages responseImages = gson.fromJson(new String(responseBody), ResponseImages.class);
                        // Replies with a non-1 status or an empty list are errors, handled by the
                        // catch below like any other bad reply.
                        if (responseImages.getStatus_code().equals("1") && responseImages.getImage_list() != null && responseImages.getImage_list().size() > 0) {
                            // Starts from the stored path list, or an empty one when nothing is
                            // stored.
                            if (PrefUtils.getChange(getActivity()).equals(""))
                                strings = new ArrayList<>();
                            else
                                strings = gson.fromJson(PrefUtils.getChange(getActivity()), type);

                            // With pageCount 1 the reply starts the list: ads are inserted, the
                            // adapter is created and load-more is wired to this fragment.
                            if (pageCount == 1) {
                                image_lists = responseImages.getImage_list();
                                for (int i = 0; i < image_lists.size(); i++) {
                                    if (!strings.contains(image_lists.get(i).getImg_full_path()))
                                        strings.add(image_lists.get(i).getImg_full_path());

                                    // Inserting at i shifts the list, so the loop visits the
                                    // inserted ad next, then the image that was at i; index 0 gets
                                    // an ad, then 11, 22, and so on. adInt keeps the next slot, where
                                    // later pages go on.
                                    if (i % adInt == 0) {
                                        Image_list image_list = new Image_list();
                                        image_list.setViewType(2);
                                        image_lists.add(i, image_list);
                                        // With 20 images, ads go in at 0 (adInt becomes 11) and at
                                        // 11 (adInt becomes 22); the loop ends at 21, leaving 22
                                        // rows and adInt 22.
                                        adInt = i + 11;
                                    }
                                }
                                // A good first page hides the error layout that an earlier attempt
                                // may have shown.
                                linearLayoutExplore.setVisibility(View.GONE);
                                exploreAdapter = new ExploreAdapter(getActivity(), responseImages.getImage_list(), recyclerViewExplore);
                                recyclerViewExplore.setAdapter(exploreAdapter);
                                exploreAdapter.setOnLoadMoreListener(FirstFragment.this);
                                // The next request sends whatever page_no this reply carried.
                                pageCount = responseImages.getPage_no();
                            } else {
                                // Drops the null loading row that onLoadMore appended; after the
                                // removal, the list size equals the old last index, which
                                // notifyItemRemoved needs.
                                if (image_lists.get(image_lists.size() - 1) == null) {
                                    image_lists.remove(image_lists.size() - 1);
                                    exploreAdapter.notifyItemRemoved(image_lists.size());
                                }
                                Log.d("TAG", "onSuccess: " + gson.toJson(image_lists));
                                image_lists.addAll(responseImages.getImage_list());
                                // Rescans the whole list, but only viewType 1 rows are recorded,
                                // so ad rows are skipped and known paths are not added twice.
                                for (int i = 0; i < image_lists.size(); i++) {
                                    if (image_lists.get(i).getViewType() == 1 && !strings.contains(image_lists.get(i).getImg_full_path()))
                                        strings.add(image_lists.get(i).getImg_full_path());

                                    // Adds an ad each time i reaches adInt: 22 rows plus 20 new
                                    // ones get ads at 22 and 33, end with 44 rows, and leave adInt
                                    // at 44 for the next page.
                                    if (i == adInt && i % adInt == 0) {
                                        Image_list image_list = new Image_list();
                                        image_list.setViewType(2);
                                        image_lists.add(i, image_list);
                                        adInt = adInt + 11;
                                    }
                                }
                                // A full refresh, since ads were inserted among the new rows.
                                exploreAdapter.notifyDataSetChanged();
                                exploreAdapter.setLoaded();
                                pageCount = responseImages.getPage_no();
                            }
                            // One past the rows now held, ads included, so the next page may load.
                            totalCount = image_lists.size() + 1;
                            // Saved after every good reply, paths from earlier pages included.
                            PrefUtils.setChange(getActivity(), gson.toJson(strings));
                        } else {
                            throw new IllegalStateException("No images in the reply");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // First-page failures reuse the inline layout; its click retries the same
                        // page.
                        if (pageCount == 1) {
                            linearLayoutExplore.setVisibility(View.VISIBLE);
                            textViewTryAgain.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    attemptExplore();
                                }
                            });
                        } else {
                            // Retry and cancelling the dialog both request the same page again
                            // unless pageCount is -1; Exit dismisses the dialog and closes the
                            // activity.
                            new AlertDialog.Builder(getActivity(), R.style.AppTheme_Dialog).setMessage("Something went wrong, Please try again.").setIcon(R.mipmap.ic_launcher).setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    if (pageCount != -1)
                                        attemptExplore();
                                }
                            }).setNegativeButton("Exit", new DialogInterface.OnClickListener() {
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
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    Log.d("TAG", "onFailure: " + error);
                    if (getActivity() == null)
                        return;
                    // Same handling as a bad reply: inline retry on the first page, a dialog
                    // later; the null loading row stays at the end until a later good reply
                    // removes it.
                    if (pageCount == 1) {
                        linearLayoutExplore.setVisibility(View.VISIBLE);
                        textViewTryAgain.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                attemptExplore();
                            }
                        });
                    } else {
                        new AlertDialog.Builder(getActivity(), R.style.AppTheme_Dialog).setMessage("Something went wrong, Please try again.").setIcon(R.mipmap.ic_launcher).setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (pageCount != -1)
                                    attemptExplore();
                            }
                        }).setNegativeButton("Exit", new DialogInterface.OnClickListener() {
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
        } else {
            // Offline on the first page: the inline layout shows a connection message and hides
            // textViewHide.
            if (pageCount == 1) {
                linearLayoutExplore.setVisibility(View.VISIBLE);
                textView.setText("You are not connected to Internet.");
                textViewHide.setVisibility(View.GONE);
                textViewTryAgain.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        attemptExplore();
                    }
                });
            } else {
                // Retry and cancel here call attemptExplore directly; Exit closes the activity.
                new AlertDialog.Builder(getActivity(), R.style.AppTheme_Dialog).setTitle("Connection Error!").setMessage("You are not connected to Internet.").setIcon(R.mipmap.ic_launcher).setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        attemptExplore();
                    }
                }).setNegativeButton("Exit", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        getActivity().finish();
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        attemptExplore();
                    }
                }).show();
            }
        }
    }

    /**
     * Rebinds the rows on return, so they are bound again with current data; nothing happens
     * before the first page has built the adapter.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (exploreAdapter != null)
            exploreAdapter.notifyDataSetChanged();

    }

    @Override
    public void onLoadMore() {
        // A null already at the end means a load is in progress, so no second request starts;
        // loading also stops once the list reaches totalCount, or after the last page (-1).
        if (pageCount != -1 && image_lists.get(image_lists.size() - 1) != null && image_lists.size() < totalCount) {
            image_lists.add(null);
            // Inserting at the last index adds just the loading row instead of rebinding the whole
            // grid.
            exploreAdapter.notifyItemInserted(image_lists.size() - 1);
            attemptExplore();
        }
    }

    /**
     * Called through MainActivity.YourFragmentInterface; refreshes the rows like onResume does.
     */
    @Override
    public void fragmentBecameVisible() {
        if (exploreAdapter != null)
            exploreAdapter.notifyDataSetChanged();
    }
}
