/*
 * Posts this device's serial number to the store server's donation check in the background and
 * saves the reply. doInBackground starts an AdbClientHandler, reads the ro.serialno property over
 * adb, stops the handler and sends the serial as a form field. onPostExecute then stores the raw
 * reply text under "Donated" in the app's private preferences.
 */
package com.galvivel.wearstore.network.async;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.galvivel.wearstore.AdbClientHandler;
import com.galvivel.wearstore.Const;

import eu.dranovo.hackendebug.adb.AndroidDevice;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class CheckDonation extends AsyncTask<Void, Void, String> {
    Activity activity;

    public CheckDonation(final Activity activity) {
        this.activity = activity;
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            OkHttpClient client = new OkHttpClient();
            AdbClientHandler clientHandler = new AdbClientHandler(activity);
            clientHandler.start();
            String serial = clientHandler.getAdbClient().execAdbCommand((AndroidDevice) null, "shell", "getprop", "ro.serialno");
            // Non-printable characters are stripped first, so an adb reply like "ABC123\r\n" is
            // sent as "ABC123".
            FormBody formBody = new FormBody.Builder()
                    .add("Serial", serial.replaceAll("\\P{Print}", ""))
                    .build();
            clientHandler.stop();
            Request request = new Request.Builder()
                    .url(Const.BASE_URL+"api/checkDonation.php")
                    .post(formBody)
                    .build();
            return client.newCall(request).execute().body().string();
        } catch (Exception ignored) {
            // Any adb, network or body error yields the string "false", which onPostExecute saves
            // like any other reply.
            return "false";
        }
    }

    @Override
    protected void onPostExecute(String response) {
        // Runs on the UI thread and saves the reply body text as is, not a parsed boolean; apply()
        // writes it asynchronously.
        activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE).edit()
                .putString("Donated", response).apply();
    }


}
