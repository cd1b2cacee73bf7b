/*
 * Robolectric tests for the ADB side of the app: MainActivity starting AdbServerService and
 * keeping the client it reports, AdbClientHandler picking the watch, DeviceListingService ordering
 * adb before fastboot devices, the server's USB receivers announcing fastboot devices, AdbClient
 * command execution, and AndroidDevice parceling and equality. Broadcasts are checked through the
 * shadow application's record of sent intents, and Build and USB state are changed through
 * Robolectric shadows. Each test starts from TestSupport.useStore().
 */
package com.galvivel.wearstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;

import eu.dranovo.hackendebug.Constants;
import eu.dranovo.hackendebug.adb.AdbClient;
import eu.dranovo.hackendebug.adb.AdbServerService;
import eu.dranovo.hackendebug.adb.AndroidDevice;
import eu.dranovo.hackendebug.adb.DeviceListingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdbTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final UsbManager usbManager = (UsbManager) app.getSystemService(Context.USB_SERVICE);

    /**
     * Builds a USB device whose device name ends in the serial, so devices made with different
     * serials get different names, and whose serial reader returns that same serial for any
     * package.
     */
    private static UsbDevice usbDevice(String serial) {
        return new UsbDevice.Builder("/dev/bus/usb/001/" + serial, 0x18d1, 0x4ee0, 0, 0, 0, "Maker", "Watch", "1.0",
                new UsbConfiguration[0], serial, false, false, false, false, false).build(new IUsbSerialReader.Stub() {
            @Override
            public String getSerial(String packageName) {
                return serial;
            }
        });
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.useStore();
    }

    /**
     * Scans every broadcast sent so far and keeps the last one with the action, so a repeated
     * announcement gives the newest; null means none was sent.
     */
    private Intent lastBroadcast(String action) {
        Intent found = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    @Test
    public void serverServiceReportsTheWatchAndMainKeepsItAcrossARestore() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // Setting up MainActivity queues a start of AdbServerService, and taking that intent here
        // lets the test start the service with it.
        Intent start = shadowOf(main).getNextStartedService();
        assertEquals(AdbServerService.class.getName(), start.getComponent().getClassName());
        AdbServerService service = Robolectric.buildService(AdbServerService.class, start).create().startCommand(0, 1).get();
        // The reads of main.client below need it to be set, so the test first waits for that
        // condition.
        TestSupport.waitFor(() -> main.client != null);
        assertTrue(service.isServerRunning());
        Intent connected = lastBroadcast(AdbServerService.ACTION_ADB_DEVICE_CONNECTED);
        // The connect broadcast names the watch by Build.SERIAL and is addressed to this app's
        // package only.
        assertEquals(Build.SERIAL, connected.getStringExtra(AdbServerService.KEY_SERIAL));
        assertEquals(app.getPackageName(), connected.getPackage());
        assertEquals(Build.HARDWARE, main.client.device);

        // Saving state and building a new MainActivity from that bundle must give an equal client,
        // so the selection survives recreation.
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        assertEquals(main.client, Robolectric.buildActivity(MainActivity.class).setup(state).get().client);
    }

    @Test
    public void handlerPicksOnlyTheWatchItselfAndStops() throws Exception {
        List<AndroidDevice> picked = new ArrayList<>();
        AdbClientHandler handler = new AdbClientHandler(app);
        handler.setOnClientConnectedEventListener(picked::add);
        handler.start();
        AdbClient client = handler.getAdbClient();
        // A second start must keep the existing client rather than build a new one.
        handler.start();
        assertSame(client, handler.getAdbClient());
        // With Build.DEVICE changed to a different name, the connect broadcast, delivered by
        // idling the main looper, must not reach the listener.
        ShadowBuild.setDevice("another-watch");
        app.sendBroadcast(new Intent(AdbServerService.ACTION_ADB_DEVICE_CONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(picked.isEmpty());
        // Once Build.DEVICE equals Build.HARDWARE, the same broadcast yields a pick, and the test
        // waits for it instead of checking after a single idle.
        ShadowBuild.setDevice(Build.HARDWARE);
        app.sendBroadcast(new Intent(AdbServerService.ACTION_ADB_DEVICE_CONNECTED));
        TestSupport.waitFor(() -> !picked.isEmpty());
        assertEquals(Build.HARDWARE, picked.get(0).device);

        // Clearing the record first makes the next started service the one requested by
        // requestDeviceList.
        shadowOf(app).clearStartedServices();
        handler.requestDeviceList();
        assertEquals(DeviceListingService.ACTION_GET_DEVICE_LIST, shadowOf(app).getNextStartedService().getAction());
        // Stopping drops the client and unregisters the connect receiver.
        handler.stop();
        assertNull(handler.getAdbClient());
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(AdbServerService.ACTION_ADB_DEVICE_CONNECTED)));
    }

    @Test
    public void deviceListingSendsAdbThenFastbootDevices() {
        UsbDevice usb = usbDevice("FB0001");
        // The device is added with the app's permission already granted.
        shadowOf(usbManager).addOrUpdateUsbDevice(usb, true);
        Intent request = new Intent(app, DeviceListingService.class).setAction(DeviceListingService.ACTION_GET_DEVICE_LIST);
        // onHandleIntent is called directly on the created service, so the listing broadcast has
        // been sent by the time it returns.
        Robolectric.buildService(DeviceListingService.class, request).create().get().onHandleIntent(request);
        List<AndroidDevice> devices = lastBroadcast(DeviceListingService.ACTION_SENT_DEVICE_LIST)
                .getParcelableArrayListExtra(DeviceListingService.KEY_DEVICE_LIST);
        // Two entries, in this order: first the watch itself over adb with Build.SERIAL, then the
        // USB device as fastboot, named by its USB device name.
        assertEquals(2, devices.size());
        assertEquals(Build.SERIAL, devices.get(0).serial);
        assertFalse(devices.get(0).isFastboot);
        assertEquals("FB0001", devices.get(1).serial);
        assertEquals(usb.getDeviceName(), devices.get(1).device);
        assertTrue(devices.get(1).isFastboot);
    }

    @Test
    public void usbReceiverTracksFastbootDevices() throws Exception {
        // Only create is run; the receivers exercised below respond without a start command.
        Robolectric.buildService(AdbServerService.class).create();
        UsbDevice usb = usbDevice("FB0002");
        // Without permission, attaching the device announces nothing.
        shadowOf(usbManager).addOrUpdateUsbDevice(usb, false);
        Intent attached = new Intent(Constants.ACTION_USB_DEVICE_CONNECTED).putExtra("device", usb);
        app.sendBroadcast(attached);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(lastBroadcast(AdbServerService.ACTION_FASTBOOT_DEVICE_CONNECTED));

        // the user's grant and a later attach each announce it; they and the USB state rescan run fastboot
        shadowOf(usbManager).addOrUpdateUsbDevice(usb, true);
        // Clearing the log keeps only the lines from the three broadcasts below, so each run of
        // fastboot counts once.
        ShadowLog.clear();
        app.sendBroadcast(new Intent("eu.dranovo.remcam.USB_PERMISSION").putExtra(UsbManager.EXTRA_DEVICE, usb)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        app.sendBroadcast(attached);
        app.sendBroadcast(new Intent("android.hardware.usb.action.USB_STATE"));
        shadowOf(Looper.getMainLooper()).idle();
        // Worked count: the grant and the second attach give 2 connect broadcasts, and those two
        // plus the USB state rescan give 3 identical fastboot result lines.
        assertEquals(2, shadowOf(app).getBroadcastIntents().stream().filter(i -> AdbServerService.ACTION_FASTBOOT_DEVICE_CONNECTED.equals(i.getAction())).count());
        AndroidDevice connected = lastBroadcast(AdbServerService.ACTION_FASTBOOT_DEVICE_CONNECTED).getParcelableExtra(Constants.KEY_ANDROID_DEVICE);
        assertEquals("FB0002", connected.serial);
        assertTrue(connected.isFastboot);
        assertEquals(3, ShadowLog.getLogsForTag("AdbServerService").stream().filter(log -> log.msg.equals("result=FB0002\tfastboot\n")).count());

        shadowOf(usbManager).removeUsbDevice(usb);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        // The test waits for the disconnect broadcast instead of reading it after one idle.
        TestSupport.waitFor(() -> lastBroadcast(AdbServerService.ACTION_FASTBOOT_DEVICE_DISCONNECTED) != null);
        AndroidDevice left = lastBroadcast(AdbServerService.ACTION_FASTBOOT_DEVICE_DISCONNECTED).getParcelableExtra(Constants.KEY_ANDROID_DEVICE);
        assertEquals("FB0002", left.serial);
    }

    @Test
    public void adbClientParsesDevicesAndTargetsUsableSerials() {
        AdbClient client = new AdbClient();
        // The first listed device is the watch itself, with its fields taken from Build.
        AndroidDevice watch = client.getDeviceList().get(0);
        assertEquals(Arrays.asList(Build.SERIAL, Build.PRODUCT, Build.MODEL, Build.DEVICE),
                Arrays.asList(watch.serial, watch.product, watch.model, watch.device));
        AndroidDevice other = new AndroidDevice();
        other.serial = "elsewhere";
        // A serial that matches no device gives adb's not-found text as the output, not an
        // exception.
        assertEquals("error: device 'elsewhere' not found\n", client.execAdbCommand(other, "shell", "getprop", "ro.serialno"));
        // The serial "-" still reaches the watch; it is what the list reports when Build.SERIAL
        // reads "(no serial number)", as checked below.
        other.serial = "-";
        assertEquals(Build.SERIAL + "\n", client.execAdbCommand(other, "shell", "getprop", "ro.serialno"));
        List<String> output = new ArrayList<>();
        // The callback form passes output to the consumer and returns the exit code: here 0, with
        // the model plus a newline as the first piece.
        assertEquals(0, client.execAdbCommand(output::add, watch, "shell", "getprop", "ro.product.model"));
        assertEquals(Build.MODEL + "\n", output.get(0));

        String serial = Build.SERIAL;
        // Build.SERIAL is static, so the earlier value is saved and put back to keep later tests
        // unaffected.
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "(no serial number)");
        assertEquals("-", client.getDeviceList().get(0).serial);
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", serial);
        // Destroying twice must not throw; afterwards the string form returns null and the
        // callback form returns -1.
        client.destroyAdbClient();
        client.destroyAdbClient();
        assertNull(client.execAdbCommand(watch, "devices"));
        assertEquals(-1, client.execAdbCommand(output::add, "devices"));
    }

    @Test
    public void androidDeviceRoundTripsAndMatchesOnSerial() {
        AndroidDevice device = new AndroidDevice();
        device.serial = "abc";
        device.device = "watch";
        device.state = 2;
        device.isFastboot = true;
        Parcel parcel = Parcel.obtain();
        device.writeToParcel(parcel, 0);
        // Rewinding to position 0 lets CREATOR read back what was written.
        parcel.setDataPosition(0);
        AndroidDevice copy = AndroidDevice.CREATOR.createFromParcel(parcel);
        assertEquals(device.toString(), copy.toString());
        assertTrue(copy.isFastboot);
        // Equality includes state: changing it from 2 to 0 breaks equality, and two empty devices
        // are not equal either.
        assertEquals(device, copy);
        copy.state = 0;
        assertNotEquals(device, copy);
        assertNotEquals(new AndroidDevice(), new AndroidDevice());

        List<AndroidDevice> devices = Arrays.asList(new AndroidDevice(), copy);
        // Both list helpers use that equality: the copy at index 1 matches the original, while an
        // empty device gives -1.
        assertTrue(AndroidDevice.listContainsDevice(devices, device));
        assertEquals(1, AndroidDevice.findDeviceIdx(devices, device));
        assertEquals(-1, AndroidDevice.findDeviceIdx(devices, new AndroidDevice()));
    }
}
