/*
 * Answers a device-list request on IntentService's worker thread: it opens a short-lived
 * AdbClient, lists adb devices, appends attached USB devices that check as fastboot, and
 * broadcasts the combined list package-scoped. The started flag marks an intent in progress; if
 * the service is destroyed while it is set, the process is ended.
 */
package eu.dranovo.hackendebug.adb;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import eu.dranovo.hackendebug.Native;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class DeviceListingService extends IntentService {

    public static final String ACTION_GET_DEVICE_LIST = "action.adb.server.get.device.list";
    public static final String ACTION_SENT_DEVICE_LIST = "action.adb.server.sent.device.list";
    public static final String KEY_DEVICE_LIST = "key.device.list";

    private static final String TAG = "DeviceListingService";

    /**
     * True only while onHandleIntent runs; onDestroy reads it from another thread, hence volatile.
     */
    private volatile boolean started;

    private final Object lock = new Object();

    static {
        // Class loading brings in the native libraries and runs Native.init once per process,
        // before any intent is handled.
        System.loadLibrary("c++_shared");
        System.loadLibrary("adb-sixo");
        System.loadLibrary("bugjaeger");

        Native.init();
    }

    public DeviceListingService() {
        super(TAG);
    }

    @Override
    public void onHandleIntent(Intent intent) {
        synchronized (lock) {
            started = true;
        }

        String action = intent != null ? intent.getAction() : null;
        Log.d(TAG, "Handling intent " + action);

        if (ACTION_GET_DEVICE_LIST.equals(action)) {
            AdbClient client = null;
            try {
                Intent resultIntent = new Intent(ACTION_SENT_DEVICE_LIST);
                resultIntent.setPackage(getPackageName());
                // One client per request; the finally block releases its native handle even when
                // listing fails.
                client = new AdbClient();
                List<AndroidDevice> deviceList = client.getDeviceList();
                // append connected fastboot devices to the adb devices
                List<AndroidDevice> fastbootDevices = getFastbootDevices();
                Log.d(TAG, "found fastboot devices: " + fastbootDevices.size());
                // Fastboot entries go after the adb ones.
                deviceList.addAll(fastbootDevices);

                // The extra requires an ArrayList, hence the copy.
                resultIntent.putParcelableArrayListExtra(KEY_DEVICE_LIST, new ArrayList<>(deviceList));

                sendBroadcast(resultIntent);
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (client != null) {
                    client.destroyAdbClient();
                }
            }

        }

        synchronized (lock) {
            started = false;
        }
    }

    /**
     * Tries every attached USB device; a device that cannot be opened or checked only prints its
     * exception. Each entry stores the USB device name in device, as sendFastbootDevice does.
     */
    public final List<AndroidDevice> getFastbootDevices() {
        ArrayList<AndroidDevice> devices = new ArrayList<>();

        UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);

        Map<String, UsbDevice> usbDevices = usbManager.getDeviceList();

        for (Map.Entry<String, UsbDevice> entry : usbDevices.entrySet()) {

            try {
                if (AdbServerService.isFastbootDevice(usbManager.openDevice(entry.getValue()), entry.getValue())) {

                    Log.d(TAG, "connection to fastboot device estabilished");


                    AndroidDevice device = new AndroidDevice();
                    device.device = entry.getKey();
                    device.serial = entry.getValue().getSerialNumber();
                    device.isFastboot = true;
                    devices.add(device);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }

        return devices;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Checked again under the lock, so the process is ended only if an intent is still being
        // handled.
        if (started) {
            synchronized (lock) {
                if (started) {
                    System.exit(0);
                }
            }
        }
    }
}
