/*
 * Shows sport images in a two-column grid, fetched one page at a time by posting to
 * "/editor_image_list", and fetches the next page when the adapter reports that the end was
 * reached. attemptExplore sends the current pageCount and screen size. onSuccess parses the reply
 * with Gson, builds the adapter for the first page and appends to the shared image_lists for later
 * pages. A trailing null in image_lists stands for the loading row: onLoadMore adds it before a
 * request and onSuccess removes it before appending. Any failure on the first page shows an inline
 * panel with tap-to-retry; on later pages it shows a dialog.
 */
package com.quabera.sportwallpaper;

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
import com.quabera.sportwallpaper.model.Image_list;
import com.quabera.sportwallpaper.model.ResponseImages;
import com.quabera.sportwallpaper.util.CheckNetwork;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

/**
 * Serves as the adapter's load-more listener and as the activity's visibility callback; both paths
 * work on the same image_lists and exploreAdapter.
 */
public class SecondFragment extends Fragment implements ExploreAdapter.OnLoadMoreListener, MainActivity.YourFragmentInterface {

    private Gson gson = new Gson();
    private RecyclerView recyclerViewExplore;
    private ExploreAdapter exploreAdapter;
    private LinearLayout linearLayoutExplore;
    private TextView textViewTryAgain;
    /**
     * textView carries the error message; textViewHide is shown for request or reply errors and
     * hidden for the offline case, so the two panels differ.
     */
    private TextView textView,textViewHide;
    /**
     * Images in display order; a trailing null marks the loading row that onLoadMore added while a
     * page request is pending.
     */
    private ArrayList<Image_list> image_lists = new ArrayList<>();
    /**
     * Page number sent with the next request. It starts at 1 and is replaced by the reply's
     * page_no after each successful page. The value 1 also selects the first-page UI paths, and -1
     * stops further loading.
     */
    private int pageCount = 1;
    /**
     * Upper bound on list size that onLoadMore checks; it grows as shown in onSuccess.
     */
    private int totalCount;
    private GridLayoutManager gridLayoutManager;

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
        // Items changing does not resize the RecyclerView itself, so it can skip a relayout of its
        // own bounds.
        recyclerViewExplore.setHasFixedSize(true);
        textViewHide = view.findViewById(R.id.textViewHide);
        gridLayoutManager = new GridLayoutManager(getActivity(), 2);
        // Footer rows take both columns and every other row takes one, so the loading row fills a
        // whole line of the grid.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return (exploreAdapter.getItemViewType(position) == ExploreAdapter.TYPE_FOOTER) ? 2 : 1;
            }

        });
        recyclerViewExplore.setLayoutManager(gridLayoutManager);
        Log.d("TAG", "onViewCreated: " + App.getSize());
        // Loads page 1 here; later pages come through onLoadMore and the retry handlers.
        attemptExplore();
    }

    /**
     * If a network is up, requests page pageCount; otherwise shows the offline message. Every
     * retry path calls this method again with whatever pageCount is then in force, so the same
     * page is asked for again.
     */
    private void attemptExplore() {
        if (CheckNetwork.isConnected(getActivity())) {
            RequestParams params = new RequestParams();
            // The size and page_no values form the request body together with the fixed "sport"
            // type.
            params.put("size", App.getSize());
            params.put("type", "sport");
            params.put("page_no", pageCount);
            App.post("/editor_image_list", params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    Log.d("TAG", "onSuccess: " + new String(responseBody));
                    // Once the screen is left there is nothing to show the reply on.
                    if (getActivity() == null)
                        return;

                    try {
                        // Malformed JSON, an empty body or a missing status_code throws here or
                        // just below. Every such parse failure therefore ends in the same catch as
                        // a bad status.
                        ResponseImages responseImages = gson.fromJson(new String(responseBody), ResponseImages.class);
                        // A status_code other than "1", or an empty image list, is an error,
                        // handled by the catch below.
                        if (responseImages.getStatus_code().equals("1")) {
                            if (responseImages.getImage_list() != null && responseImages.getImage_list().size() > 0) {
                                if (pageCount == 1) {
                                    // First page sets the bound to limit + 1 (a limit of 10 gives
                                    // 11); each later page raises it by the limit, so it grows
                                    // 11, 21, 31 as pages arrive.
                                    totalCount = responseImages.getLimit() + 1;
                                } else
                                    totalCount += responseImages.getLimit();

                                if (pageCount == 1) {
                                    image_lists = responseImages.getImage_list();
                                    // Hides the error panel from any earlier failed attempt now
                                    // that images are there.
                                    linearLayoutExplore.setVisibility(View.GONE);
                                    exploreAdapter = new ExploreAdapter(getActivity(), responseImages.getImage_list(), recyclerViewExplore);
                                    recyclerViewExplore.setAdapter(exploreAdapter);
                                    // From here on, scrolling to the end of the grid calls
                                    // onLoadMore on this fragment.
                                    exploreAdapter.setOnLoadMoreListener(SecondFragment.this);
                                    // The reply's page_no is what the next request sends, rather
                                    // than a local increment; -1 stops onLoadMore.
                                    pageCount = responseImages.getPage_no();

                                } else {
                                    // Removes the loading row before appending, so it doesn't end
                                    // up in the middle. For example, with 11 entries where index
                                    // 10 is null, removal leaves size 10 and notifyItemRemoved(10)
                                    // names the old last index.
                                    if (image_lists.get(image_lists.size() - 1) == null) {
                                        image_lists.remove(image_lists.size() - 1);
                                        exploreAdapter.notifyItemRemoved(image_lists.size());
                                    }
                                    Log.d("TAG", "onSuccess: " + gson.toJson(image_lists));

                                    image_lists.addAll(responseImages.getImage_list());

                                    // setLoaded is called only after the new entries are in the
                                    // list and the adapter has been told.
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

                        // On page 1 no grid exists yet, so the full panel replaces it. Later the
                        // grid stays on screen and a dialog asks instead. After a later-page
                        // failure the null loading row stays in image_lists, which keeps
                        // onLoadMore blocked until a retry succeeds and onSuccess removes it.
                        if (pageCount == 1) {

                            linearLayoutExplore.setVisibility(View.VISIBLE);
                            // An earlier offline try may have left its own message here.
                            textView.setText(R.string.something_went_wrong);
                            textViewHide.setVisibility(View.VISIBLE);

                            // Each failure sets a fresh listener, which replaces any earlier one
                            // on the same view.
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
                                            // Retries only while more pages are expected; a
                                            // pageCount of -1 means none.
                                            if (pageCount != -1)
                                                attemptExplore();
                                        }
                                    }).setNegativeButton("Exit", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // Exit closes the whole activity, not just the dialog.
                                    getActivity().finish();
                                }
                            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                // Dismissing the dialog with back or an outside tap retries just
                                // as the button does.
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
                    // Transport errors and non-2xx replies arrive here and get the same first-page
                    // panel or later-page dialog as a bad reply in onSuccess.
                    Log.d("TAG", "onFailure: " + error);
                    if (getActivity() == null)
                        return;


                    if (pageCount == 1) {

                        linearLayoutExplore.setVisibility(View.VISIBLE);
                        textView.setText(R.string.something_went_wrong);
                        textViewHide.setVisibility(View.VISIBLE);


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
        } else {


            // The offline case keeps pageCount unchanged, so the retry asks for the same page once
            // a network is back.
            if (pageCount == 1) {

                linearLayoutExplore.setVisibility(View.VISIBLE);



                textView.setText("You are not connected to Internet.");

                // Hidden here so the offline panel shows only the connection message.
                textViewHide.setVisibility(View.GONE);

                textViewTryAgain.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        attemptExplore();
                    }
                });

            } else {
                new AlertDialog.Builder(getActivity(), R.style.AppTheme_Dialog)
                        .setTitle("Connection Error!")
                        .setMessage("You are not connected to Internet.")
                        .setIcon(R.mipmap.ic_launcher)
                        .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Unlike the reply-error dialogs, these retries do not check for
                                // -1 before calling again.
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
                }).show();

            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();

        // exploreAdapter stays null until the first page arrives, so the redraw is skipped before
        // then.
        if (exploreAdapter != null)
            exploreAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLoadMore() {
        // A null last entry means a page request is already in flight, so a second loading row and
        // request are not started; after the last page (-1) nothing more is asked for.
        if (pageCount != -1 && image_lists.get(image_lists.size() - 1) != null) {
            // Grows the list only below totalCount. For example, after a first page of 10 with
            // limit 10, totalCount is 11, so size 10 asks for page 2.
            if (image_lists.size() < totalCount) {

                // This null is the loading row and also the guard checked at the top of this
                // method, which stops a second concurrent request.
                image_lists.add(null);
                exploreAdapter.notifyItemInserted(image_lists.size() - 1);

                attemptExplore();
            }
        }
    }

    @Override
    public void fragmentBecameVisible() {
        if (exploreAdapter != null)
            exploreAdapter.notifyDataSetChanged();
    }
}
