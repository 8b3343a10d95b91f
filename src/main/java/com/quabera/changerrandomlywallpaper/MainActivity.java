/*
 * Hosts a two-page pager, latest images and editor's picks, and opens the favourites and
 * collections screens from its menu. On every page change it fetches the live fragment for that
 * page and calls fragmentBecameVisible on it, so both page fragments must implement
 * YourFragmentInterface. Each onCreate also schedules an hourly broadcast to SetWallpaperJob.
 */
package com.quabera.changerrandomlywallpaper;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.quabera.changerrandomlywallpaper.gcm.SetWallpaperJob;
import com.quabera.changerrandomlywallpaper.widget.OverlayLinearLayout;

/**
 * Two pages, the latest images and the editor's picks. Its menu opens the favourites and the
 * collections, and it schedules the random wallpaper change.
 */
public class MainActivity extends FragmentActivity {

    /**
     * Implemented by each page, and called when the page is selected.
     */
    public interface YourFragmentInterface {
        void fragmentBecameVisible();
    }

    private ViewPager viewPager;
    private PagerAdapter pagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        viewPager = findViewById(R.id.viewPager);
        pagerAdapter = new PagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                ((YourFragmentInterface) pagerAdapter.instantiateItem(viewPager, position)).fragmentBecameVisible();
            }
        });

        scheduleWallpaperChange();
    }

    private void scheduleWallpaperChange() {
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // Request code 0 and the same intent match any earlier PendingIntent, and setting an alarm
        // with an equal PendingIntent replaces the old one. As a result, repeated onCreate calls
        // leave a single alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(this, SetWallpaperJob.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The first run is an hour from now on the boot-time clock, then roughly hourly. For
        // example, recreating the activity 30 minutes in moves the next run to 90 minutes after
        // the first start. ELAPSED_REALTIME does not wake the device, so a due run waits until the
        // device is awake.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HOUR,
                AlarmManager.INTERVAL_HOUR, pendingIntent);
    }

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        // item_explore names the overlay by its simple name, so each app makes its own
        if ("OverlayLinearLayout".equals(name)) {
            return new OverlayLinearLayout(context, attrs);
        }
        return super.onCreateView(parent, name, context, attrs);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_favourites:
                startActivity(new Intent(this, FavouritesActivity.class));
                return true;
            case R.id.action_collections:
                startActivity(new Intent(this, CollectionsActivity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private class PagerAdapter extends FragmentPagerAdapter {

        PagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            // Called only when the fragment manager has no fragment for the position; with a count
            // of 2, position 1 gives SecondFragment.
            return position == 0 ? new FirstFragment() : new SecondFragment();
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(position == 0 ? R.string.tab_latest : R.string.tab_editor);
        }
    }
}
