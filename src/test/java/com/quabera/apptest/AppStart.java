/*
 * Launches an app's MainActivity under Robolectric against a local WallpaperApiServer and prints
 * the two page titles and what each tile of the first grid page shows. It then draws the whole
 * window into a PNG under target. The first page's fragment is found by the ViewPager's tag, and
 * the grid is polled until its adapter holds more than one item before anything is read.
 */
package com.quabera.apptest;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.quabera.wallpaper.R;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts an app against the API stand-in as Android would (its App, then MainActivity), prints
 * what the first screen shows and draws it into target/<app>-start.png. Run through a subclass
 * named Start in the app's package; it asserts nothing.
 */
public abstract class AppStart extends AppTestBase {

    @Test
    public void start() throws Exception {
        FragmentActivity activity = launch("MainActivity");
        RecyclerView grid = grid(page(activity, 0).getView(), R.id.recyclerViewExplore);
        waitFor("the first page", () -> grid.getAdapter() != null && grid.getAdapter().getItemCount() > 1);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager);
        System.out.println("== " + pkg() + " (type \"" + type() + "\") against the API stand-in on port " + server.getPort());
        System.out.println("Pages: " + pager.getAdapter().getPageTitle(0) + " | " + pager.getAdapter().getPageTitle(1));
        // The count is read once, so items added while scrolling are not printed.
        int firstPage = grid.getAdapter().getItemCount();
        for (int position = 0; position < firstPage; position++) {
            View item = itemAt(grid, position);
            TextView name = (TextView) item.findViewById(R.id.textViewLikes);
            // A tile without a textViewLikes view is reported as an ad slot.
            System.out.println("  " + position + ": " + (name == null ? "[ad slot]" : name.getText()));
        }
        grid.scrollToPosition(0);
        // Gives Glide 1.5 s of real time, with the looper idled meanwhile, to fill thumbnails
        // before drawing; the condition only reads the clock.
        long shown = System.currentTimeMillis() + 1500;
        waitFor("the thumbnails", () -> System.currentTimeMillis() > shown);

        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // Uses the package's last segment: com.quabera.carwallpaper gives
        // target/carwallpaper-start.png.
        File png = new File("target", pkg().substring(pkg().lastIndexOf('.') + 1) + "-start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen drawn into " + png.getAbsolutePath());
    }
}
