/*
 * Wraps an ADB client for the app. start() registers a receiver for ADB server broadcasts, starts
 * the server service if it is not running, and creates one AdbClient. stop() destroys that client
 * and unregisters the receiver, so the two calls are meant to alternate. When a device-connected
 * broadcast arrives and no device is selected yet, it lists devices, picks the one whose device
 * field equals Build.HARDWARE, and reports it to the listener. selectedDevice is package-visible
 * so MainActivity can save it across recreation and hand it back through setSelectedDevice.
 */
package com.galvivel.wearstore;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.galvivel.wearstore.interfaces.OnClientConnectedEventListener;

import eu.dranovo.hackendebug.Native;
import eu.dranovo.hackendebug.adb.AdbClient;
import eu.dranovo.hackendebug.adb.AdbServerService;
import eu.dranovo.hackendebug.adb.AndroidDevice;
import eu.dranovo.hackendebug.adb.DeviceListingService;
import eu.dranovo.hackendebug.utils.Utils;

import java.util.List;

public class AdbClientHandler {
    static {System.loadLibrary("c++_shared");
        System.loadLibrary("adb-sixo");
        System.loadLibrary("bugjaeger");
        Native.init();
    }
    private Context context;
    /**
     * Guards the unregisterReceiver call in stop(), which throws IllegalArgumentException for a
     * receiver that is not registered.
     */
    private boolean isReceiverRegistered = false;
    /**
     * A null value means the handler is not started; start() and stop() both use it as that flag.
     */
    private AdbClient adbClient;
    Activity activity;
    /**
     * Last device reported to the listener; it is kept across stop() and start(), so start()
     * reports it again.
     */
    AndroidDevice selectedDevice;
    OnClientConnectedEventListener onClientConnectedEventListener;
    /**
     * Create AdbHandler class
     *
     * @param context Context that will be used
     */
    public AdbClientHandler(Context context) {
        this.context = context;
    }
    public AdbClientHandler(Context context,Activity activity) {
        this(context);
        this.activity = activity;
    }
    /**
     * Returns AdbClient in order to communicate with single device
     *
     * @return AdbClient
     */
    public AdbClient getAdbClient() {
        return adbClient;
    }

    public void setOnClientConnectedEventListener(OnClientConnectedEventListener onClientConnectedEventListener){
        this.onClientConnectedEventListener = onClientConnectedEventListener;
    }

    /**
     * Called only from start() after its null check, so the receiver is registered at most once
     * per start/stop cycle; only the device-connected action is acted on.
     */
    private void initAdbServiceReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(AdbServerService.ACTION_ADB_STARTING);
        filter.addAction(AdbServerService.ACTION_ADB_STARTED);
        filter.addAction(AdbServerService.ACTION_ADB_FINISHED);
        filter.addAction(AdbServerService.ACTION_ADB_DEVICE_CONNECTED);
        filter.addAction(AdbServerService.ACTION_ADB_DEVICE_DISCONNECTED);
        filter.addAction(AdbServerService.ACTION_FASTBOOT_DEVICE_CONNECTED);
        filter.addAction(AdbServerService.ACTION_FASTBOOT_DEVICE_DISCONNECTED);
        context.registerReceiver(adbServerReceiver, filter);
        isReceiverRegistered = true;
    }

    /**
     * Broadcast Receiver listening to adb server states
     */
    private BroadcastReceiver adbServerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // grab action from the intent
            switch (intent.getAction()){
                case AdbServerService.ACTION_ADB_DEVICE_CONNECTED:
                    if (selectedDevice == null){
                        // one "devices -l" run serves the check and the search
                        List<AndroidDevice> devices = adbClient.getDeviceList();
                        // Leaving the switch here keeps selectedDevice null, so a later connect
                        // broadcast tries the lookup again.
                        if (devices == null || devices.isEmpty() || devices.get(0).device == null){break;}
                        // There is no break, so if several entries match Build.HARDWARE, the last
                        // one in the list is selected.
                        for (AndroidDevice device: devices){
                            if (device.device.equals(Build.HARDWARE)){
                                selectedDevice = device;
                            }
                        }
                        // The listener is told only when a match was found and a listener has been
                        // set.
                        if (selectedDevice != null && onClientConnectedEventListener != null){
                            onClientConnectedEventListener.onClientConnected(selectedDevice);
                        }
                    }
                    break;
                case AdbServerService.ACTION_ADB_STARTED:

                    break;

            }

        }
    };
    /**
     * Requests Adb client to start listing of connected devices
     */
    public void requestDeviceList() {
        // Any running listing service is stopped first, so each request starts a fresh
        // ACTION_GET_DEVICE_LIST run; its results do not come back through this class.
        Utils.killServiceIfRunning(context, DeviceListingService.class);
        Intent startIntent = new Intent(context, DeviceListingService.class);
        startIntent.setAction(DeviceListingService.ACTION_GET_DEVICE_LIST);
        context.startService(startIntent);
    }

    /**
     * Calls the listener at once, so setOnClientConnectedEventListener must already have been
     * called; MainActivity does this in onCreate, before onRestoreInstanceState.
     */
    public void setSelectedDevice(AndroidDevice selectedDevice){
        this.selectedDevice = selectedDevice;
        onClientConnectedEventListener.onClientConnected(this.selectedDevice);
    }

    /**
     * Method to start adb server service amd create AdbClient instance
     */
    public void start(){
        // already started (MainActivity starts it in onCreate and again in onResume): keep the one client and receiver
        if (adbClient != null) {
            return;
        }
        // Registering before the service is started means broadcasts the service sends while
        // starting can already reach adbServerReceiver.
        initAdbServiceReceiver();
        // start server if not running
        if (!Utils.isServiceRunning(context, AdbServerService.class)) {
            Intent startIntent = new Intent(context, AdbServerService.class);
            context.startService(startIntent);
        }
        adbClient = new AdbClient();
        // A restored or earlier selection is reported again on each real start, so the listener
        // must already be set.
        if(selectedDevice != null){
            onClientConnectedEventListener.onClientConnected(selectedDevice);
        }
    }
    public void stop(){
        // kill adb client when app stops. does nothing if adb client not started
        if (adbClient != null) {
            adbClient.destroyAdbClient();
            // Clearing the field lets the next start() build a new client and register the
            // receiver again.
            adbClient = null;
        }
        if(isReceiverRegistered) {
            context.unregisterReceiver(adbServerReceiver);
            isReceiverRegistered = false;
        }
    }
}
