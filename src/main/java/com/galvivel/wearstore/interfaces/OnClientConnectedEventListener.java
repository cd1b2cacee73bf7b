/*
 * Single-method callback that receives an AndroidDevice once a client connects.
 */
package com.galvivel.wearstore.interfaces;

import eu.dranovo.hackendebug.adb.AndroidDevice;

public interface OnClientConnectedEventListener {
    void onClientConnected(AndroidDevice device);
}
