/*
 * Shows a two-column grid of images fetched page by page from the server's /editor_image_list
 * endpoint. attemptExplore sends the current pageCount; a good first reply builds the adapter, and
 * each later reply is appended to image_lists. The reply's page_no becomes the next pageCount.
 * When the adapter calls onLoadMore, a null placeholder row is appended and attemptExplore runs
 * again; the success path removes that placeholder before appending the new page. Errors and lost
 * connectivity show the inline retry panel while no page has loaded yet, and a Retry/Exit dialog
 * after that.
 */
package com.quabera.changerrandomlywallpaper;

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
import com.quabera.changerrandomlywallpaper.model.Image_list;
import com.quabera.changerrandomlywallpaper.model.ResponseImages;
import com.quabera.changerrandomlywallpaper.util.CheckNetwork;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

/**
 * Also implements MainActivity's interface, so fragmentBecameVisible can redraw the grid when the
 * fragment is shown.
 */
public class SecondFragment extends Fragment implements ExploreAdapter.OnLoadMoreListener, MainActivity.YourFragmentInterface {
    private Gson gson = new Gson();
    private LinearLayout linearLayoutExplore;
    private TextView textViewTryAgain, textViewHide, textView;
    private RecyclerView recyclerViewExplore;
    private GridLayoutManager gridLayoutManager;
    private ExploreAdapter exploreAdapter;
    /**
     * Holds the shown images, plus one trailing null while a further page is loading. After the
     * first page it is the list taken from that reply.
     */
    private ArrayList<Image_list> image_lists = new ArrayList<>();
    /**
     * pageCount is the page_no sent with the next request. It starts at 1, which is also how the
     * code tells that no page has loaded yet. Each good reply replaces it with that reply's
     * page_no, and -1 is treated as no further page. totalCount is the size cap that onLoadMore
     * checks.
     */
    private int pageCount = 1, totalCount;

    public SecondFragment() {
        // Required empty public constructor
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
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
        // Two columns, so each image cell takes half the width.
        gridLayoutManager = new GridLayoutManager(getActivity(), 2);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // A footer row spans both columns and every other row spans one, so the footer
                // sits on its own full-width line.
                return (exploreAdapter.getItemViewType(position) == ExploreAdapter.TYPE_FOOTER ? 2 : 1);
            }
        });

        recyclerViewExplore.setLayoutManager(gridLayoutManager);
        Log.d("TAG", "onViewCreated: " + App.getSize());
        // The first request goes out with pageCount 1.
        attemptExplore();

    }

    /**
     * Requests one page, or reports that there is no connection. Success and failure both branch
     * on pageCount == 1 to pick between the inline panel and a dialog. Every retry path calls this
     * method again with the same pageCount, so the page that failed is the one asked for again.
     */
    private void attemptExplore() {
        if (CheckNetwork.isConnected(getActivity())) {
            RequestParams requestParams = new RequestParams();
            // The size comes from App.getSize() and is sent with every page, together with a fixed
            // type string and the page number.
            requestParams.put("size", App.getSize());
            requestParams.put("type", "Wallpaper Changer Randomly");
            requestParams.put("page_no", pageCount);
            App.post("/editor_image_list", requestParams, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int i, Header[] headers, byte[] bytes) {
                    Log.d("TAG", "onSuccess: " + new String(bytes));
                    // Once the screen is left there is nothing to show the reply on.
                    if (getActivity() == null)
                        return;
                    try {
                        // Malformed JSON makes Gson throw, and a null status_code throws on
                        // equals. Both land in the catch below, just like an empty list.
                        ResponseImages responseImages = gson.fromJson(new String(bytes), ResponseImages.class);
                        // Any other status, or an empty or null list, is an error, handled by the
                        // catch below.
                        if (responseImages.getStatus_code().equals("1") && responseImages.getImage_list() != null &&
                                responseImages.getImage_list().size() > 0) {
                            if (pageCount == 1) {
                                // totalCount caps how far onLoadMore may grow the list. For
                                // example, a limit of 20 gives 21, and each later page then adds
                                // the limit again (21, 41, 61, ...).
                                totalCount = responseImages.getLimit() + 1;
                            } else {
                                totalCount = totalCount + responseImages.getLimit();
                            }
                            if (pageCount == 1) {
                                // The first page's list becomes image_lists itself, so onLoadMore
                                // and later pages work on this list object.
                                image_lists = responseImages.getImage_list();
                                // Hides the retry panel in case an earlier attempt showed it.
                                linearLayoutExplore.setVisibility(View.GONE);
                                // The adapter is created only here, once per fragment view. Later
                                // pages reuse it through notifications.
                                exploreAdapter = new ExploreAdapter(getActivity(), responseImages.getImage_list(), recyclerViewExplore);
                                recyclerViewExplore.setAdapter(exploreAdapter);
                                exploreAdapter.setOnLoadMoreListener(SecondFragment.this);
                                // The server chooses the next page number. If it returns -1,
                                // onLoadMore stops asking and the retry dialogs stop retrying.
                                pageCount = responseImages.getPage_no();
                            } else {
                                // Removes the null placeholder that onLoadMore appended before
                                // this request. The notified position is the new size. For
                                // example, 21 entries with null at index 20 become 20 entries, so
                                // position 20 is the removed row.
                                if (image_lists.get(image_lists.size() - 1) == null) {
                                    image_lists.remove(image_lists.size() - 1);
                                    exploreAdapter.notifyItemRemoved(image_lists.size());
                                }
                                Log.d("TAG", "onSuccess: " + gson.toJson(image_lists));
                                image_lists.addAll(responseImages.getImage_list());
                                // Appended items are announced with a full refresh rather than a
                                // ranged insert.
                                exploreAdapter.notifyDataSetChanged();
                                // Called after the new data is announced, following the adapter's
                                // load-more contract.
                                exploreAdapter.setLoaded();
                                pageCount = responseImages.getPage_no();
                            }
                        } else {
                            throw new IllegalStateException("No images in the reply");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // With no page shown yet, the inline panel is used, and tapping Try again
                        // repeats the first request.
                        if (pageCount == 1) {
                            linearLayoutExplore.setVisibility(View.VISIBLE);
                            textViewTryAgain.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    attemptExplore();
                                }
                            });
                        } else {
                            // On later pages the null placeholder is still in image_lists. This
                            // keeps onLoadMore from firing again until a retry succeeds and the
                            // success path removes it.
                            new AlertDialog.Builder(getActivity(), R.style.AppTheme_Dialog)
                                    .setMessage("Something went wrong, Please try again.")
                                    .setIcon(R.mipmap.ic_launcher)

                                    .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            // Retrying is skipped once pageCount is -1.
                                            if (pageCount != -1) {
                                                attemptExplore();
                                            }
                                        }
                                    })
                                    .setNegativeButton("Exit", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            dialogInterface.dismiss();
                                            // Exit closes the whole activity, not just the dialog.
                                            getActivity().finish();
                                        }
                                    })
                                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            // Dismissing the dialog by back or an outside tap also
                                            // retries.
                                            if (pageCount != -1) {
                                                attemptExplore();
                                            }
                                        }
                                    })
                                    .show();
                        }
                    }
                }

                @Override
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                    Log.d("TAG", "onFailure: " + throwable);
                    if (getActivity() == null)
                        return;
                    // A transport or HTTP failure is handled exactly like an unusable reply in
                    // onSuccess.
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
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        if (pageCount != -1) {
                                            attemptExplore();
                                        }
                                    }
                                })
                                .setNegativeButton("Exit", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                        getActivity().finish();
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        if (pageCount != -1) {
                                            attemptExplore();
                                        }
                                    }
                                })
                                .show();
                    }
                }
            });
        } else {
            // Without a connection on the first page, the panel shows the offline text and hides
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

                // On later pages a titled Connection Error dialog appears. Its Retry and cancel
                // actions call attemptExplore without the -1 check used in the other dialogs.
                new AlertDialog.Builder(getActivity(), R.style.AppTheme_Dialog)
                        .setTitle("Connection Error!")
                        .setMessage("You are not connected to Internet.")
                        .setIcon(R.mipmap.ic_launcher)

                        .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                attemptExplore();
                            }
                        })
                        .setNegativeButton("Exit", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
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
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws every row on resume, if the first page has already built the adapter.
        if (exploreAdapter != null)
            exploreAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLoadMore() {
        // Runs only before the last page (-1), when the last item is real, which means no page is
        // already loading, and the cap has not been reached. This prevents duplicate loading rows
        // and duplicate requests.
        if (pageCount != -1 && image_lists.get(image_lists.size() - 1) != null && image_lists.size() < totalCount) {
            // The null entry is the loading placeholder. It also makes the second condition above
            // false until the page arrives.
            image_lists.add(null);
            // Notifies the new last index. For example, 20 images become 21 entries with null at
            // index 20.
            exploreAdapter.notifyItemInserted(image_lists.size() - 1);
            attemptExplore();
        }
    }

    @Override
    public void fragmentBecameVisible() {
        // Redraws the grid when MainActivity reports the fragment as visible. Before the first
        // page arrives there is no adapter, and nothing happens.
        if (exploreAdapter != null)
            exploreAdapter.notifyDataSetChanged();
    }
}
