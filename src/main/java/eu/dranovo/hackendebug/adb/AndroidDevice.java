/*
 * Holds one device, either parsed from "adb devices -l" or built from a USB fastboot device, and
 * carries it between components as a Parcelable. equals and both list lookups match on serial;
 * equals also compares state.
 */
package eu.dranovo.hackendebug.adb;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class AndroidDevice implements Parcelable {

    // extracted from adb devices -l
    // [product:m2noterevb1mc] [model:M2_note] [device:m2note]
    public String product, model;
    public String device; // e.g. m2note, shamu
    public String serial; // e.g. 0123456789abcdef
    public String devpath; // e.g. usb:1-3
    /**
     * Compared by equals and parcelled, but getDeviceList and the fastboot builders leave it at 0.
     */
    public int state;

    // was recently updated
    public boolean isNew;

    public boolean isFastboot;

    @Override
    public String toString() {
        return "serial=" + serial +
                "|devpath=" + devpath +
                "|product=" + product +
                "|model=" + model +
                "|device=" + device;
    }

    /**
     * Two devices are equal only when serials and states both match. When this serial is null the
     * second branch still returns false, since equals(null) is false, so a device with a null
     * serial is never equal to anything, not even itself.
     */
    @Override
    public boolean equals(Object obj) {
        if(null == obj) {
            return false;
        }

        AndroidDevice otherDevice = (AndroidDevice) obj;

        if (null != this.serial) {
            return this.serial.equals(otherDevice.serial) && this.state == otherDevice.state;
        }
        else if (null != otherDevice.serial) {
            return otherDevice.serial.equals(this.serial) && this.state == otherDevice.state;
        }
        else {
            return false;
        }
    }

    //------ Parcelable stuff

    protected AndroidDevice(Parcel in) {
        // Fields are read in exactly the order writeToParcel writes them; changing one order
        // without the other mixes up the fields.
        serial = in.readString();
        devpath = in.readString();
        product = in.readString();
        model = in.readString();
        device = in.readString();
        state = in.readInt();
        isNew = in.readByte() != 0;
        isFastboot = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(serial);
        dest.writeString(devpath);
        dest.writeString(product);
        dest.writeString(model);
        dest.writeString(device);
        dest.writeInt(state);
        // Booleans travel as single bytes, 1 for true.
        dest.writeByte((byte) (isNew ? 1 : 0));
        dest.writeByte((byte) (isFastboot ? 1 : 0));
    }


    public AndroidDevice() {

    }

    public static final Creator<AndroidDevice> CREATOR = new Creator<AndroidDevice>() {
        @Override
        public AndroidDevice createFromParcel(Parcel in) {
            return new AndroidDevice(in);
        }

        @Override
        public AndroidDevice[] newArray(int size) {
            return new AndroidDevice[size];
        }
    };

    /**
     * Matches on serial alone, ignoring state and skipping list entries with a null serial.
     */
    public static boolean listContainsDevice(List<AndroidDevice> devices, AndroidDevice inputDev) {
        if( null != devices) {
            for (AndroidDevice device : devices) {
                if (null != device.serial) {
                    if (device.serial.equals(inputDev.serial))
                        return true;
                }
            }
        }

        return false;
    }

    /**
     * Return index of given device (based on serial) or -1 if not found
     */
    public static int findDeviceIdx(List<AndroidDevice> devices, AndroidDevice inputDev) {
        // Returns the index of the first device whose serial matches; a null list or null input
        // device gives -1.
        if(null != devices && null != inputDev) {
            for (int i = 0; i < devices.size(); i++) {
                AndroidDevice device = devices.get(i);
                if (null != device.serial) {
                    if (device.serial.equals(inputDev.serial))
                        return i;
                }
            }
        }

        return -1;
    }
}
