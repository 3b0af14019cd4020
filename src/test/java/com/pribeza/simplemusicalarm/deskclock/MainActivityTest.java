/*
 * Builds a fresh MainActivity before each test and checks its tabs, drawer items, ad banner and
 * back-key flow. pick opens the drawer through the home item, runs one navigation item, checks the
 * drawer closed again, and returns the activity that item started. back stores an exit count,
 * presses back and reads the count again; that count decides whether the app closes or asks for a
 * rating.
 */
package com.pribeza.simplemusicalarm.deskclock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.admixer.AdView;
import com.pribeza.simplemusicalarm.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity main;
    private DrawerLayout drawer;

    @Before
    public void open() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        drawer = main.findViewById(R.id.drawer_layout);
    }

    /** Runs the drawer's slide as frames would. */
    private void settle() {
        // 100 steps of 20 ms, two seconds in all, each followed by computeScroll, let the drawer's
        // slide run to its end.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            drawer.computeScroll();
        }
    }

    private Intent pick(int item) {
        // The home item opens the drawer, as the action bar's home button would.
        main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        settle();
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        settle();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void showsTabsBannerAndDrawer() {
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        assertEquals(3, tabs.getTabCount());
        int[] names = {R.string.simple, R.string.clock, R.string.stop};
        for (int i = 0; i < 3; i++) {
            assertEquals(main.getString(names[i]), tabs.getTabAt(i).getText().toString());
        }
        assertEquals(SettingsActivity.class.getName(),
                pick(R.id.nav_setting).getComponent().getClassName());
        // The ad layout's first child must be the banner view.
        assertTrue(((ViewGroup) main.findViewById(R.id.ad_layout)).getChildAt(0) instanceof AdView);
        assertTrue("the banner leaves no room for the tabs' pages",
                main.findViewById(R.id.view_pager).getHeight() > 0);
    }

    @Test
    public void recommendSharesAndNoAdOpensStore() {
        Intent chooser = pick(R.id.nav_recommend);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text carries the store's web link, while the no-ad item opens a store URI
        // directly.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("play.google.com"));
        Intent store = pick(R.id.nav_no_ad);
        assertEquals("market", store.getData().getScheme());
    }

    /** Stores count, presses back and returns the count stored then. */
    private int back(int count) {
        info().edit().putInt("information", count).commit();
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        return info().getInt("information", -1);
    }

    private SharedPreferences info() {
        return main.getSharedPreferences("information", 0);
    }

    @Test
    public void backCountsExitsAndCloses() {
        // A stored count of 2 becomes 3 on back, and the app closes without a dialog.
        assertEquals(3, back(2));
        assertTrue(main.isFinishing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * At 3 exits back asks for a rating instead of closing; each button stores its count, and
     * all but the star close the app.
     */
    @Test
    public void ratingDialogAtThree() {
        int[] buttons = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL};
        // stored[i] is the count after pressing buttons[i]; only i == 0, the positive button,
        // opens the store and keeps the activity open.
        int[] stored = {4, 4, 0};
        for (int i = 0; i < 3; i++) {
            // Each round builds a new activity, because the earlier buttons finish the old one,
            // and back sets the count to 3 again.
            open();
            assertEquals(3, back(3));
            assertFalse(main.isFinishing());
            ShadowAlertDialog.getLatestAlertDialog().getButton(buttons[i]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(stored[i], info().getInt("information", -1));
            assertEquals(i > 0, main.isFinishing());
            if (i == 0) assertEquals("market", shadowOf(main).getNextStartedActivity().getData().getScheme());
        }
    }
}
