/*
 * Holds the string keys shared by the app's components: intent action names, the extra keys that
 * carry devices, commands and results, and a cap on shared text length.
 */
package eu.dranovo.hackendebug;

/**
 * Contains constants shared between activities and services
 */
public class Constants {

    /**
     * Intent action and extras
     */
    public static final String ACTION_EXEC_COMMAND = "eu.dranovo.hackendebug.action.exec.command";
    public static final String ACTION_COMMAND_RESULT = "eu.dranovo.hackendebug.action.command.result";
    public static final String ACTION_STARTED_PROCESSING = "eu.dranovo.hackendebug.action.started.processing";
    public static final String ACTION_FINISHED_PROCESSING = "eu.dranovo.hackendebug.action.finished.processing";
    public static final String ACTION_SERVICE_FINISHED = "eu.dranovo.hackendebug.action.service.finished";
    /**
     * Action strings must match exactly between sender and receiver; this one uses a different
     * prefix from the actions above it.
     */
    public static final String ACTION_DEVICE_SELECTED = "bugjaeger.action.device.selected";

    /**
     * AdbServerService puts a parcelled AndroidDevice under this key when it announces a fastboot
     * device.
     */
    public static final String KEY_ANDROID_DEVICE = "key.android.device";
    public static final String KEY_DEVICE_SERIAL = "key.device.serial";

    public static final String KEY_COMMAND_ID = "key.command.id";
    public static final String KEY_COMMAND = "key.command";
    public static final String KEY_COMMANDS_LIST = "key.commands.list";

    public static final String KEY_RESULT = "key.result";
    public static final String KEY_ERROR = "key.error";

    public static final String KEY_EXTRA = "key.extra";

    /**
     * AdbServerService registers its USB receiver for this action and reads the UsbDevice from
     * UsbManager.EXTRA_DEVICE.
     */
    public static final String ACTION_USB_DEVICE_CONNECTED = "action.usb.device.connected";
    /**
     * Share intent special extras
     */
    public static final int MAX_SHARE_TEXT_LENGTH = 3000;
}
