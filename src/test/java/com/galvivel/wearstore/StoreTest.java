/*
 * Robolectric tests of the store flow: the apps and scripts lists and their detail screens, crown
 * scrolling, task timing around page switches and a failing store, the install button with and
 * without a donation, the install script parser, zip unpacking and the donation check. finishTasks
 * relies on AsyncTask.SERIAL_EXECUTOR running one task at a time. The install tests read the
 * donation flag from the app's shared preferences, where "Donated" is kept as the string "true" or
 * "false".
 */
package com.galvivel.wearstore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.wearable.activity.ConfirmationActivity;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.wear.widget.drawer.WearableNavigationDrawerView;

import com.galvivel.wearstore.object.ApplicationDetails;
import com.galvivel.wearstore.parser.InstallFileParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Opens the preferences file named after the package, the one the tests seed with the Donated
     * flag.
     */
    private SharedPreferences prefs() {
        return app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.useStore();
    }

    /**
     * Checks the first row's title, taps it, and expects ApplicationDetailsActivity to start with
     * that item passed as the serializable extra ApplicationDetails.
     */
    private static void assertShowsAndOpens(MainActivity main, ListView list, String name) {
        assertEquals(name, ((TextView) list.getChildAt(0).findViewById(R.id.ListItemTitle)).getText().toString());
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent details = shadowOf(main).getNextStartedActivity();
        assertEquals(ApplicationDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(name, ((ApplicationDetails) details.getSerializableExtra("ApplicationDetails")).name);
    }

    @Test
    public void appsListShowsTheCatalogAndATapOpensDetails() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertShowsAndOpens(main, TestSupport.loadedList(main, R.id.ApplicationListView), "Hello Watch");
    }

    @Test
    public void scriptsListShowsTheCatalogScrollsByCrownAndATapOpensDetails() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.loadedList(main, R.id.ApplicationListView);
        ((WearableNavigationDrawerView) main.findViewById(R.id.top_navigation_drawer)).setCurrentItem(1, false);
        ListView list = TestSupport.loadedList(main, R.id.ScriptListView);
        assertShowsAndOpens(main, list, "Hello Tweak");

        // Builds one rotary-encoder scroll event with AXIS_SCROLL -2. The list needs focus to take
        // it, and the negative value must move the list down, giving a positive scrollY.
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.setAxisValue(MotionEvent.AXIS_SCROLL, -2f);
        MotionEvent crown = MotionEvent.obtain(0, 0, MotionEvent.ACTION_SCROLL, 1, new MotionEvent.PointerProperties[]{new MotionEvent.PointerProperties()},
                new MotionEvent.PointerCoords[]{coords}, 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_ROTARY_ENCODER, 0);
        list.requestFocus();
        assertTrue(list.dispatchGenericMotionEvent(crown));
        assertTrue(list.getScrollY() > 0);
    }

    /** Lets the background tasks started so far finish and hand their results to the main thread. */
    private static void finishTasks() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // The marker task runs only after every task already queued on the serial executor, so
        // once it sets done those tasks have ended; the second idle then delivers the results they
        // posted to the main thread.
        AtomicBoolean done = new AtomicBoolean();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
        TestSupport.waitFor(done::get);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsSurviveTheirPageSwitchedAwayAndAFailingStore() throws Exception {
        // Occupies the serial executor so the apps download queued when the apps page opens cannot
        // run until the drawer has moved to page 2, leaving that task to finish after its page is
        // gone.
        CountDownLatch hold = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException ignored) {
            }
        });
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WearableNavigationDrawerView drawer = main.findViewById(R.id.top_navigation_drawer);
        drawer.setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idle();
        // Releasing the latch lets the held task end and the queued download run; the test passes
        // if that finishes without an error.
        hold.countDown();
        finishTasks();

        // Pointing later requests under missing/ makes the scripts download fail, which must leave
        // the list without an adapter.
        Const.BASE_URL += "missing/";
        drawer.setCurrentItem(1, false);
        finishTasks();
        assertNull(((ListView) main.findViewById(R.id.ScriptListView)).getAdapter());
    }

    /**
     * Builds a details screen for an item whose name is also its zip file name under packages/, so
     * the package name picks which store package is installed.
     */
    private ActivityController<ApplicationDetailsActivity> details(String packageName) {
        ApplicationDetails item = new ApplicationDetails();
        item.name = packageName;
        item.description = "Package " + packageName;
        item.logo = Const.BASE_URL + "logos/hello.png";
        item.url = Const.BASE_URL + "packages/" + packageName + ".zip";
        return Robolectric.buildActivity(ApplicationDetailsActivity.class,
                new Intent(app, ApplicationDetailsActivity.class).putExtra("ApplicationDetails", item)).setup();
    }

    /** Clicks install and returns what ConfirmationActivity is asked to show. */
    private static Intent confirmation(Activity details) throws Exception {
        // Peeking leaves the intent queued, so the get below returns the same intent the wait
        // found.
        TestSupport.waitFor(() -> shadowOf(details).peekNextStartedActivity() != null);
        Intent shown = shadowOf(details).getNextStartedActivity();
        assertEquals(ConfirmationActivity.class.getName(), shown.getComponent().getClassName());
        return shown;
    }

    private void assertSuccess(Intent shown) {
        assertEquals(ConfirmationActivity.SUCCESS_ANIMATION, shown.getIntExtra(ConfirmationActivity.EXTRA_ANIMATION_TYPE, 0));
        assertEquals(app.getString(R.string.SuccessInstall), shown.getStringExtra(ConfirmationActivity.EXTRA_MESSAGE));
    }

    @Test
    public void detailsShowTheItemAndFinishWithoutExtras() {
        ApplicationDetailsActivity details = details("hello").get();
        assertEquals("hello", ((TextView) details.findViewById(R.id.AppTitle)).getText().toString());
        assertEquals("Package hello", ((TextView) details.findViewById(R.id.AppDescription)).getText().toString());
        // Started without the ApplicationDetails extra, the activity finishes at once.
        assertTrue(Robolectric.buildActivity(ApplicationDetailsActivity.class).setup().get().isFinishing());
    }

    private static ShadowActivity.IntentForResult delay(Activity details) {
        // Discards the next plain started activity, then returns the next activity started for a
        // result, here the DonationDelay request.
        shadowOf(details).getNextStartedActivity();
        return shadowOf(details).getNextStartedActivityForResult();
    }

    @Test
    public void installWithoutDonationWaitsForTheDelay() throws Exception {
        ApplicationDetailsActivity details = details("hello").get();
        details.findViewById(R.id.InstallLayoutButton).performClick();
        ShadowActivity.IntentForResult delay = delay(details);
        assertEquals(DonationDelay.class.getName(), delay.intent.getComponent().getClassName());
        // A cancelled delay result must start nothing, so no install runs.
        shadowOf(details).receiveResult(delay.intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(details).getNextStartedActivity());

        details.findViewById(R.id.InstallLayoutButton).performClick();
        delay = delay(details);
        // Running DonationDelay with the request's intent and advancing the main looper by 10
        // seconds takes its progress bar to 100, after which it finishes with RESULT_OK.
        DonationDelay waiting = Robolectric.buildActivity(DonationDelay.class, delay.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(100, ((ProgressBar) waiting.findViewById(R.id.pb_loading)).getProgress());
        assertTrue(waiting.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(waiting).getResultCode());
        // That result is handed back to the details screen, which then installs.
        shadowOf(details).receiveResult(delay.intent, Activity.RESULT_OK, null);
        assertSuccess(confirmation(details));
        // After a successful install, the label reads OK and the button is gone from the view
        // tree.
        assertEquals("OK", ((TextView) details.findViewById(R.id.InstallLayoutText)).getText().toString());
        assertNull(details.findViewById(R.id.InstallLayoutButton));
    }

    @Test
    public void donatedInstallRunsAtOnceAndScriptsResolveTheCachePath() throws Exception {
        // With Donated set to true, the click installs straight away, with no DonationDelay step.
        prefs().edit().putString("Donated", "true").commit();
        ApplicationDetailsActivity details = details("tweak").get();
        details.findViewById(R.id.InstallLayoutButton).performClick();
        assertSuccess(confirmation(details));
    }

    @Test
    public void packageThatIsNoApkFailsWithAdbsAnswer() throws Exception {
        prefs().edit().putString("Donated", "true").commit();
        ApplicationDetailsActivity details = details("notzip").get();
        // For notzip the install fails, and the message repeats adb's answer naming the app.apk in
        // the cache dir.
        details.findViewById(R.id.InstallLayoutButton).performClick();
        Intent shown = confirmation(details);
        assertEquals(ConfirmationActivity.FAILURE_ANIMATION, shown.getIntExtra(ConfirmationActivity.EXTRA_ANIMATION_TYPE, 0));
        String cachedApk = new File(app.getCacheDir(), "app.apk").getAbsolutePath();
        assertEquals("adb: failed to install " + cachedApk + ": Failure [INSTALL_PARSE_FAILED_NOT_APK]",
                shown.getStringExtra(ConfirmationActivity.EXTRA_MESSAGE));
    }

    @Test
    public void installFileParserResolvesDirectivesAndDropsComments() throws Exception {
        File script = new File(app.getCacheDir(), "install");
        // Four lines in, three commands out. The comment line is dropped, and #cachepath becomes
        // the cache dir's absolute path, also when used as a path prefix. The #waitreboot line
        // becomes wait-for-device.
        Files.write(script.toPath(), "# a comment\ninstall -r #cachepath/app.apk\n#waitreboot\nshell echo #cachepath\n".getBytes());
        List<String[]> commands = new InstallFileParser(script, app).parse();
        String cache = app.getCacheDir().getAbsolutePath();
        assertEquals(3, commands.size());
        assertArrayEquals(new String[]{"install", "-r", cache + "/app.apk"}, commands.get(0));
        assertArrayEquals(new String[]{"wait-for-device"}, commands.get(1));
        assertArrayEquals(new String[]{"shell", "echo", cache}, commands.get(2));
    }

    @Test
    public void unpackZipSkipsEntriesOutsideTheTarget() throws Exception {
        // The zip holds one entry that climbs out of the target with ../ and one plain entry.
        // Unpacking must report success, write the plain file, and not create the escaped file in
        // the parent cache dir.
        File target = new File(app.getCacheDir(), "unpack");
        target.mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(target, "p.zip")))) {
            for (String name : new String[]{"../escaped.txt", "kept.txt"}) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(1);
                zip.closeEntry();
            }
        }
        // The directory is passed with a trailing slash, followed by the name of the zip inside
        // it.
        assertTrue(utils.unpackZip(target.getAbsolutePath() + "/", "p.zip"));
        assertTrue(new File(target, "kept.txt").isFile());
        assertFalse(new File(app.getCacheDir(), "escaped.txt").exists());
    }

    @Test
    public void donationCheckStoresTheStoresAnswer() throws Exception {
        // The flag is seeded as true so the wait can see MainActivity's check replace it with the
        // store's false.
        prefs().edit().putString("Donated", "true").commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.waitFor(() -> "false".equals(prefs().getString("Donated", null)));
    }
}
