/*
 * Downloads a zip package, unpacks it into the app cache dir and installs it over adb, showing
 * progress and then a confirmation screen. onPreExecute must run first: it removes the install
 * button and keeps the text view that onProgressUpdate writes into. doInBackground either installs
 * app.apk from the cache or, when the unpacked files include one named install, runs each command
 * InstallFileParser reads from it. Adb output collects in installResponse. onPostExecute picks a
 * success or failure confirmation from the returned Boolean and shows installResponse on failure.
 */
package com.galvivel.wearstore.network.async;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.wearable.activity.ConfirmationActivity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvivel.wearstore.AdbClientHandler;
import com.galvivel.wearstore.R;
import com.galvivel.wearstore.parser.InstallFileParser;
import com.galvivel.wearstore.utils;

import eu.dranovo.hackendebug.adb.AndroidDevice;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DownloadAndInstallPackage extends AsyncTask<String, Integer, Boolean> {

    Activity activity;

    /**
     * Starts empty because the script path appends each command's output with +=, and an empty
     * result still counts as success.
     */
    String installResponse = "";
    TextView progress;

    public DownloadAndInstallPackage(final Activity activity) {
        this.activity = activity;
    }

    @Override
    protected Boolean doInBackground(String... urls) {
        // Created outside the try so the catch block can stop it too.
        AdbClientHandler clientHandler = new AdbClientHandler(activity);
        try {
            publishProgress(5);
            OkHttpClient client = new OkHttpClient();
            // Only urls[0] is used; an empty array throws here, and the catch turns that into a
            // failure screen.
            Request request = new Request.Builder().url(urls[0]).build();
            Response response = client.newCall(request).execute();
            if (!response.isSuccessful())
                throw new IOException("Failed to download file: " + response);
            publishProgress(50);
            File filePath = activity.getCacheDir();
            // The whole body is read into memory and written to a temp zip in the cache dir, the
            // same dir it is then unpacked into.
            File TempFile = File.createTempFile("download", ".zip", filePath);
            try (FileOutputStream fos = new FileOutputStream(TempFile)) {
                fos.write(response.body().bytes());
            }
            // unzip file
            utils.unpackZip(filePath.getAbsolutePath() + "/", TempFile.getName());
            publishProgress(70);
            clientHandler.start();
            publishProgress(90);
            // filePath.list() names what is now in the cache dir; with no entry named install,
            // app.apk is expected at its top level.
            if (!utils.contains(filePath.list(), "install")) {
                installResponse = clientHandler.getAdbClient().execAdbCommand((AndroidDevice) null, "install", new File(filePath, "app.apk").getAbsolutePath());
            } else {
                InstallFileParser parser = new InstallFileParser(new File(filePath + "/" + "install"), activity.getApplicationContext());
                List<String[]> commands = parser.parse();
                // parse returns null when the script can't be read, which leaves installResponse
                // empty and so counts as success below.
                if (commands != null) {
                    for (String[] command : commands) {
                        installResponse += clientHandler.getAdbClient().execAdbCommand((AndroidDevice) null, command);
                    }
                }
            }
            // Drops line breaks and other non-printable characters, so "Success\r\n" becomes
            // "Success"; for a script the outputs of all commands are already joined at this
            // point.
            installResponse = installResponse.replaceAll("\\P{Print}", "");
            publishProgress(100);
            clientHandler.stop();
            // Success needs the joined output to be exactly "Success" or empty; any other text
            // returns false and is later shown on the failure screen.
            return installResponse.equals("Success") || installResponse.isEmpty();
        } catch (Exception e) {
            // the failure screen shows what went wrong
            installResponse = e.toString();
            clientHandler.stop();
        }
        // Reached only after an exception; onPostExecute treats this null as failure.
        return null;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);
        Intent confirmationIntent = new Intent(activity, ConfirmationActivity.class);
        // Boolean.TRUE.equals accepts the null from a failed run without unboxing it.
        if (Boolean.TRUE.equals(success)) {
            confirmationIntent.putExtra(ConfirmationActivity.EXTRA_ANIMATION_TYPE,
                    ConfirmationActivity.SUCCESS_ANIMATION);
            confirmationIntent.putExtra(ConfirmationActivity.EXTRA_MESSAGE, activity.getString(R.string.SuccessInstall));
        } else {
            confirmationIntent.putExtra(ConfirmationActivity.EXTRA_ANIMATION_TYPE,
                    ConfirmationActivity.FAILURE_ANIMATION);
            confirmationIntent.putExtra(ConfirmationActivity.EXTRA_MESSAGE, installResponse);
        }
        activity.startActivity(confirmationIntent);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        // 100 shows "OK", any other value a percentage, e.g. 70 becomes "70%".
        if (values[0] != 100)
            progress.setText(String.format("%d%%", values[0]));
        else
            progress.setText("OK");
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        LinearLayout InstallLayout = activity.findViewById(R.id.InstallLayout);
        InstallLayout.removeView(activity.findViewById(R.id.InstallLayoutButton));
        progress = activity.findViewById(R.id.InstallLayoutText);
        utils.clearCache(activity);
    }

}
