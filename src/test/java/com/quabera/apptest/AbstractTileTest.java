/*
 * Robolectric tests of single tiles and of the screens beyond the grids. They cover liking and
 * unliking against the test server's like counts, a refused like leaving everything as it was, and
 * the detail screen's palette colours and name. They also cover the favourites list built from
 * PREF_WISH and its removals, and the collections list's explore or install buttons. Some tests
 * pause ShadowChoreographer, so animation frames advance only when the main looper is idled; this
 * lets them check that no heart animation is still running when an answer or a removal lands.
 */
package com.quabera.apptest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.AnimationHandler;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.quabera.api.WallpaperApiServer;
import com.quabera.wallpaper.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Likes, the detail screen, favourites and collections. */
public abstract class AbstractTileTest extends AppTestBase {

    private RecyclerView latestGrid(FragmentActivity activity) throws Exception {
        RecyclerView grid = grid(page(activity, 0).getView(), R.id.recyclerViewExplore);
        // 11 rows are one ad row plus the first page's 10 tiles.
        waitFor("first page", () -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 11);
        return grid;
    }

    /** Waits for the tile's image and palette, which enable its controls. */
    private View readyTile(RecyclerView grid, int position) throws Exception {
        waitFor("tile " + position + " ready", () -> itemAt(grid, position).findViewById(R.id.overlayLinearLayout).isEnabled());
        // The row is looked up again instead of being kept from the wait, since the grid may have
        // rebound it.
        return itemAt(grid, position);
    }

    private boolean wished(int imgId) {
        // The trailing comma keeps one id from matching another that begins with it: "img_id":12,
        // does not match "img_id":123,. This relies on img_id not being the last field of its
        // entry.
        return pref("PREF_WISH").contains("\"img_id\":" + imgId + ",");
    }

    @Test
    public void likeThenUnlikeFillsAndEmptiesTheHeartAndTheWishList() throws Exception {
        RecyclerView grid = latestGrid(launch("MainActivity"));
        // The like count before the click, compared after like and unlike.
        int likes = server.likes(imageId(1));
        ImageButton heart = (ImageButton) readyTile(grid, 1).findViewById(R.id.imageButtonLike);

        // frames come only as the clock moves, and it stands still until the answer is in
        ShadowChoreographer.setPaused(true);
        heart.performClick();
        long end = System.currentTimeMillis() + 15000;
        // The main looper is idled by hand every 10 ms, for at most 15 seconds, so the like
        // answer's callback runs while frames stay paused.
        while (!shows(heart, R.mipmap.ic_action_heart_full) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("full heart", shows(heart, R.mipmap.ic_action_heart_full));
        // Advancing the clock 50 ms lets any animation that is still scheduled register before the
        // count is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertEquals("the heart's animation ends with the answer", 0, AnimationHandler.getAnimationCount());
        ShadowChoreographer.setPaused(false);
        // The server's count must rise by exactly one, and the image must join the wish list.
        waitFor("like", () -> server.likes(imageId(1)) == likes + 1 && wished(imageId(1)));

        heart.performClick();
        // Unliking must return the count to its starting value and take the image out of the wish
        // list.
        waitFor("unlike", () -> server.likes(imageId(1)) == likes && !wished(imageId(1)));
        waitFor("empty heart", () -> shows(heart, R.mipmap.ic_action_heart_empty));
    }

    @Test
    public void refusedLikeChangesNothing() throws Exception {
        RecyclerView grid = latestGrid(launch("MainActivity"));
        ImageButton heart = (ImageButton) readyTile(grid, 1).findViewById(R.id.imageButtonLike);
        FixedAnswerServer refusing = new FixedAnswerServer("{\"status_code\":\"0\"}");
        client().setProxy("127.0.0.1", refusing.getPort());
        try {
            heart.performClick();
            // A count of one shows that the like request reached the refusing server.
            waitFor("like request answered", () -> refusing.requests() == 1);
            // 300 ms of wall time gives the refusal time to be handled before the state is
            // checked.
            long handled = System.currentTimeMillis() + 300;
            waitFor("the answer handled", () -> System.currentTimeMillis() > handled);
            // An empty string means PREF_WISH was never written.
            assertEquals("", pref("PREF_WISH"));
            assertTrue(shows(heart, R.mipmap.ic_action_heart_empty));
        } finally {
            refusing.stop();
        }
    }

    @Test
    public void tileTapOpensTheDetailWithImageNameAndColours() throws Exception {
        FragmentActivity main = launch("MainActivity");
        readyTile(latestGrid(main), 1).findViewById(R.id.overlayLinearLayout).performClick();
        Activity detail = follow(main);
        Intent intent = detail.getIntent();
        // Each colour reads as 0 if its extra is absent.
        int vibrant = intent.getIntExtra("vibrantColor", 0), dark = intent.getIntExtra("darkVibrantColor", 0), light = intent.getIntExtra("lightVibrantColor", 0);
        // the colours come from the image: one of them is the image's own colour, to 5 bits a channel
        int own = WallpaperApiServer.colourOf(imageId(1)).getRGB() & 0xFFF8F8F8;
        // The mask keeps the top 5 bits of each channel: 0xFF12345F becomes 0xFF103058.
        assertTrue((vibrant & 0xFFF8F8F8) == own || (dark & 0xFFF8F8F8) == own || (light & 0xFFF8F8F8) == own);

        TextView name = (TextView) detail.findViewById(R.id.textViewName);
        assertEquals(tileName(1), name.getText().toString());
        // The name's background uses the vibrant colour and its text the light one, and the layout
        // behind it uses the dark one.
        assertEquals(vibrant, ((ColorDrawable) name.getBackground()).getColor());
        assertEquals(light, name.getCurrentTextColor());
        assertEquals(dark, ((ColorDrawable) detail.findViewById(R.id.linearLayoutDetail).getBackground()).getColor());
        ImageView full = (ImageView) detail.findViewById(R.id.imageViewFull);
        waitFor("full image", () -> full.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void favouritesListWishesRemovesAfterASecondAndOpensTheDetail() throws Exception {
        // Two wishes are stored before launch, so the favourites list starts with both.
        setPref("PREF_WISH", "[" + wish(1) + "," + wish(2) + "]");
        FragmentActivity main = launch("MainActivity");
        shadowOf(main).clickMenuItem(R.id.action_favourites);
        Activity favourites = follow(main);
        // The empty-state layout stays hidden while the list has items.
        assertEquals(View.GONE, favourites.findViewById(R.id.linearLayoutFavourites).getVisibility());
        RecyclerView grid = (RecyclerView) favourites.findViewById(R.id.recyclerViewFavourites);
        assertEquals(2, grid.getAdapter().getItemCount());
        assertEquals(tileName(2), ((TextView) readyTile(grid, 1).findViewById(R.id.textViewLikes)).getText().toString());

        readyTile(grid, 1).findViewById(R.id.overlayLinearLayout).performClick();
        Activity detail = follow(favourites);
        // The detail receives the tile's thumbnail as bytes.
        assertNotNull(detail.getIntent().getByteArrayExtra("thumb"));
        assertEquals(tileName(2), ((TextView) detail.findViewById(R.id.textViewName)).getText().toString());

        // Tapping the heart in favourites unlikes the image, which then leaves both the list and
        // PREF_WISH.
        readyTile(grid, 0).findViewById(R.id.imageButtonLike).performClick();
        waitFor("removed", () -> grid.getAdapter().getItemCount() == 1);
        assertFalse(wished(imageId(1)));
        // the heart's animation now outlasts the second before the removal, and moves only with the clock
        ShadowChoreographer.setPaused(true);
        // A duration scale of 4 makes animations four times longer, so the heart's animation
        // outlasts the delay before the removal.
        ValueAnimator.setDurationScale(4);
        try {
            readyTile(grid, 0).findViewById(R.id.imageButtonLike).performClick();
            waitFor("empty state", () -> favourites.findViewById(R.id.linearLayoutFavourites).getVisibility() == View.VISIBLE);
            // The removal must leave no heart animation running.
            assertEquals("the heart's animation ends with the removal", 0, AnimationHandler.getAnimationCount());
        } finally {
            // The duration scale and the paused state are static, so both are restored in finally
            // to avoid leaking into later tests.
            ValueAnimator.setDurationScale(1);
            ShadowChoreographer.setPaused(false);
        }
        // "[]" is the list emptied by removals, unlike the "" of a list that was never written.
        assertEquals("[]", pref("PREF_WISH"));
    }

    private String wish(int n) {
        String base = "http://127.0.0.1:" + server.getPort() + "/images/" + imageId(n);
        // Same fields as an image list entry, plus viewType 1, the image row type in the grids.
        return "{\"img_id\":" + imageId(n) + ",\"img_name\":\"" + type().toLowerCase() + " wallpaper " + n
                + "\",\"img_thumb_path\":\"" + base + "/thumb.png\",\"img_full_path\":\"" + base + "/full.png\",\"viewType\":1}";
    }

    @Test
    public void noFavouritesShowsTheEmptyState() throws Exception {
        Activity favourites = launch("FavouritesActivity");
        assertEquals(View.VISIBLE, favourites.findViewById(R.id.linearLayoutFavourites).getVisibility());
        assertEquals(0, ((RecyclerView) favourites.findViewById(R.id.recyclerViewFavourites)).getAdapter().getItemCount());
    }

    @Test
    public void collectionsOfferExploreForInstalledAppsAndInstallForOthers() throws Exception {
        FragmentActivity main = launch("MainActivity");
        shadowOf(main).clickMenuItem(R.id.action_collections);
        Activity collections = follow(main);
        RecyclerView list = (RecyclerView) collections.findViewById(R.id.recyclerViewCollections);
        // The test server's collection list holds 4 entries.
        waitFor("collections", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4);
        for (int i = 0; i < 4; i++) {
            String packageName = WallpaperApiServer.PACKAGES[i];
            View row = itemAt(list, i);
            assertEquals(WallpaperApiServer.TYPES[i], ((TextView) row.findViewById(R.id.textViewPackage)).getText().toString());
            TextView button = (TextView) row.findViewById(R.id.textViewInstall);
            button.performClick();
            Intent opened = shadowOf(collections).getNextStartedActivity();
            if (packageName.equals(context.getPackageName())) {
                assertEquals("EXPLORE", button.getText().toString());
                assertEquals(Intent.ACTION_MAIN, opened.getAction());
            } else {
                assertEquals("INSTALL", button.getText().toString());
                assertEquals(Uri.parse("market://details?id=" + packageName), opened.getData());
            }
        }
    }

    @Test
    public void installWithoutAStoreSaysSo() throws Exception {
        Activity collections = launch("CollectionsActivity");
        RecyclerView list = (RecyclerView) collections.findViewById(R.id.recyclerViewCollections);
        waitFor("collections", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4);
        // With activity checks on, starting an intent that nothing resolves fails, as on a device
        // without a store.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // Picks a row that belongs to another app, so its button is INSTALL.
        View row = itemAt(list, context.getPackageName().equals(WallpaperApiServer.PACKAGES[0]) ? 1 : 0);
        row.findViewById(R.id.textViewInstall).performClick();
        assertNull(shadowOf(collections).getNextStartedActivity());
        // No activity may start, and a toast must report the failure instead.
        assertNotNull(ShadowToast.getTextOfLatestToast());
    }
}
