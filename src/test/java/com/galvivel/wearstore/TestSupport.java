package com.galvivel.wearstore;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;

import store.StoreServer;

/** Points the app at the store stand-in and waits for its background tasks. */
public class TestSupport {
    private static StoreServer store;

    public static void useStore() throws IOException {
        if (store == null) {
            store = new StoreServer(new File("stubs/store/data"));
        }
        Const.BASE_URL = store.baseUrl();
    }

    /** Runs the main looper until the condition holds (background tasks run on real threads). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
        }
        fail("timed out");
    }

    /** Waits until the list has its items (the app needs its page to stay until they come). */
    public static ListView loadedList(Activity activity, int id) throws Exception {
        waitFor(() -> activity.findViewById(id) != null && ((ListView) activity.findViewById(id)).getAdapter() != null);
        return activity.findViewById(id);
    }
}
