/*
 * Loads sport images page by page from the server into a two-column grid. Each reply is parsed,
 * and every image's full path is added to a de-duplicated list saved in preferences. Entries of
 * view type 2 are inserted at every eleventh slot, and the span lookup gives those slots the full
 * width. After the first page, onLoadMore from the adapter appends a null row and asks for the
 * next page; a successful reply removes that row and appends the new items. pageCount,
 * image_lists, adInt and totalCount are shared by the request, its callbacks and the load-more
 * check. Errors show an inline retry panel on the first page and a dialog on later ones.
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
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.quabera.sportwallpaper.model.Image_list;
import com.quabera.sportwallpaper.model.ResponseImages;
import com.quabera.sportwallpaper.util.CheckNetwork;
import com.quabera.sportwallpaper.util.PrefUtils;

import cz.msebera.android.httpclient.Header;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class FirstFragment extends Fragment implements ExploreAdapter.OnLoadMoreListener, MainActivity.YourFragmentInterface {
    private RecyclerView recyclerViewExplore;
    private GridLayoutManager gridLayoutManager;
    private LinearLayout linearLayoutExplore;
    private TextView textViewTryAgain, textView, textViewHide;
    /**
     * 1 until the first page succeeds; after that it holds the page number the server returns, and
     * -1 stops further requests.
     */
    private int pageCount = 1;
    private ExploreAdapter exploreAdapter;
    /**
     * A null last entry marks the loading row added by onLoadMore.
     */
    private ArrayList<Image_list> image_lists = new ArrayList<>();
    private Gson gson = new Gson();
    /**
     * Full image paths seen so far, merged with those already stored in preferences and saved back
     * after each page.
     */
    private ArrayList<String> strings;
    Type type = new TypeToken<List<String>>() {
    }.getType();
    /**
     * Set after every successful page; onLoadMore only adds a loading row while the list is
     * shorter than this.
     */
    private int totalCount;
    /**
     * Index of the next slot that gets an inserted view type 2 entry: 11 at first, then 11 more
     * after each insert.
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
        // Example: positions 0, 11 and 22 take both columns, like the footer, and every other
        // position takes one. This lines up with the inserts at multiples of 11.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int i) {
                int spanSize = 2;
                // The check on image_lists only chooses which rule applies; both branches use
                // exploreAdapter, which is set before the grid has an adapter to lay out.
                if (image_lists != null) {
                    if (i % 11 == 0 || exploreAdapter.getItemViewType(i) == ExploreAdapter.TYPE_FOOTER) {
                        spanSize = 2;
                    } else {
                        spanSize = 1;
                    }
                } else {
                    if (exploreAdapter.getItemViewType(i) == ExploreAdapter.TYPE_FOOTER) {
                        spanSize = 2;
                    } else {
                        spanSize = 1;
                    }
                }
                return spanSize;
            }
        });

        recyclerViewExplore.setLayoutManager(gridLayoutManager);

        Log.d("TAG", "onViewCreated: " + App.getSize());

        // The first request runs as soon as the views exist, with pageCount still 1.
        attemptExplore();
    }

    private void attemptExplore() {
        if (CheckNetwork.isConnected(getActivity())) {
            RequestParams requestParams = new RequestParams();
            // The server gets the size from App, the fixed type sport and the page wanted.
            requestParams.put("size", App.getSize());
            requestParams.put("type", "sport");
            requestParams.put("page_no", pageCount);
            App.post("/image_list", requestParams, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                    Log.d("TAG", "onSuccess: " + new String(responseBody));
                    // Once the screen is left there is nothing to show the reply on.
                    if (getActivity() == null)
                        return;
                    try {
                        ResponseImages responseImages = gson.fromJson(new String(responseBody), ResponseImages.class);
                        // A status code other than "1", or an empty image list, is an error,
                        // handled by the catch below.
                        if (responseImages.getStatus_code().equals("1")) {
                            if (responseImages.getImage_list() != null && responseImages.getImage_list().size() > 0) {
                                // An empty stored string means no paths were saved yet, so the
                                // list starts empty and is not parsed.
                                if (PrefUtils.getChange(getActivity()).equals("")) {
                                    strings = new ArrayList<>();
                                } else {
                                    strings = gson.fromJson(PrefUtils.getChange(getActivity()), type);
                                }

                                if (pageCount == 1) {
                                    // image_lists becomes the reply's own list object, and the
                                    // same object is passed to the adapter below.
                                    image_lists = responseImages.getImage_list();
                                    // Inserting at i while going through the loop moves the
                                    // current item to i + 1, so the next check of i % adInt works
                                    // on the shifted list. adInt keeps the next slot, 11 on, where
                                    // later pages go on.
                                    for (int i = 0; i < image_lists.size(); i++) {
                                        // The contains check keeps paths unique. After an insert,
                                        // the shifted item is visited again at the next index, and
                                        // this check stops it from being added twice.
                                        if (!strings.contains(image_lists.get(i).getImg_full_path())) {
                                            strings.add(image_lists.get(i).getImg_full_path());
                                        }
                                        // Example with 20 items: an entry goes in at 0 (adInt 11),
                                        // then at 11 (adInt 22). The list grows to 22, so the loop
                                        // ends before index 22, and adInt stays 22 for the next
                                        // page.
                                        if (i % adInt == 0) {
                                            Image_list image_list = new Image_list();
                                            image_list.setViewType(2);
                                            image_lists.add(i, image_list);
                                            adInt = i + 11;
                                        }
                                    }
                                    linearLayoutExplore.setVisibility(View.GONE);
                                    // The same list object as image_lists is passed in, and the
                                    // fragment registers itself for load-more calls.
                                    exploreAdapter = new ExploreAdapter(getActivity(), responseImages.getImage_list(), recyclerViewExplore);
                                    recyclerViewExplore.setAdapter(exploreAdapter);
                                    exploreAdapter.setOnLoadMoreListener(FirstFragment.this);
                                    // The server's page number replaces the counter, so the next
                                    // request asks for whatever page it returned.
                                    pageCount = responseImages.getPage_no();
                                } else {
                                    // The loading row added by onLoadMore is taken out before the
                                    // new items are added.
                                    if (image_lists.get(image_lists.size() - 1) == null) {
                                        image_lists.remove(image_lists.size() - 1);
                                        // After the removal, size() equals the index the null row
                                        // had.
                                        exploreAdapter.notifyItemRemoved(image_lists.size());
                                    }
                                    Log.d("TAG", "onSuccess: " + gson.toJson(image_lists));
                                    image_lists.addAll(responseImages.getImage_list());
                                    // Only view type 1 entries add paths, so the inserted entries
                                    // never add theirs.
                                    for (int i = 0; i < image_lists.size(); i++) {
                                        if (image_lists.get(i).getViewType() == 1 && !strings.contains(image_lists.get(i).getImg_full_path())) {
                                            strings.add(image_lists.get(i).getImg_full_path());
                                        }
                                        // Continuing the example: 20 more items make 42 rows.
                                        // Inserts go in at 22 (adInt 33) and 33 (adInt 44); the
                                        // list reaches 44, and the loop ends before index 44.
                                        if (i == adInt) {
                                            if (i % adInt == 0) {
                                                Image_list image_list = new Image_list();
                                                image_list.setViewType(2);
                                                image_lists.add(i, image_list);
                                                adInt = adInt + 11;
                                            }
                                        }
                                    }
                                    // The full refresh shows both the appended items and the
                                    // inserted entries, then setLoaded lets the adapter ask for
                                    // more.
                                    exploreAdapter.notifyDataSetChanged();
                                    exploreAdapter.setLoaded();
                                    pageCount = responseImages.getPage_no();
                                }
                                // onLoadMore stops asking for more once the list reaches this
                                // total: one past the rows now held, ads included.
                                totalCount = image_lists.size() + 1;
                                // The merged path list is saved after every successful page,
                                // whichever branch ran.
                                PrefUtils.setChange(getActivity(),gson.toJson(strings));
                            } else {
                                throw new IllegalStateException("No images in the reply");
                            }
                        } else {
                            throw new IllegalStateException("Status " + responseImages.getStatus_code());
                        }
                    } catch (final Exception e) {
                        e.printStackTrace();
                        // While the first page is missing, the grid is empty, so the inline panel
                        // shows; later pages keep the grid and show a dialog.
                        if (pageCount == 1) {
                            linearLayoutExplore.setVisibility(View.VISIBLE);
                            // An earlier offline try may have left its own message here.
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
                                            // A retry is skipped once pageCount is -1, so no
                                            // request goes past the last page.
                                            if (pageCount != -1) {
                                                attemptExplore();
                                            }
                                        }
                                    })
                                    .setNegativeButton("Exit", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            // Exit closes the whole activity, not just the dialog.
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
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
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
            // Offline, the panel shows its own message and hides textViewHide, which the error
            // paths show instead.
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
                                // Dismissing this dialog retries at once. The offline dialog
                                // retries without checking pageCount.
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
        if (exploreAdapter != null) {
            exploreAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onLoadMore() {
        // A null last entry means a load is already running, so this keeps a second request from
        // starting; after the last page (-1) nothing more is asked for.
        if (pageCount != -1 && image_lists.get(image_lists.size() - 1) != null) {
            if (image_lists.size() < totalCount) {
                // The null entry is the loading row, and it stays until a successful reply removes
                // it.
                image_lists.add(null);
                exploreAdapter.notifyItemInserted(image_lists.size() - 1);
                attemptExplore();
            }
        }
    }

    @Override
    public void fragmentBecameVisible() {
        if (exploreAdapter != null) {
            exploreAdapter.notifyDataSetChanged();
        }
    }
}
