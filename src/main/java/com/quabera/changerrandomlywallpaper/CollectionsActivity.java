/*
 * Fetches the collection list from the server once, in onCreate, and shows it in a vertical list.
 * When the status is "1", each entry is marked installed or not before the adapter is attached, so
 * the adapter sees the marks from the start. Any other status, a parse error or a network failure
 * ends in one long toast, and the list gets no adapter.
 */
package com.quabera.changerrandomlywallpaper;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.quabera.changerrandomlywallpaper.model.Collections;
import com.quabera.changerrandomlywallpaper.model.ResponseCollections;

import cz.msebera.android.httpclient.Header;

/**
 * The other wallpaper apps, each marked installed or not, from /collection_list.
 */
public class CollectionsActivity extends Activity {

    private RecyclerView recyclerViewCollections;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collections);

        recyclerViewCollections = findViewById(R.id.recyclerViewCollections);
        recyclerViewCollections.setLayoutManager(new LinearLayoutManager(this));

        // The handler is made on the main thread, so its callbacks run there and may set the
        // adapter directly.
        App.post("/collection_list", new RequestParams(), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    // Gson gives null for an empty body, and a null body, status or list then
                    // throws inside the try, so each of these ends in showError.
                    ResponseCollections response = new Gson().fromJson(new String(responseBody), ResponseCollections.class);
                    if (response.getStatus_code().equals("1")) {
                        for (Collections collection : response.getCollection_list()) {
                            // A package that is missing or has no launcher activity yields a null
                            // launch intent and is marked not installed.
                            collection.setInstalled(getPackageManager().getLaunchIntentForPackage(collection.getCat_package_name()) != null);
                        }
                        recyclerViewCollections.setAdapter(new CollectionAdapter(CollectionsActivity.this, response.getCollection_list()));
                        // Returns so a good reply skips the error toast.
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                showError();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Log.d("TAG", "onFailure: " + error);
                showError();
            }
        });
    }

    private void showError() {
        Toast.makeText(this, R.string.something_went_wrong, Toast.LENGTH_LONG).show();
    }
}
