/*
 * Shows liked images in a two-column grid through FavAdapter, and builds OverlayLinearLayout
 * itself when a layout names that tag by its simple name.
 */
package com.quabera.wallpaper;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.quabera.wallpaper.widget.OverlayLinearLayout;

/**
 * The liked images in a grid; linearLayoutFavourites is the empty state.
 */
public class FavouritesActivity extends Activity {

    /**
     * Package-private, so classes in this package, such as FavAdapter, which receives this
     * activity, can reach it; nothing here changes its visibility.
     */
    LinearLayout linearLayoutFavourites;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favourites);

        linearLayoutFavourites = findViewById(R.id.linearLayoutFavourites);
        RecyclerView recyclerViewFavourites = findViewById(R.id.recyclerViewFavourites);
        // Span count 2 puts two tiles on each row.
        recyclerViewFavourites.setLayoutManager(new GridLayoutManager(this, 2));
        recyclerViewFavourites.setAdapter(new FavAdapter(this));
    }

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        // item_explore names the overlay by its simple name, so each app makes its own
        if ("OverlayLinearLayout".equals(name)) {
            // Returning a view stops the default lookup for this tag; all other names keep the
            // default handling through the super call.
            return new OverlayLinearLayout(context, attrs);
        }
        return super.onCreateView(parent, name, context, attrs);
    }
}
