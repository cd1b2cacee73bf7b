/*
 * Runs the native ADB server inside an Android service and feeds it USB devices. onCreate
 * registers a USB broadcast receiver and announces startup; each onStartCommand installs the
 * native connect and disconnect callbacks and starts the server on a background thread unless it
 * is already running. Attach, permission and USB state broadcasts all flow into processUsbIntent,
 * which opens the device, hands adb devices to the native server by file descriptor and keeps
 * fastboot connections in a static map until detach. Device changes are re-broadcast to the app as
 * package-scoped intents, and onDestroy ends the whole process.
 */
package eu.dranovo.hackendebug.adb;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import eu.dranovo.hackendebug.Constants;
import eu.dranovo.hackendebug.Native;

import java.util.HashMap;
import java.util.Map;

/**
 * Starts ADB server. It also monitors connected USB devices and sends ADB server the newly
 * connected device's file descriptor so it can communicate with it using ADB protocol
 */
public class AdbServerService extends Service {

    private final static String TAG = "AdbServerService";

    /**
     * Extra holding the device serial reported by the native connect and disconnect callbacks.
     */
    public final static String KEY_SERIAL = "key_serial";

    public final static String ACTION_ADB_STARTING = "action.adb.starting";
    public final static String ACTION_ADB_STARTED = "action.adb.started";
    public final static String ACTION_ADB_FINISHED = "action.adb.finished";

    public final static String ACTION_ADB_DEVICE_CONNECTED = "action.adb.device.connected";
    public final static String ACTION_FASTBOOT_DEVICE_CONNECTED = "action.fastboot.device.connected";

    public final static String ACTION_ADB_DEVICE_DISCONNECTED = "action.adb.device.disconnected";
    public final static String ACTION_FASTBOOT_DEVICE_DISCONNECTED = "action.fastboot.device.disconnected";



    /**
     * Used both in the receiver filter and in the PendingIntent from requestUsbPermission, so the
     * two uses must stay identical.
     */
    private static final String ACTION_USB_PERMISSION = "eu.dranovo.remcam.USB_PERMISSION";
    /**
     * The system USB state broadcast, named by its literal string.
     */
    private static final String ACTION_USB_STATE = "android.hardware.usb.action.USB_STATE";


    /**
     * UsbDevice.getSerialNumber exists only from Lollipop, so older devices pass a null serial to
     * the native check.
     */
    public static boolean isFastbootDevice(UsbDeviceConnection connection, UsbDevice device) {
        return isFastbootDevice(
                connection.getFileDescriptor(),
                device.getDeviceName(),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? device.getSerialNumber() : null);
    }

    /**
     * Runs cmdLine natively against the connection's file descriptor, identifying the device by
     * name and serial, and returns the output.
     */
    public static String exec(UsbDeviceConnection connection, UsbDevice device, String... cmdLine) {

        String serial = device.getSerialNumber();

        Log.d(TAG, "Java Serial test=" + serial);

        return exec(
                connection.getFileDescriptor(),
                device.getDeviceName(), serial,
                cmdLine);
    }




    /**
     * processUsbIntent calls this with the connection's descriptor right before each fastboot
     * exec.
     */
    private static native void setUsbFd(int usbFd);

    public static native void setOnConnectedListener(AdbClient.AdbResultListener listener);

    public static native void setOnDisconnectedListener(AdbClient.AdbResultListener listener);

    public static native void startScanning(String address, AdbClient.AdbResultListener listener);

    private native boolean registerAdbDevice(int fd);

    /**
     * processUsbIntent always tries this adb check before the fastboot check; registerAdbDevice
     * then hands the descriptor to the native server.
     */
    private native boolean isAdbDevice(int fd);


    private static native boolean isFastbootDevice(int fd, String devName, String devSerial);

    private static native String exec(int fd, String devName, String devSerial, String... cmdLine);


    public native boolean isServerRunning();
    public native boolean adbStart(String baseDir);
    private native void adbStop();

    private BroadcastReceiver usbReceiver;
    /**
     * Static, so it outlives a service instance; it owns the open connections of tracked fastboot
     * devices, which are closed only when the detach branch removes them.
     */
    private static Map<UsbDevice, UsbDeviceConnection> fastbootDevices = new HashMap<>();

    private UsbManager usbManager;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Runs on every startService call; the server start is guarded inside StartServerAsync, so a
     * repeat call only reinstalls the listeners and runs the check again.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Native setup runs before the listeners are handed to native code.
        Native.init();

        setOnConnectedListener(deviceConnectedListener);
        setOnDisconnectedListener(deviceDisconnectedListener);

        // why it does not work in onCreate()?
        new StartServerAsync().execute();

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs once per instance, before the first onStartCommand, so the receiver exists before the
     * server starts.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);

        initUsbReceiver();

        // Unlike the device broadcasts, this one has no package set.
        sendBroadcast(new Intent(ACTION_ADB_STARTING));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(null != usbReceiver) {
            unregisterReceiver(usbReceiver);
        }

        sendBroadcast(new Intent(ACTION_ADB_FINISHED));

        Log.d(TAG, "ADB server offline");


        // Ends the whole app process, and the native server running in it, together with this
        // service.
        System.exit(0);
    }

    /**
     * Called with the device serial once a device connects and is authorized; the broadcast is
     * posted to the main looper, so it is sent from the main thread whatever thread the callback
     * runs on.
     */
    private AdbClient.AdbResultListener deviceConnectedListener = new AdbClient.AdbResultListener() {
        @Override
        public void onAdbResult(final String serial) {
            Log.d(TAG, "New device connected and authorized: " + serial);

            new Handler(getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(ACTION_ADB_DEVICE_CONNECTED);
                    intent.setPackage(getPackageName());
                    intent.putExtra(KEY_SERIAL, serial);

                    sendBroadcast(intent);
                }
            });
        }
    };

    /**
     * Same pattern for disconnects, sending ACTION_ADB_DEVICE_DISCONNECTED with the serial.
     */
    private AdbClient.AdbResultListener deviceDisconnectedListener = new AdbClient.AdbResultListener() {
        @Override
        public void onAdbResult(final String serial) {
            Log.d(TAG, "Device " + serial + " disconnected");

            new Handler(getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(ACTION_ADB_DEVICE_DISCONNECTED);
                    intent.setPackage(getPackageName());
                    intent.putExtra(KEY_SERIAL, serial);

                    sendBroadcast(intent);
                }
            });
        }
    };

    private void initUsbReceiver() {
        Log.d(TAG, "Initializing usb receiver");

        usbReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // Each broadcast re-runs Native.init before processing; any exception is printed
                // and dropped so one bad device does not take down the receiver.
                try {
                    Native.init();

                    processUsbIntent(intent);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };

        // Covers the attach action from Constants, system detach, USB state changes and the
        // permission reply.
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(ACTION_USB_STATE);
        filter.addAction(ACTION_USB_PERMISSION);
        filter.addAction(Constants.ACTION_USB_DEVICE_CONNECTED);

        // Android 13 requires an export flag for receivers registered at runtime; as not exported,
        // it receives this app's own broadcasts and system broadcasts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(usbReceiver, filter);
    }




    /**
     * Dispatches on the action. Every branch that opens a device classifies it the same way: an
     * adb device's descriptor goes to the native server, a fastboot device gets "fastboot devices"
     * run on it, and anything else is closed.
     */
    public void processUsbIntent(Intent intent) {
        String action = intent.getAction();
        if (action.equals(Constants.ACTION_USB_DEVICE_CONNECTED)) {
            Log.d(TAG, "Usb device connected");

            UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

            Log.e(TAG, "device=" + usbDevice);

            if(null == usbDevice) {
                return;
            }

            // Without permission the request is made and processing stops; the grant comes back as
            // ACTION_USB_PERMISSION, whose branch repeats the open and classify steps.
            if( !usbManager.hasPermission(usbDevice)){
                requestUsbPermission(usbDevice);
                return;
            }

            UsbDeviceConnection usbDeviceConnection = usbManager.openDevice(usbDevice);
            if(null == usbDeviceConnection) {
                return;
            }

            if (isAdbDevice(usbDeviceConnection.getFileDescriptor())) {
                registerAdbDevice(usbDeviceConnection.getFileDescriptor());
            }
            else if ( isFastbootDevice(usbDeviceConnection, usbDevice)) {
                // Keeping the connection in the map keeps it open and lets the detach branch find
                // it later.
                fastbootDevices.put(usbDevice, usbDeviceConnection);

                Log.d(TAG, "isFastbootDevice=true");

                // set file descriptor
                setUsbFd(usbDeviceConnection.getFileDescriptor());
                // and finally exec
                final String s = exec(usbDeviceConnection, usbDevice,  "fastboot",  "devices");

                Log.d(TAG, "result=" + s);

                Log.d(TAG, "fastboot device connected " + fastbootDevices.size());

                // Announces the device as an AndroidDevice with isFastboot set.
                sendFastbootDevice(ACTION_FASTBOOT_DEVICE_CONNECTED, usbDevice);
            }
            else {
                usbDeviceConnection.close();
            }
        }
        else if(action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
            Log.d(TAG, "Usb device detached");

            // UsbManager's current list is keyed by device name, so a tracked device whose name is
            // gone has been detached. Only the first such device is handled; the break ends
            // iteration right after remove, which would otherwise make the entry-set iterator
            // throw ConcurrentModificationException.
            HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
                    for (Map.Entry<UsbDevice, UsbDeviceConnection> entry : fastbootDevices.entrySet()) {
                        UsbDevice key = entry.getKey();

                        if (!deviceList.containsKey(key.getDeviceName())) {

                            AndroidDevice dev = sendFastbootDevice(ACTION_FASTBOOT_DEVICE_DISCONNECTED, key);


                            Log.d(TAG, "fastboot disconnecting " + key.getDeviceName() + ": " + dev.serial);
                            // remove returns the stored connection, which is closed here.
                            fastbootDevices.remove(key).close();

                            Log.d(TAG, "fastboot disconnecting - total connected " + fastbootDevices.size());
                            break;
                        }
                    }
        }
        else if(action.equalsIgnoreCase(ACTION_USB_STATE)) {
            Log.d(TAG, "Usb state changed");

            // Rescans every attached device that already has permission; this branch makes no
            // permission requests. Fastboot devices found here get "fastboot devices" run on them
            // but are not added to fastbootDevices or broadcast.
            for (UsbDevice usbDevice : usbManager.getDeviceList().values()) {
                Log.d(TAG, "Connected device " + usbDevice);

                    if (!usbManager.hasPermission(usbDevice)) {
                        continue;
                    }

                    UsbDeviceConnection usbDeviceConnection = usbManager.openDevice(usbDevice);
                    if(null == usbDeviceConnection) {
                        continue;
                    }

                    if(null == usbDevice) {
                        continue;
                    }


                    Log.d(TAG, "isFastbootDevice()=" + isFastbootDevice(usbDeviceConnection, usbDevice));
                    if (isAdbDevice(usbDeviceConnection.getFileDescriptor())) {
                        registerAdbDevice(usbDeviceConnection.getFileDescriptor());
                    } else if (isFastbootDevice(usbDeviceConnection, usbDevice)) {
                        Log.d(TAG, "isFastbootDevice=true");

                        // set file descriptor
                        setUsbFd(usbDeviceConnection.getFileDescriptor());
                        // and finally exec
                        final String s = exec(usbDeviceConnection, usbDevice,  "fastboot",  "devices");

                        Log.d(TAG, "result=" + s);
                    } else {
                        usbDeviceConnection.close();
                    }
            }
        }
        else if(action.equals(ACTION_USB_PERMISSION)) {
            synchronized (this) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                // A missing grant extra counts as denied.
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    Log.d(TAG, "Usb permission granted");

                    if(null == device) {
                        return;
                    }

                    UsbDeviceConnection usbDeviceConnection = usbManager.openDevice(device);
                    if(null == usbDeviceConnection) {
                        return;
                    }

                    Log.d(TAG, "isFastbootDevice()=" + isFastbootDevice(usbDeviceConnection, device));
                    if (isAdbDevice(usbDeviceConnection.getFileDescriptor())) {
                        registerAdbDevice(usbDeviceConnection.getFileDescriptor());
                    } else if (isFastbootDevice(usbDeviceConnection, device)) {
                        // Tracked and announced as in the connected branch.
                        fastbootDevices.put(device, usbDeviceConnection);

                        Log.d(TAG, "devname=" + device.getDeviceName());

                        // set file descriptor
                        setUsbFd(usbDeviceConnection.getFileDescriptor());
                        // and finally exec
                        final String s = exec(usbDeviceConnection, device,  "fastboot",  "devices");

                        Log.d(TAG, "result=" + s);

                        sendFastbootDevice(ACTION_FASTBOOT_DEVICE_CONNECTED, device);
                    } else {
                        usbDeviceConnection.close();
                    }
                }
                else {
                    Log.e(TAG, "permission denied for device " + device);
                }
            }
        }
    }


    /**
     * Sends action, package-scoped, with the fastboot device as an AndroidDevice, and returns it.
     */
    private AndroidDevice sendFastbootDevice(String action, UsbDevice usbDevice) {
        AndroidDevice dev = new AndroidDevice();
        dev.device = usbDevice.getDeviceName();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            dev.serial = usbDevice.getSerialNumber();
        dev.isFastboot = true;
        dev.isNew = true;
        Intent fastbootDeviceIntent = new Intent(action);
        fastbootDeviceIntent.setPackage(getPackageName());
        fastbootDeviceIntent.putExtra(Constants.KEY_ANDROID_DEVICE, dev);
        sendBroadcast(fastbootDeviceIntent);
        return dev;
    }

    /**
     * Request code 0 with an equal intent each time means every permission request shares one
     * PendingIntent; UsbManager adds the device and the grant to the reply.
     */
    private void requestUsbPermission(UsbDevice usbDevice){
        // The explicit package keeps the permission reply inside this app, where the receiver
        // filter expects it. Mutable, as UsbManager fills in the device and the grant (API 31+
        // wants the flag).
        PendingIntent intent =
        PendingIntent.getBroadcast(
                this,
                0,
                new Intent(ACTION_USB_PERMISSION).setPackage(getPackageName()),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);

        usbManager.requestPermission(usbDevice, intent);
    }



    /**
     * Starts the server off the main thread with the cache directory as its base directory; the
     * isServerRunning check keeps repeated starts from launching a second server.
     */
    private class StartServerAsync extends AsyncTask<Void, Void, Void> {

        @Override
        public Void doInBackground(Void... voids) {
            // allow starting server only once
            if( !isServerRunning()) {
                adbStart(getCacheDir().getAbsolutePath());
            }
            else {
                Log.d(TAG, "Somebody called startService(), when server was already started");
            }

            return null;
        }
    }
}
