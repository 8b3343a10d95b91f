/*
 * Shows car images in a two-column grid, fetched page by page from the "/editor_image_list"
 * endpoint, with a footer cell that spans the full width. onViewCreated sets up the grid and makes
 * the first request. attemptExplore posts size, type and pageCount, then either builds the adapter
 * or appends to the list. When the adapter reaches the end it calls onLoadMore, which adds a null
 * placeholder and asks for the next page. The fields pageCount, totalCount and image_lists are
 * shared by these callbacks; pageCount == 1 decides whether an error shows the inline retry panel
 * or a dialog.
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
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.quabera.carwallpaper.model.Image_list;
import com.quabera.carwallpaper.model.ResponseImages;
import com.quabera.carwallpaper.util.CheckNetwork;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

public class SecondFragment extends Fragment implements ExploreAdapter.OnLoadMoreListener, MainActivity.YourFragmentInterface {

    /**
     * One Gson instance parses every reply and also serialises the list for the debug log.
     */
    private Gson gson = new Gson();
    private RecyclerView recyclerViewExplore;
    private GridLayoutManager gridLayoutManager;
    /**
     * On the first page this becomes the reply's own list object, and later pages are appended to
     * it; a trailing null marks a page request in flight.
     */
    private ArrayList<Image_list> image_lists = new ArrayList<>();
    /**
     * Page to request next; it starts at 1 for the first load, then takes the page_no the server
     * returns, and -1 is treated as meaning no further page.
     */
    private int pageCount = 1;
    /**
     * Ceiling that onLoadMore compares the list size against; it is derived from the server's
     * limit in onSuccess.
     */
    private int totalCount;
    private ExploreAdapter exploreAdapter;
    private LinearLayout linearLayoutExplore;
    private TextView textViewTryAgain,textView,textViewHide;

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
        recyclerViewExplore.setHasFixedSize(true);
        textViewHide = view.findViewById(R.id.textViewHide);
        gridLayoutManager = new GridLayoutManager(getActivity(), 2);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // A footer item takes both of the two columns, every other item one; this runs
                // only after the adapter is attached in onSuccess, so exploreAdapter is set by
                // then.
                return (exploreAdapter.getItemViewType(position) == ExploreAdapter.TYPE_FOOTER) ? 2 : 1;
            }
        });
        recyclerViewExplore.setLayoutManager(gridLayoutManager);

        Log.d("TAG", "onViewCreated: "+App.getSize());
        // First request, with pageCount still 1.
        attemptExplore();
    }

    /**
     * Requests the page held in pageCount; the outcomes are a parsed success, a request failure,
     * or no network, and each error path branches on whether the first page is still loading.
     */
    private void attemptExplore() {
        if (CheckNetwork.isConnected(getActivity())) {
            RequestParams requestParams = new RequestParams();
            requestParams.put("size", App.getSize());
            requestParams.put("type", "Cars");
            // The server is asked for pageCount, but the next value is taken from its reply, not
            // incremented here.
            requestParams.put("page_no", pageCount);
            App.post("/editor_image_list", requestParams, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    Log.d("TAG", "onSuccess: " + new String(responseBody));
                    // Once the screen is left there is nothing to show the reply on.
                    if (getActivity() == null)
                        return;
                    try {
                        ResponseImages responseImages = gson.fromJson(new String(responseBody), ResponseImages.class);

                        // A status code other than "1", an empty or null page, a null body or
                        // status are all errors, handled by the catch below.
                        if (responseImages.getStatus_code().equals("1")) {

                            if (responseImages.getImage_list() != null && responseImages.getImage_list().size() > 0) {
                                if (pageCount == 1) {
                                    // The first page sets the ceiling to limit + 1, so with a
                                    // limit of 10 and 10 items, 10 < 11 and onLoadMore may still
                                    // fire.
                                    totalCount = responseImages.getLimit() + 1;
                                } else {
                                    // Each later page raises the ceiling by the server's limit.
                                    // For example, 11 becomes 21 after page 2 and 31 after page 3.
                                    totalCount = totalCount + responseImages.getLimit();
                                }
                                if (pageCount == 1) {
                                    // The same list object is kept in image_lists and handed to
                                    // the adapter below.
                                    image_lists = responseImages.getImage_list();
                                    linearLayoutExplore.setVisibility(View.GONE);
                                    exploreAdapter = new ExploreAdapter(getActivity(), responseImages.getImage_list(), recyclerViewExplore);
                                    recyclerViewExplore.setAdapter(exploreAdapter);
                                    // The listener is registered only after a non-empty first
                                    // page, so onLoadMore's get(size - 1) always has an item to
                                    // read.
                                    exploreAdapter.setOnLoadMoreListener(SecondFragment.this);
                                    pageCount = responseImages.getPage_no();
                                } else {
                                    // This removes the placeholder onLoadMore added: with 10
                                    // images plus null, removal leaves size 10, which is the old
                                    // index of the null.
                                    if (image_lists.get(image_lists.size() - 1) == null) {
                                        image_lists.remove(image_lists.size()-1);
                                        exploreAdapter.notifyItemRemoved(image_lists.size());
                                    }
                                    Log.d("TAG", "onSuccess: " + gson.toJson(image_lists));
                                    image_lists.addAll(responseImages.getImage_list());
                                    // The whole grid is redrawn after appending, and setLoaded is
                                    // called only once the new items are in the list.
                                    exploreAdapter.notifyDataSetChanged();
                                    exploreAdapter.setLoaded();
                                    pageCount = responseImages.getPage_no();
                                }
                            } else {
                                throw new IllegalStateException("No images in the reply");
                            }
                        } else {
                            throw new IllegalStateException("Status " + responseImages.getStatus_code());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // While nothing is shown yet, the inline panel offers a retry instead of a
                        // dialog.
                        if (pageCount == 1) {
                            linearLayoutExplore.setVisibility(View.VISIBLE);
                            textViewTryAgain.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    attemptExplore();
                                }
                            });
                        } else {
                            // On later pages, Retry or cancelling the dialog requests the same
                            // page again unless pageCount is -1, and Exit finishes the activity.
                            new AlertDialog.Builder(getActivity(), R.style.AppTheme_Dialog)
                                    .setMessage("Something went wrong, Please try again.")
                                    .setIcon(R.mipmap.ic_launcher)
                                    .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (pageCount != -1)
                                                attemptExplore();
                                        }
                                    })
                                    .setNegativeButton("Exit", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            getActivity().finish();
                                        }
                                    })
                                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            if (pageCount != -1)
                                                attemptExplore();
                                        }
                                    })
                                    .show();
                        }
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    Log.d("TAG", "onFailure: " + error);
                    if (getActivity() == null)
                        return;
                    // Same split as the parse error path: the inline panel for the first page, a
                    // dialog for later ones.
                    if (pageCount == 1) {
                        linearLayoutExplore.setVisibility(View.VISIBLE);
                        textViewTryAgain.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                attemptExplore();
                            }
                        });
                    } else {
                        new AlertDialog.Builder(getActivity(), R.style.AppTheme_Dialog)
                                .setMessage("Something went wrong, Please try again.")
                                .setIcon(R.mipmap.ic_launcher)
                                .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (pageCount != -1)
                                            attemptExplore();
                                    }
                                })
                                .setNegativeButton("Exit", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        getActivity().finish();
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        if (pageCount != -1)
                                            attemptExplore();
                                    }
                                })
                                .show();
                    }
                }
            });
        } else if(pageCount == 1) {
            // With no network on the first load, the panel shows the offline message and hides
            // textViewHide.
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
            // With no network on a later page, Retry and cancel call attemptExplore without
            // checking for -1.
            new AlertDialog.Builder(getActivity(), R.style.AppTheme_Dialog)
                    .setTitle("Connection Error!")
                    .setMessage("You are not connected to Internet.")
                    .setIcon(R.mipmap.ic_launcher)
                    .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            attemptExplore();
                        }
                    })
                    .setNegativeButton("Exit", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            getActivity().finish();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            attemptExplore();
                        }
                    })
                    .show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Null until the first page has loaded, so there is nothing to redraw before then.
        if(exploreAdapter!=null) {
            exploreAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onLoadMore() {
        // A null last item means a request is already in flight, so this check prevents duplicate
        // requests. The size check stops loading once totalCount has been reached, and the page
        // check once the server has sent its last page (-1).
        if (pageCount != -1 && image_lists.get(image_lists.size() - 1) != null && image_lists.size() < totalCount) {
            // The null is appended before the request, and its index, size - 1, is what
            // notifyItemInserted receives.
            image_lists.add(null);
            exploreAdapter.notifyItemInserted(image_lists.size() - 1);
            attemptExplore();
        }
    }

    @Override
    public void fragmentBecameVisible() {
       // Called through MainActivity's interface when this page is shown again; it only redraws
       // items that are already loaded.
       if(exploreAdapter!=null) {
           exploreAdapter.notifyDataSetChanged();
       }
    }
}
