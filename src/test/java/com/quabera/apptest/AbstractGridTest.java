/*
 * Robolectric tests of the main screen against a local test server: the two tabbed grids, their
 * paging and ad rows, the hourly wallpaper alarm, and how failures on first and later pages
 * surface. Pages arrive asynchronously, so the tests poll grid item counts with waitFor instead of
 * asserting at once. The answers are shaped by pointing the app's HTTP client with
 * client().setProxy at either the shared server or a one-off FixedAnswerServer. Tests that create
 * a FixedAnswerServer stop it in finally, so it is shut down even when an assertion fails.
 */
package com.quabera.apptest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.ads.NativeExpressAdView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.quabera.wallpaper.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.HashSet;
import java.util.List;

/** The start, both grids with their paging and errors, and the ad slots. */
public abstract class AbstractGridTest extends AppTestBase {

    private FragmentActivity startMain() throws Exception {
        return launch("MainActivity");
    }

    /**
     * Polls until the adapter exists and holds exactly items rows; that count includes any ad or
     * loading rows the grid holds at the time.
     */
    private RecyclerView loadedGrid(FragmentActivity activity, int position, int items) throws Exception {
        RecyclerView grid = grid(page(activity, position).getView(), R.id.recyclerViewExplore);
        waitFor(items + " grid items", () -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == items);
        return grid;
    }

    /**
     * Parses the PREF_CHANGE preference as a JSON array of strings; the tests treat it as the
     * image paths the app has recorded so far.
     */
    private List<String> seenPaths() {
        return new Gson().fromJson(pref("PREF_CHANGE"), new TypeToken<List<String>>() {}.getType());
    }

    /**
     * Scrolling to the last row is what brings on the next page request in these tests.
     */
    private void scrollToEnd(RecyclerView grid) {
        grid.scrollToPosition(grid.getAdapter().getItemCount() - 1);
    }

    @Test
    public void startShowsTwoPagesSchedulesTheWallpaperAndRefreshesTheSelectedPage() throws Exception {
        FragmentActivity activity = startMain();
        // getSize is static, so it is invoked by reflection with a null receiver; mdpi is
        // Robolectric's default density.
        assertEquals("mdpi", appClass("App").getMethod("getSize").invoke(null));
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager);
        assertEquals("Latest", pager.getAdapter().getPageTitle(0));
        assertEquals("Editor's Choice", pager.getAdapter().getPageTitle(1));
        // 11 rows here are one ad row plus the 10 image tiles of the first page.
        RecyclerView grid = loadedGrid(activity, 0, 11);

        // Starting the main activity must have set a repeating alarm with a one-hour interval
        // whose PendingIntent targets SetWallpaperJob.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_HOUR, alarm.getIntervalMs());
        assertEquals(pkg() + ".gcm.SetWallpaperJob", shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // a like made elsewhere shows once the page is selected again
        ImageButton heart = (ImageButton) itemAt(grid, 1).findViewById(R.id.imageButtonLike);
        assertTrue(shows(heart, R.mipmap.ic_action_heart_empty));
        // PREF_WISH is written directly as a JSON array keyed by img_id; switching to the other
        // page and back is what makes this page show the change.
        setPref("PREF_WISH", "[{\"img_id\":" + imageId(1) + "}]");
        pager.setCurrentItem(1, false);
        pager.setCurrentItem(0, false);
        // The row view is looked up again on each poll because the grid may have rebound it.
        waitFor("full heart", () -> shows((ImageButton) itemAt(grid, 1).findViewById(R.id.imageButtonLike), R.mipmap.ic_action_heart_full));

        shadowOf(activity).clickMenuItem(R.id.action_favourites);
        assertEquals(pkg() + ".FavouritesActivity", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "420dpi")
    public void densityBetweenBucketsTakesTheNextBucketUp() throws Exception {
        // 420dpi lies between the xhdpi (320) and xxhdpi (480) buckets, and getSize must round up
        // to xxhdpi.
        assertEquals("xxhdpi", appClass("App").getMethod("getSize").invoke(null));
    }

    @Test
    public void latestGridPagesWithAdSlotsAndStoresOnlyImagePaths() throws Exception {
        RecyclerView grid = loadedGrid(startMain(), 0, 11);
        View ad = itemAt(grid, 0);
        // Row 0 is an ad row: its frame holds a NativeExpressAdView and has a nonzero height after
        // layout.
        assertTrue(((FrameLayout) ad.findViewById(R.id.adViewFrame)).getChildAt(0) instanceof NativeExpressAdView);
        assertTrue(ad.getHeight() > 0);
        assertEquals(tileName(1), ((TextView) itemAt(grid, 1).findViewById(R.id.textViewLikes)).getText().toString());
        // 10 paths for the 10 image tiles; the ad row adds none.
        assertEquals(10, seenPaths().size());

        scrollToEnd(grid);
        // 22 rows are two pages of 10 images plus one ad row each; row 11 opens page two as an ad
        // (view type 2), so tile 11 sits at row 12.
        waitFor("page 2", () -> grid.getAdapter().getItemCount() == 22);
        assertEquals(2, grid.getAdapter().getItemViewType(11));
        assertEquals(tileName(11), ((TextView) itemAt(grid, 12).findViewById(R.id.textViewLikes)).getText().toString());
        scrollToEnd(grid);
        // 25 paths after page three means the last page holds 5 images; the list must contain no
        // null entry and no duplicate.
        waitFor("page 3", () -> seenPaths().size() == 25);
        assertFalse(seenPaths().contains(null));
        assertEquals(25, new HashSet<>(seenPaths()).size());
        // 28 rows are 25 images plus 3 ad rows; after the last page, scrolling must not add a
        // loading row.
        assertNoLoadingRowAfterTheLastPage(grid, 28);
    }

    private void assertNoLoadingRowAfterTheLastPage(RecyclerView grid, int items) throws Exception {
        scrollToEnd(grid);
        // No condition exists to wait on here, so the helper waits 300 ms of wall time, which
        // gives any row added by the scroll time to appear before the count is checked.
        long settled = System.currentTimeMillis() + 300;
        waitFor("scrolled", () -> System.currentTimeMillis() > settled);
        assertEquals(items, grid.getAdapter().getItemCount());
    }

    @Test
    public void pagesOfTwentyKeepLoadingWithAnAdEveryEleventhRow() throws Exception {
        StringBuilder images = new StringBuilder();
        for (int n = 1; n <= 20; n++) {
            // Image URLs point at the shared server, while the list answer below comes from the
            // fixed server.
            String base = "http://127.0.0.1:" + server.getPort() + "/images/" + imageId(n);
            images.append(n > 1 ? "," : "").append("{\"img_id\":").append(imageId(n)).append(",\"img_name\":\"wallpaper ").append(n)
                    .append("\",\"img_thumb_path\":\"").append(base).append("/thumb.png\",\"img_full_path\":\"").append(base).append("/full.png\"}");
        }
        // page_no is always 2 and every request gets the same 20 images, so each scroll to the end
        // loads another full page.
        FixedAnswerServer twenties = new FixedAnswerServer("{\"status_code\":\"1\",\"limit\":20,\"page_no\":2,\"image_list\":[" + images + "]}");
        client().setProxy("127.0.0.1", twenties.getPort());
        try {
            FragmentActivity activity = startMain();
            // 22 rows are 20 images plus 2 ad rows.
            RecyclerView latest = loadedGrid(activity, 0, 22);
            scrollToEnd(latest);
            waitFor("page 2", () -> latest.getAdapter().getItemCount() == 44);
            for (int i = 0; i < 44; i++) {
                // An ad falls at every row index divisible by 11 (0, 11, 22, 33); every other row
                // is an image of type 1.
                assertEquals("row " + i, i % 11 == 0 ? 2 : 1, latest.getAdapter().getItemViewType(i));
            }
            ((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(1, false);
            // The editor grid has no ad rows, so it grows 20, 40, 60.
            RecyclerView editor = loadedGrid(activity, 1, 20);
            scrollToEnd(editor);
            waitFor("page 2", () -> editor.getAdapter().getItemCount() == 40);
            scrollToEnd(editor);
            waitFor("page 3", () -> editor.getAdapter().getItemCount() == 60);
        } finally {
            twenties.stop();
        }
    }

    @Test
    public void editorGridShowsOnlyPicksPageByPage() throws Exception {
        FragmentActivity activity = startMain();
        ((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(1, false);
        // The editor grid's first page has 10 rows with no ad, and its first tile is image 2.
        RecyclerView grid = loadedGrid(activity, 1, 10);
        assertEquals(tileName(2), ((TextView) itemAt(grid, 0).findViewById(R.id.textViewLikes)).getText().toString());
        scrollToEnd(grid);
        // The second and last page adds only 2 images, ending with tile 24 at row 11.
        waitFor("page 2", () -> grid.getAdapter().getItemCount() == 12);
        assertEquals(tileName(24), ((TextView) itemAt(grid, 11).findViewById(R.id.textViewLikes)).getText().toString());
        assertNoLoadingRowAfterTheLastPage(grid, 12);
    }

    @Test
    public void failedFirstPageShowsRetryPanelThatLoadsAgain() throws Exception {
        // The server is down before launch, so both pages must fall back to the retry panel.
        server.stop();
        FragmentActivity activity = startMain();
        for (int position = 0; position < 2; position++) {
            View panel = page(activity, position).getView().findViewById(R.id.linearLayoutExplore);
            waitFor("retry panel", () -> panel.getVisibility() == View.VISIBLE);
        }
        startServer();
        // Try again must reload the first page and hide the panel once the server answers.
        page(activity, 0).getView().findViewById(R.id.textViewTryAgain).performClick();
        loadedGrid(activity, 0, 11);
        assertEquals(View.GONE, page(activity, 0).getView().findViewById(R.id.linearLayoutExplore).getVisibility());
    }

    @Test
    public void badAnswerOnFirstPageShowsRetryPanel() throws Exception {
        // A body that is not JSON must lead to the same retry panel as a network failure.
        FixedAnswerServer broken = new FixedAnswerServer("<html>not json</html>");
        client().setProxy("127.0.0.1", broken.getPort());
        try {
            FragmentActivity activity = startMain();
            View panel = page(activity, 0).getView().findViewById(R.id.linearLayoutExplore);
            waitFor("retry panel", () -> panel.getVisibility() == View.VISIBLE);
        } finally {
            broken.stop();
        }
    }

    @Test
    public void refusedPageShowsRetryPanelFirstAndADialogLater() throws Exception {
        // status_code "0" is a refusal; on a first page it shows the panel, and on a later page a
        // dialog.
        FixedAnswerServer refusing = new FixedAnswerServer("{\"status_code\":\"0\"}");
        client().setProxy("127.0.0.1", refusing.getPort());
        try {
            FragmentActivity activity = startMain();
            for (int position = 0; position < 2; position++) {
                View panel = page(activity, position).getView().findViewById(R.id.linearLayoutExplore);
                waitFor("retry panel", () -> panel.getVisibility() == View.VISIBLE);
                // The proxy goes back to the working server before Try again, so the page's first
                // load succeeds.
                client().setProxy("127.0.0.1", server.getPort());
                page(activity, position).getView().findViewById(R.id.textViewTryAgain).performClick();
                ((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(position, false);
                // 11 - position gives 11 rows for the latest grid (with its ad) and 10 for the
                // editor grid.
                RecyclerView grid = loadedGrid(activity, position, 11 - position);
                // The proxy switches back to the refusing server, so the next page request is
                // refused.
                client().setProxy("127.0.0.1", refusing.getPort());
                scrollToEnd(grid);
                waitFor("retry dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
                ShadowAlertDialog.getLatestAlertDialog().dismiss();
                // reset clears the remembered dialog, so the next pass waits for a new dialog and
                // not the one just dismissed.
                ShadowAlertDialog.reset();
            }
        } finally {
            refusing.stop();
        }
    }

    @Test
    public void leavingWhileLaterPagesLoadDropsTheirAnswers() throws Exception {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(this.<FragmentActivity>appClass("MainActivity")).setup();
        FragmentActivity activity = controller.get();
        RecyclerView latest = loadedGrid(activity, 0, 11);
        FixedAnswerServer late = new FixedAnswerServer("{}");
        // The fixed server holds its "{}" answer until release is called.
        late.hold();
        // a server that takes the request and answers nothing, until it closes
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            client().setProxy("127.0.0.1", late.getPort());
            scrollToEnd(latest);
            // 12 rows are the 11 of the first page plus the loading row of the pending request.
            waitFor("the latest grid's loading row", () -> latest.getAdapter().getItemCount() == 12);
            client().setProxy("127.0.0.1", silent.getLocalPort());
            ((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(1, false);
            RecyclerView editor = loadedGrid(activity, 1, 10);
            scrollToEnd(editor);
            // 11 rows are the editor grid's 10 images plus its loading row.
            waitFor("the editor's grid's loading row", () -> editor.getAdapter().getItemCount() == 11);
            // The activity is destroyed while both page requests are still pending.
            controller.pause().stop().destroy();
            // Releasing the held answer and closing the silent socket finishes the two requests
            // after the activity has been destroyed: one with the body {}, the other with a
            // failure.
            late.release();
            silent.close();
            // A count of 2 shows that both callbacks ran and logged under the tag TAG after the
            // activity was gone.
            waitFor("a bad answer and a failure", () -> ShadowLog.getLogsForTag("TAG").stream().filter(log -> log.msg.equals("onSuccess: {}") || log.msg.startsWith("onFailure")).count() == 2);
        } finally {
            // Releasing again in finally lets the held answer go even when the try block fails
            // before the first release.
            late.release();
            late.stop();
        }
    }

    @Test
    public void failedLaterPageAsksToRetryOrExit() throws Exception {
        FragmentActivity activity = startMain();
        // The latest grid goes from 11 rows to 22 after a retry, and the editor grid from 10 to
        // 12.
        failLaterPageAndRetry(activity, 0, 11, 22);
        ((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(1, false);
        failLaterPageAndRetry(activity, 1, 10, 12);
        // Exit on the dialog must finish the activity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor("exit", activity::isFinishing);
    }

    private void failLaterPageAndRetry(FragmentActivity activity, int position, int firstPage, int twoPages) throws Exception {
        RecyclerView grid = loadedGrid(activity, position, firstPage);
        // The server stops only after the first page, so it is the next page request that fails.
        server.stop();
        scrollToEnd(grid);
        waitFor("retry dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Retry", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Exit", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        startServer();
        // Retry must request the page again once the server is back.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("page 2 after retry", () -> grid.getAdapter().getItemCount() == twoPages);
    }

    @Test
    public void offlineFirstPageSaysSo() throws Exception {
        goOffline();
        FragmentActivity activity = startMain();
        for (int position = 0; position < 2; position++) {
            View root = page(activity, position).getView();
            // These are checked right after launch with no wait, so the offline state must be
            // shown without waiting on any request.
            assertEquals(View.VISIBLE, root.findViewById(R.id.linearLayoutExplore).getVisibility());
            assertEquals("You are not connected to Internet.", ((TextView) root.findViewById(R.id.textViewConnection)).getText().toString());
            assertEquals(View.GONE, root.findViewById(R.id.textViewHide).getVisibility());
        }
    }
}
