/*
 * Shows a two-column grid of nature images fetched page by page from the /editor_image_list
 * endpoint, with a full-width row for the adapter's footer type. onViewCreated sets up the grid
 * and makes the first request. Each successful reply either builds the ExploreAdapter (first page)
 * or appends to the same list, and the fragment registers itself with the adapter as its load-more
 * listener. The fields pageCount, totalCount and image_lists are shared by these callbacks and
 * decide whether another request may start. Failures show an inline try-again panel on the first
 * page and a retry dialog on later pages.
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
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.quabera.wallpaper.model.Image_list;
import com.quabera.wallpaper.model.ResponseImages;
import com.quabera.wallpaper.util.CheckNetwork;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

public class SecondFragment extends Fragment implements ExploreAdapter.OnLoadMoreListener, MainActivity.YourFragmentInterface {
    private GridLayoutManager gridLayoutManager;
    /**
     * Upper bound on image_lists.size() checked by onLoadMore; it stays zero until the first page
     * succeeds, so no further page is requested before then.
     */
    private int totalCount;
    private Gson gson = new Gson();
    private RecyclerView recyclerViewExplore;
    private TextView textViewTryAgain, textView, textViewHide;
    private LinearLayout linearLayoutExplore;
    /**
     * Holds the images shown by the grid; after the first page it is the same list object passed
     * to the adapter, and a trailing null entry marks a page that is being loaded.
     */
    private ArrayList<Image_list> image_lists = new ArrayList<>();
    private ExploreAdapter exploreAdapter;
    /**
     * Page number sent as page_no; 1 selects the first-page paths throughout, each success
     * replaces it with the reply's page_no, and -1 blocks both onLoadMore and the retries in the
     * failed-request dialogs.
     */
    private int pageCount = 1;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is inflated without attaching it to the container, since the fragment manager
        // adds the returned view itself.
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
        // The lookup reads exploreAdapter, which stays null until the first page has been shown.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // view type 3 spans the full width of the grid
                return exploreAdapter.getItemViewType(position) == ExploreAdapter.TYPE_FOOTER ? 2 : 1;
            }
        });
        recyclerViewExplore.setLayoutManager(gridLayoutManager);
        Log.d("TAG", "onViewCreated: " + App.getSize());
        // The first request goes out with pageCount 1, so its outcome is handled by the first-page
        // branches.
        attemptExplore();
    }

    /**
     * Sends one page request when a network is available and routes every outcome back to the UI;
     * the same method serves the first load, onLoadMore and all retry buttons, with pageCount
     * deciding which branch handles the result.
     */
    private void attemptExplore() {
        if (CheckNetwork.isConnected(getActivity())) {
            RequestParams requestParams = new RequestParams();
            requestParams.put("size", App.getSize());
            requestParams.put("type", "nature");
            requestParams.put("page_no", pageCount);
            App.post("/editor_image_list", requestParams, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    Log.d("TAG", "onSuccess: " + new String(responseBody));
                    // Once the screen is left there is nothing to show the reply on.
                    if (getActivity() == null)
                        return;
                    try {
                        // A reply that does not parse to an object, or one with a null status,
                        // throws here and lands in the catch below just like the explicit throws.
                        ResponseImages responseImages = gson.fromJson(new String(responseBody), ResponseImages.class);
                        if (responseImages.getStatus_code().equals("1")) {
                            if (responseImages.getImage_list() != null && responseImages.getImage_list().size() > 0) {
                                if (pageCount == 1) {
                                    // The first page sets the cap onLoadMore checks against, limit
                                    // + 1. For example, a limit of 10 gives 11, and each later
                                    // page adds the limit again (11, 21, 31...).
                                    totalCount = responseImages.getLimit() + 1;
                                } else {
                                    totalCount = totalCount + responseImages.getLimit();
                                }
                                if (pageCount == 1) {
                                    // The reply's list object is both kept in image_lists and
                                    // handed to the adapter below; later pages append to this same
                                    // object.
                                    image_lists = responseImages.getImage_list();
                                    linearLayoutExplore.setVisibility(View.GONE);
                                    exploreAdapter = new ExploreAdapter(getActivity(), responseImages.getImage_list(), recyclerViewExplore);
                                    recyclerViewExplore.setAdapter(exploreAdapter);
                                    exploreAdapter.setOnLoadMoreListener(SecondFragment.this);
                                    // From here on pageCount is no longer 1, so further replies
                                    // and failures take the later-page branches.
                                    pageCount = responseImages.getPage_no();
                                } else {
                                    // drop the loading placeholder added by onLoadMore
                                    if (image_lists.get(image_lists.size() - 1) == null) {
                                        image_lists.remove(image_lists.size() - 1);
                                        // After the removal size() equals the placeholder's old
                                        // index: 10 images plus the null give size 11, and
                                        // removing the null leaves size 10, so position 10 is
                                        // reported.
                                        exploreAdapter.notifyItemRemoved(image_lists.size());
                                    }
                                    Log.d("TAG", "onSuccess: " + gson.toJson(image_lists));
                                    image_lists.addAll(responseImages.getImage_list());
                                    exploreAdapter.notifyDataSetChanged();
                                    exploreAdapter.setLoaded();
                                    // The reply's page_no becomes the value sent in the next
                                    // request.
                                    pageCount = responseImages.getPage_no();
                                }
                            } else {
                                // An empty or missing image list counts as a failure, so the catch
                                // shows the try-again panel or the retry dialog.
                                throw new IllegalStateException("No images in the reply");
                            }
                        } else {
                            throw new IllegalStateException("Status " + responseImages.getStatus_code());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // On a later page the trailing null from onLoadMore stays in the list, so
                        // onLoadMore will not start another request and only this dialog's Retry
                        // or cancel asks again; a later success removes the null.
                        if (pageCount == 1) {
                            linearLayoutExplore.setVisibility(View.VISIBLE);
                            textViewTryAgain.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    attemptExplore();
                                }
                            });
                        } else {
                            new AlertDialog.Builder(getActivity(), R.style.AppTheme_Dialog)
                                    .setMessage("Something went wrong, Please try again.")
                                    .setIcon(R.mipmap.ic_launcher)
                                    .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            // Retry and cancel both request again unless the last
                                            // page was reached.
                                            if (pageCount != -1)
                                                attemptExplore();
                                        }
                                    })
                                    .setNegativeButton("Exit", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            dialog.dismiss();
                                            // Exit closes the host activity, not just this
                                            // fragment.
                                            getActivity().finish();
                                        }
                                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialogInterface) {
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
                    // Network and HTTP errors get the same handling as a bad reply in onSuccess.
                    if (pageCount == 1) {
                        linearLayoutExplore.setVisibility(View.VISIBLE);
                        textViewTryAgain.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                attemptExplore();
                            }
                        });
                    } else {
                        new AlertDialog.Builder(getActivity(), R.style.AppTheme_Dialog)
                                .setMessage("Something went wrong, Please try again.")
                                .setIcon(R.mipmap.ic_launcher)
                                .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        if (pageCount != -1)
                                            attemptExplore();
                                    }
                                })
                                .setNegativeButton("Exit", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                        getActivity().finish();
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialogInterface) {
                                        if (pageCount != -1)
                                            attemptExplore();
                                    }
                                })
                                .show();
                    }
                }
            });
        } else {
            // Offline on the first page, the panel text is switched to the connection message and
            // textViewHide is hidden; the try-again click repeats the connectivity check.
            if (pageCount == 1) {
                linearLayoutExplore.setVisibility(View.VISIBLE);
                textView.setText("You are not connected to Internet.");
                textViewHide.setVisibility(View.GONE);
                textViewTryAgain.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        attemptExplore();
                    }
                });
            } else {
                // Offline on a later page, the trailing placeholder also stays in the list until a
                // retry succeeds.
                new android.app.AlertDialog.Builder(getActivity(), R.style.AppTheme_Dialog)
                        .setTitle("Connection Error!")
                        .setMessage("You are not connected to Internet.")
                        .setIcon(R.mipmap.ic_launcher)
                        .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                attemptExplore();
                            }
                        })
                        .setNegativeButton("Exit", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                getActivity().finish();
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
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
        // The adapter exists only after the first page has loaded, so the refresh is skipped
        // before then.
        if (exploreAdapter != null) {
            exploreAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onLoadMore() {
        // A trailing null means a page is already loading, so nothing is added twice. Loading also
        // stops once the list reaches totalCount, or after the last page (-1). The list must not be
        // empty here, or get(size - 1) throws.
        if (pageCount != -1 && image_lists.get(image_lists.size() - 1) != null && image_lists.size() < totalCount) {
            // null entry shows the loading row until the next page arrives
            image_lists.add(null);
            // With 10 images from a limit of 10, the null lands at index 10 and size becomes 11,
            // equal to totalCount 11, so no further load can start until the reply raises
            // totalCount to 21 and the list to 20.
            exploreAdapter.notifyItemInserted(image_lists.size() - 1);
            // The reply to this request is handled by the later-page branch because pageCount is
            // no longer 1.
            attemptExplore();
        }
    }

    @Override
    public void fragmentBecameVisible() {
        // Same null-guarded refresh as onResume, for the fragmentBecameVisible callback.
        if (exploreAdapter != null) {
            exploreAdapter.notifyDataSetChanged();
        }
    }
}
