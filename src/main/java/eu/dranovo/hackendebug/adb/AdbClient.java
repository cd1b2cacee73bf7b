/*
 * Wraps a native ADB client handle: the constructor acquires it, the exec methods forward command
 * lines to native code, and destroyAdbClient releases it. A device with a usable serial is
 * targeted by putting "-s <serial>" in front of the arguments; otherwise the command is sent
 * without a target. getDeviceList runs "devices -l" and parses each output line into an
 * AndroidDevice. After release each command method either logs and returns -1 or null, or throws
 * NullPointerException, so an instance must not be reused once destroyed.
 */
package eu.dranovo.hackendebug.adb;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps communication with ADB Server
 */
public class AdbClient {

    public interface AdbResultListener {
        void onAdbResult(String result);
    }

    static {
        System.loadLibrary("c++_shared");
        System.loadLibrary("adb-sixo");
        System.loadLibrary("bugjaeger");
    }

    private final static String TAG = "AdbClient";

    /**
     * Native handle from createAdbClient; 0 means not acquired or already released, and it is
     * checked before every native call.
     */
    private long ptr = 0;

    public AdbClient() {
        ptr = createAdbClient();

        // Failing to obtain a handle aborts construction, so a constructed client starts with a
        // live handle.
        if(ptr == 0)
            throw new NullPointerException("could not acquire AdbClientConnection");
    }

    public String connectWiFiAdb(String ipAddress) {
        // Passes no device, so "connect <ip>" takes the untargeted branch; returns the native
        // output string, or null once released.
        return execAdbCommand((AndroidDevice) null, "connect", ipAddress);
    }

    /**
     * Hands the listener to native code together with the command and returns the native int
     * result, or -1 if the client was released.
     */
    public  int execAdbCommand(AdbResultListener listener, AndroidDevice targetDevice,  String... cmdLine) {
        if (ptr == 0) {
            Log.e(TAG, "AdbClientConnection already released");
            return -1;
        }

        // A serial is usable only if it is non-empty and is not "-", does not contain "??" and
        // does not contain "no serial"; "-" is what getDeviceList stores for lines reporting "(no
        // serial number)". Example: serial "emulator-5554" with {"shell","ls"} becomes
        // {"-s","emulator-5554","shell","ls"}.
        if (targetDevice != null && targetDevice.serial != null && targetDevice.serial.length() > 0 && !targetDevice.serial.trim().equals("-") && !targetDevice.serial.contains("??") && !targetDevice.serial.toLowerCase().contains("no serial")) {
            List<String> newCmdLine = new ArrayList<>();
            newCmdLine.add("-s");
            newCmdLine.add(targetDevice.serial);
            for (String cmd : cmdLine)
                newCmdLine.add(cmd);

            return execAdbCommand(ptr, listener, newCmdLine.toArray(new String[newCmdLine.size()]));
        }
        else {
            return execAdbCommand(ptr, listener, cmdLine);
        }
    }

    /**
     * Same targeting rule as the listener variant, but the native call returns the command output
     * as a String; null means the client was released.
     */
    public  String execAdbCommand(AndroidDevice targetDevice,  String... cmdLine) {
        if (ptr == 0) {
            Log.e(TAG, "AdbClientConnection already released");
            return null;
        }

        if (targetDevice != null && targetDevice.serial != null && targetDevice.serial.length() > 0 && !targetDevice.serial.trim().equals("-") && !targetDevice.serial.contains("??") && !targetDevice.serial.toLowerCase().contains("no serial")) {
            List<String> newCmdLine = new ArrayList<>();
            newCmdLine.add("-s");
            newCmdLine.add(targetDevice.serial);
            for (String cmd : cmdLine)
                newCmdLine.add(cmd);

            return execAdbCommand2(ptr, newCmdLine.toArray(new String[newCmdLine.size()]));

        }
        else {
            Log.d(TAG, "Cannot use serial to target adb commands...will try the default device " + targetDevice +  " : " + TextUtils.join(" ", cmdLine));

            return execAdbCommand2(ptr, cmdLine);
        }
    }

    public  int execAdbCommand(AdbResultListener listener,  String... cmdLine) {
        if (ptr != 0) {
            return execAdbCommand(ptr, listener, cmdLine);
        }
        else {
            Log.e(TAG, "AdbClientConnection already released");
            return -1;
        }
    }

    /**
     * Calling it again only logs an error; ptr is zeroed either way, so later calls see the
     * released state.
     */
    public void destroyAdbClient() {
        if (ptr == 0) {
            Log.e(TAG, "AdbClientConnection already released");
        }
        else {
            destroyAdbClient(ptr);
        }

        ptr = 0;

    }

    /**
     * Sends ADB server the "devices -l" command, parses output and turns it into list of {@link AndroidDevice}
     * @return List of AndroidDevice
     */
    public List<AndroidDevice> getDeviceList() {
        if (ptr != 0) {
            List<AndroidDevice> ret = new ArrayList<>();

            // Each output line after adb's "List of devices attached" header becomes one
            // AndroidDevice. Lines with fewer than three tokens are still added, with every field null.
            final String devicesStr = execAdbCommand((AndroidDevice) null,  "devices", "-l");

            Log.d(TAG, "Found devices: " + devicesStr);

            // The output is split on newlines and adb's header line is skipped.
            if (devicesStr.length() > 0) {
                final String[] devicesTokens = devicesStr.split("\n");

                for (String deviceStr : devicesTokens) {
                    if (deviceStr.startsWith("List of devices")) {
                        continue;
                    }

                    AndroidDevice newDevice = new AndroidDevice();

                    // handles case when serial number cannot be found
                    if (deviceStr.contains("(no serial number)")) {
                        Log.d(TAG, "this device cannot get serial for " + deviceStr);
                        // Replacing the phrase with "-" keeps the line's token layout and stores
                        // "-" as the serial, which the exec methods then refuse as a target.
                        deviceStr = deviceStr.replace("(no serial number)", "-");
                    }

                    // handle input in form "0123456789abcdef	device usb:1-3 product:m2noterevb1mc model:M2_note device:m2note"
                    final String[] deviceStrTokens = deviceStr.split(" +");

                    // Tokens are split on runs of spaces: token 0 becomes serial and token 1
                    // devpath, and the key:value fields are looked up in any token. Example:
                    // "abc123 device product:p model:M device:d" gives serial "abc123", devpath
                    // "device", product "p", model "M", device "d".
                    if (deviceStrTokens.length >= 3) {
                        newDevice.serial = deviceStrTokens[0];
                        newDevice.devpath = deviceStrTokens[1];
                        int idxProduct = findIfContains("product:", deviceStrTokens);
                        if (idxProduct != -1) {
                            // product:m2noterevb1mc
                            final String[] productTokens = deviceStrTokens[idxProduct].split(":");
                            // A value containing another colon splits into more than two parts and
                            // leaves the field null.
                            if (productTokens.length == 2)
                                newDevice.product = productTokens[1];
                        }

                        int idxModel = findIfContains("model:", deviceStrTokens);
                        if (idxModel != -1) {
                            // model:M2_note
                            final String[] modelTokens = deviceStrTokens[idxModel].split(":");
                            if (modelTokens.length == 2)
                                newDevice.model = modelTokens[1];
                        }

                        int idxDevice = findIfContains("device:", deviceStrTokens);
                        if (idxDevice != -1) {
                            // device:m2note
                            final String[] devTokens = deviceStrTokens[idxDevice].split(":");
                            if (devTokens.length == 2)
                                newDevice.device = devTokens[1];
                        }
                    }

                    ret.add(newDevice);
                }
            }

            return ret;
        }
        else {
            throw new NullPointerException("AdbClientConnection has already been released");
        }
    }

    /**
     * Unlike the exec methods, this throws rather than logging when the client was released.
     */
    public void cancelCommands() {
        if (ptr != 0) {
            cancelCommands(ptr);
        }
        else {
            throw new NullPointerException("AdbClientConnection has already been released");
        }
    }

    //----- private stuff

    private int findIfContains(String pattern, String[] searchInTokens) {
        // Returns the index of the first token containing pattern, ignoring case, or -1 when none
        // does.
        for (int i = 0; i < searchInTokens.length; i++) {
            if (searchInTokens[i].toLowerCase().contains(pattern.toLowerCase()))
                return i;
        }

        return -1;
    }

    //----- native methods

    public static native void dupIn(int fd);

    private native long createAdbClient();

    private native void destroyAdbClient(long ptr);

    private native String getDevicesStr(long ptr);

    /**
     * Each native entry point takes the handle explicitly, so the Java wrappers can check it for 0
     * first.
     */
    private native int execAdbCommand(long ptr, AdbResultListener listener, String... cmdLine);

    private native String execAdbCommand2(long ptr, String... cmdLine);

    private native void cancelCommands(long ptr);
}
