/*
 * Loads the C++ runtime and two native libraries on first use and exposes the native init() entry
 * point.
 */
package eu.dranovo.hackendebug;

/**
 * Loads required shared libraries
 */
public class Native {

    static {
        System.loadLibrary("c++_shared");
        System.loadLibrary("adb-sixo");
        System.loadLibrary("bugjaeger");
    }

    public static native void init();

}
