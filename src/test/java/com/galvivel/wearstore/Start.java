/*
 * Drives the whole app as one Robolectric test and prints what it finds instead of asserting: the
 * store URL, the drawer titles, the adb device chosen by MainActivity, and the name and
 * description of each listed app. The runHost helper turns the start requests recorded by the
 * shadow application into built activities and services. start() then waits on MainActivity's
 * client and lists before reading them.
 */
package com.galvivel.wearstore;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.wear.widget.drawer.WearableNavigationDrawerView;

import com.galvivel.wearstore.object.ApplicationDetails;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.Map;

/**
 * The start (README): plays the host's part on Robolectric. It launches SplashActivity against the
 * store stand-in, starts each activity and service that the app asks for, and prints what the
 * watch shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Services built so far, keyed by class name, so a repeated start request reuses the created
     * service and only gets another start command.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private MainActivity main;

    @Test
    public void start() throws Exception {
        TestSupport.useStore();
        System.out.println("Store: " + Const.BASE_URL);
        Robolectric.buildActivity(SplashActivity.class).setup();
        runHost();
        // main is set by runHost only when a MainActivity was started, so this wait needs the
        // splash to have opened it.
        TestSupport.waitFor(() -> main.client != null);
        TestSupport.loadedList(main, R.id.ApplicationListView);

        WearableNavigationDrawerView drawer = main.findViewById(R.id.top_navigation_drawer);
        String[] titles = new String[4];
        // Same order as the drawer test: pages 1 to 3, then back to 0. Each title is read right
        // after the switch, and only pages 0 and 1 have lists to wait for.
        for (int pos : new int[]{1, 2, 3, 0}) {
            drawer.setCurrentItem(pos, false);
            titles[pos] = ((TextView) drawer.findViewById(R.id.ws_nav_drawer_text)).getText().toString();
            if (pos < 2) {
                TestSupport.loadedList(main, pos == 0 ? R.id.ApplicationListView : R.id.ScriptListView);
            }
        }
        System.out.println("Drawer: " + String.join(" | ", titles));
        System.out.println("Selected adb device: " + main.client);
        System.out.println("Apps:");
        ListAdapter apps = ((ListView) main.findViewById(R.id.ApplicationListView)).getAdapter();
        for (int i = 0; i < apps.getCount(); i++) {
            ApplicationDetails item = (ApplicationDetails) apps.getItem(i);
            System.out.println("  " + item.name + ": " + item.description);
        }
    }

    /** Starts what the app asked for: activities first, then services, as Android would. */
    @SuppressWarnings("unchecked")
    private void runHost() throws Exception {
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            // Each queued intent's class is loaded by name and set up with that intent as its
            // starting intent, and the MainActivity among them is kept for start().
            Activity activity = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
            if (activity instanceof MainActivity) {
                main = (MainActivity) activity;
            }
        }
        // Idling here runs work posted during activity setup before the service queue is drained.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            if (!services.containsKey(name)) {
                services.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create());
            }
            services.get(name).withIntent(intent).startCommand(0, 1);
            // The loop reads the queue until it is empty, so any start queued while a service runs
            // is handled in the same pass.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
