/*
 * Entry screen. With an active network it briefly starts and stops an AdbClientHandler, which
 * brings up the ADB server service if needed, and then opens MainActivity. Without a network it
 * shows a connection-error toast. It finishes in both cases.
 */
package com.galvivel.wearstore;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import eu.dranovo.hackendebug.Native;

public class SplashActivity extends AppCompatActivity {
    static {
        System.loadLibrary("c++_shared");
        System.loadLibrary("adb-sixo");
        System.loadLibrary("bugjaeger");
        Native.init();
    }
    AdbClientHandler adbClientHandler;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (utils.isNetworkConnected(this)) {
            adbClientHandler = new AdbClientHandler(this);
            adbClientHandler.start();
            Intent i = new Intent(this, MainActivity.class);
            // stop() releases the client and receiver but does not stop the server service that
            // start() launched.
            adbClientHandler.stop();
            startActivity(i);
        }else {
            Toast.makeText(this,getString(R.string.ConnectionError),Toast.LENGTH_LONG).show();
        }
        finish();
    }
}
