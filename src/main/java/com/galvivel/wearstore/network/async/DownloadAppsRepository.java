/*
 * Fetches the app list for the current language from the store server and fills the app list view
 * with it. doInBackground parses the JSON reply into ApplicationDetails entries with Gson.
 * onPostExecute, on the UI thread, sets a CustomAdapter over those entries and opens
 * ApplicationDetailsActivity with the tapped entry. It also peeks the top navigation drawer
 * whenever the list is scrolled to its first item.
 */
package com.galvivel.wearstore.network.async;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.wear.widget.drawer.WearableNavigationDrawerView;

import com.galvivel.wearstore.ApplicationDetailsActivity;
import com.galvivel.wearstore.Const;
import com.galvivel.wearstore.R;
import com.galvivel.wearstore.gui.CustomAdapter;
import com.galvivel.wearstore.object.ApplicationDetails;
import com.galvivel.wearstore.utils;
import com.google.gson.Gson;

import java.util.Arrays;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public class DownloadAppsRepository extends AsyncTask<String, Void, ApplicationDetails[]> {

    Activity activity;

    public DownloadAppsRepository(final Activity activity) {
        this.activity = activity;
    }

    @Override
    protected ApplicationDetails[] doInBackground(String... params) {
        try {
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(Const.BASE_URL + "api/getAppList.php?lang=" + utils.getLanguage())
                    .build();
            return new Gson().fromJson(client.newCall(request).execute().body().string(), ApplicationDetails[].class);
        } catch (Exception ignored) {
        }
        // Network, body and JSON errors all end here with null, which onPostExecute treats as no
        // list.
        return null;
    }

    @Override
    protected void onPostExecute(final ApplicationDetails[] response) {
        super.onPostExecute(response);
        ListView lv = activity.findViewById(R.id.ApplicationListView);
        // no list when the store failed, and no view when its page was switched away meanwhile
        if (response == null || lv == null) return;
        // Arrays.asList wraps the same array, so adapter position i matches response[i] in the
        // click listener below.
        lv.setAdapter(new CustomAdapter(activity.getApplicationContext(), Arrays.asList(response)));
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent detailsActivity = new Intent(activity.getBaseContext(), ApplicationDetailsActivity.class);
                // The tapped entry travels as a Serializable extra under the key
                // "ApplicationDetails".
                detailsActivity.putExtra("ApplicationDetails", response[position]);
                activity.startActivity(detailsActivity);
            }
        });
        lv.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // onScroll fires repeatedly, so the drawer is peeked on every callback in which
                // the top item is the first visible one, not just once.
                if (firstVisibleItem == 0) {
                    WearableNavigationDrawerView top_navigation_drawer = activity.findViewById(R.id.top_navigation_drawer);
                    top_navigation_drawer.getController().peekDrawer();
                }
            }
        });
    }

}
