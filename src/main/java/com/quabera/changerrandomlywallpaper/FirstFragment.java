/*
 * Loads the wallpaper feed page by page from the server and shows it in a two-column grid through
 * ExploreAdapter. attemptExplore posts the page number held in pageCount. On page 1 the reply's
 * list becomes image_lists, with ad slots of view type 2 inserted, and later pages are appended to
 * it, with more ad slots added as the list grows past adInt. The full image paths from each reply
 * are merged into a JSON list saved with PrefUtils.setChange. ExploreAdapter calls onLoadMore near
 * the end of the list, which appends a null loading row and requests the next page; totalCount and
 * a page number of -1 stop further requests. Failures show a retry screen on the first page and a
 * retry dialog on later ones.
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
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.quabera.changerrandomlywallpaper.model.Image_list;
import com.quabera.changerrandomlywallpaper.model.ResponseImages;
import com.quabera.changerrandomlywallpaper.util.CheckNetwork;
import com.quabera.changerrandomlywallpaper.util.PrefUtils;

import cz.msebera.android.httpclient.Header;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class FirstFragment extends Fragment implements ExploreAdapter.OnLoadMoreListener, MainActivity.YourFragmentInterface {

    private RecyclerView recyclerViewExplore;
    private LinearLayout linearLayoutExplore;
    private ExploreAdapter exploreAdapter;
    private TextView textViewTryAgain;
    private TextView textView, textViewHide;
    private GridLayoutManager gridLayoutManager;
    /**
     * Gson needs this TypeToken to read the stored JSON back as a List<String>, since the element
     * type is erased at runtime.
     */
    Type type = new TypeToken<List<String>>() {
    }.getType();
    private Gson gson = new Gson();
    /**
     * Full image paths already recorded; reloaded from preferences on each successful reply,
     * extended, and saved back at the end of that reply.
     */
    private ArrayList<String> strings;
    /**
     * Rows of the grid: images, ad slots of view type 2, and, while a page is loading, a trailing
     * null that stands for the loading row.
     */
    private ArrayList<Image_list> image_lists = new ArrayList<>();
    /**
     * page_no sent with the next request. Each successful reply replaces it with its own page_no,
     * and -1 there blocks onLoadMore and the error retries.
     */
    private int pageCount = 1;
    private int totalCount;
    /**
     * List index at which the next ad slot is inserted; it moves on by 11 each time an ad is
     * added.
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
        recyclerViewExplore.setHasFixedSize(true);
        gridLayoutManager = new GridLayoutManager(getActivity(), 2);
        // Rows at indexes divisible by 11, where the ads are placed, and the footer span both
        // columns, while every other row takes one. With ads at 0, 11 and 22, each full-width ad
        // is followed by ten images laid out in five pairs.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (image_lists != null) {
                    return ((position % 11 == 0) || (exploreAdapter.getItemViewType(position) == ExploreAdapter.TYPE_FOOTER)) ? 2 : 1;
                }
                return (exploreAdapter.getItemViewType(position) == ExploreAdapter.TYPE_FOOTER) ? 2 : 1;
            }
        });
        recyclerViewExplore.setLayoutManager(gridLayoutManager);
        Log.d("TAG", "onViewCreated: " + App.getSize());
        attemptExplore();
    }

    private void attemptExplore() {
        // When offline no request is made; the branch at the end shows the same screen or dialog,
        // but its retries do not check for -1.
        if (CheckNetwork.isConnected(getActivity())) {
            RequestParams requestParams = new RequestParams();
            requestParams.put("size", App.getSize());
            requestParams.put("type", "Wallpaper Changer Randomly");
            requestParams.put("page_no", pageCount);
            // The request carries the size from App.getSize(), a fixed type string and the current
            // page number.
            App.post("/image_list", requestParams, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    Log.d("TAG", "onSuccess: " + new String(responseBody));
                    // Once the screen is left there is nothing to show the reply on.
                    if (getActivity() == null)
                        return;
                    try {
                        // Any parse error, a null status code, or the IllegalStateException thrown
                        // below falls into the catch, which shows the same retry screen or dialog
                        // as a network failure.
                        ResponseImages responseImages = gson.fromJson(new String(responseBody), ResponseImages.class);
                        if (responseImages.getStatus_code().equals("1")
                                && responseImages.getImage_list() != null
                                && responseImages.getImage_list().size() > 0) {
                            // The stored path list is read afresh so the paths of this page are
                            // merged into what is saved, not into a copy from an earlier page.
                            if (PrefUtils.getChange(getActivity()).equals("")) {
                                strings = new ArrayList<>();
                            } else {
                                strings = gson.fromJson(PrefUtils.getChange(getActivity()), type);
                            }
                            // On page 1 an ad slot of view type 2 is inserted at every index
                            // divisible by 11. Inserting at i moves the real item to i+1, so the
                            // loop visits that item again; the contains check keeps its path from
                            // being added twice. Afterwards index 0 is an ad, 1 to 10 are images,
                            // and 11 is the next ad; adInt keeps that next slot for later pages.
                            if (pageCount == 1) {
                                image_lists = responseImages.getImage_list();
                                for (int i = 0; i < image_lists.size(); i++) {
                                    if (!strings.contains(image_lists.get(i).getImg_full_path())) {
                                        strings.add(image_lists.get(i).getImg_full_path());
                                    }
                                    if (i % adInt == 0) {
                                        Image_list image_list = new Image_list();
                                        image_list.setViewType(2);
                                        image_lists.add(i, image_list);
                                        adInt = i + 11;
                                    }
                                }
                                linearLayoutExplore.setVisibility(View.GONE);
                                // The adapter is built from getImage_list(), the same call whose
                                // result image_lists holds. Later pages only change image_lists
                                // and notify, so their rows reach the grid only while the adapter
                                // holds this same list object.
                                exploreAdapter = new ExploreAdapter(getActivity(), responseImages.getImage_list(), recyclerViewExplore);
                                recyclerViewExplore.setAdapter(exploreAdapter);
                                exploreAdapter.setOnLoadMoreListener(FirstFragment.this);
                                // The page_no of this reply becomes the page asked for by the next
                                // request.
                                pageCount = responseImages.getPage_no();
                            } else {
                                // Drops the loading row that onLoadMore appended. After the
                                // removal the size equals the old last index, which is the
                                // position passed to notifyItemRemoved.
                                if (image_lists.get(image_lists.size() - 1) == null) {
                                    image_lists.remove(image_lists.size() - 1);
                                    exploreAdapter.notifyItemRemoved(image_lists.size());
                                }
                                Log.d("TAG", "onSuccess: " + gson.toJson(image_lists));
                                // With 20 images on page 1, the list holds 22 rows and adInt is
                                // 22. Appending 20 more gives 42 rows; at index 22 an ad is
                                // inserted and adInt becomes 33, then at 33 another and adInt
                                // becomes 44, ending with 44 rows. Whenever i equals a non-zero
                                // adInt, the modulo test holds, so only the index match decides.
                                image_lists.addAll(responseImages.getImage_list());
                                for (int i = 0; i < image_lists.size(); i++) {
                                    // The whole list is walked again; only rows of view type 1
                                    // contribute a path, so ad slots are skipped, and paths
                                    // already recorded are not added twice.
                                    if (image_lists.get(i).getViewType() == 1 && !strings.contains(image_lists.get(i).getImg_full_path())) {
                                        strings.add(image_lists.get(i).getImg_full_path());
                                    }
                                    if (i == adInt && i % adInt == 0) {
                                        Image_list image_list = new Image_list();
                                        image_list.setViewType(2);
                                        image_lists.add(i, image_list);
                                        adInt = adInt + 11;
                                    }
                                }
                                exploreAdapter.notifyDataSetChanged();
                                exploreAdapter.setLoaded();
                                pageCount = responseImages.getPage_no();
                            }
                            // totalCount is the upper bound that stops onLoadMore: one past the
                            // rows now held, ads included.
                            totalCount = image_lists.size() + 1;
                            PrefUtils.setChange(getActivity(), gson.toJson(strings));
                        } else {
                            // A non-1 status or an empty list is an error like any other bad reply.
                            throw new IllegalStateException("No images in the reply");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // On page 1 nothing has been shown yet, so the full-screen message with
                        // its try-again link is used; later pages keep the grid and raise a
                        // dialog. The loading null from onLoadMore stays at the end, so onLoadMore
                        // adds no second one, and a later successful reply removes it at the null
                        // check.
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
                                        @Override
                                        public void onClick(final DialogInterface dialog, int which) {
                                            // Retry and cancelling the dialog both request
                                            // pageCount again unless the last reply set it to -1,
                                            // while Exit closes the whole activity.
                                            if (pageCount != -1) {
                                                attemptExplore();
                                            }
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
                                        public void onCancel(DialogInterface dialogInterface) {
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
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    Log.d("TAG", "onFailure: " + error);
                    if (getActivity() == null)
                        return;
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
                                    @Override
                                    public void onClick(final DialogInterface dialog, int which) {
                                        if (pageCount != -1) {
                                            attemptExplore();
                                        }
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
                                    public void onCancel(DialogInterface dialogInterface) {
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
            // Offline on page 1 also rewrites the message text and hides textViewHide; these are
            // not restored when a later attempt succeeds.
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
                new AlertDialog.Builder(getActivity(), R.style.AppTheme_Dialog)
                        .setTitle("Connection Error!")
                        .setMessage("You are not connected to Internet.")
                        .setIcon(R.mipmap.ic_launcher)
                        .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, int which) {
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
                            public void onCancel(DialogInterface dialogInterface) {
                                attemptExplore();
                            }
                        })
                        .show();
            }
        }
    }

    /**
     * Rebinds every row when the fragment resumes; the adapter is null until the first page has
     * loaded.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (exploreAdapter != null) {
            exploreAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Called by the adapter near the end of the list. The null check on the last item keeps a
     * second loading row from being added while a request is still pending, and after the last
     * page (-1) nothing more is asked for.
     */
    @Override
    public void onLoadMore() {
        // After the null row is added, the size equals totalCount: with 22 rows totalCount is 23,
        // and the 23-row list fails size < totalCount until the next successful reply raises
        // totalCount.
        if (pageCount != -1 && image_lists.get(image_lists.size() - 1) != null && image_lists.size() < totalCount) {
            image_lists.add(null);
            exploreAdapter.notifyItemInserted(image_lists.size() - 1);
            attemptExplore();
        }
    }

    /**
     * Does the same refresh as onResume when MainActivity reports this fragment as visible through
     * YourFragmentInterface.
     */
    @Override
    public void fragmentBecameVisible() {
        if (exploreAdapter != null) {
            exploreAdapter.notifyDataSetChanged();
        }
    }
}
