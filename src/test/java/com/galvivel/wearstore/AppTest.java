/*
 * Robolectric tests of app start and navigation. They cover SplashActivity starting
 * AdbServerService and MainActivity when a network is active, or showing the connection error
 * toast when none is. They also cover the top drawer swapping each page fragment into the frame,
 * together with its title.
 */
package com.galvivel.wearstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.wear.widget.drawer.WearableNavigationDrawerView;


import eu.dranovo.hackendebug.adb.AdbServerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Before
    public void setUp() throws Exception {
        TestSupport.useStore();
    }

    @Test
    public void launchWithNetworkStartsAdbServerAndOpensMain() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // With a network, the splash starts the server service and MainActivity and then finishes
        // itself.
        assertEquals(AdbServerService.class.getName(), shadowOf(splash).getNextStartedService().getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void launchWithoutNetworkToastsError() {
        Context app = RuntimeEnvironment.getApplication();
        // Setting the active network to null leaves no connection, so the splash shows the error
        // toast and opens no activity.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(app.getString(R.string.ConnectionError), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void drawerSwapsEachPageIntoTheFrame() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WearableNavigationDrawerView drawer = main.findViewById(R.id.top_navigation_drawer);
        Class<?>[] pages = {AppsFragment.class, ScriptsFragment.class, UpdatesFragment.class, AboutFragment.class};
        int[] titles = {R.string.NavTitle1, R.string.NavTitle2, R.string.NavTitle3, R.string.NavTitle4};
        int[] lists = {R.id.ApplicationListView, R.id.ScriptListView};
        // Waits for the apps list of the starting page before switching pages.
        TestSupport.loadedList(main, lists[0]);
        // Visits positions 1, 2, 3 and then 0, so the apps page is checked after being left and
        // shown again; only positions 0 and 1 hold lists to wait for.
        for (int pos : new int[]{1, 2, 3, 0}) {
            drawer.setCurrentItem(pos, false);
            // Idling the main looper lets the fragment swap run before the frame is inspected.
            shadowOf(Looper.getMainLooper()).idle();
            if (pos < 2) {
                TestSupport.loadedList(main, lists[pos]);
            }
            Fragment shown = main.getFragmentManager().findFragmentById(R.id.frame_layout);
            assertEquals(pages[pos], shown.getClass());
            assertTrue(shown.isVisible());
            assertEquals(main.getString(titles[pos]), ((TextView) drawer.findViewById(R.id.ws_nav_drawer_text)).getText().toString());
        }
    }
}
