/*
 * Main wearable screen. It hosts four fragments (apps, scripts, updates, about), switched from a
 * top navigation drawer whose adapter and selection listener share the position order 0 to 3. It
 * owns an AdbClientHandler that follows the activity lifecycle: started in onCreate and onResume,
 * and stopped in onPause. The handler's connected-device callback stores the device in client. The
 * selected device is saved in instance state and handed back to the handler on restore. A donation
 * check is started on each creation.
 */
package com.galvivel.wearstore;

import android.app.Fragment;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.wearable.activity.WearableActivity;

import androidx.wear.widget.drawer.WearableNavigationDrawerView;

import com.galvivel.wearstore.interfaces.OnClientConnectedEventListener;
import com.galvivel.wearstore.network.async.CheckDonation;

import eu.dranovo.hackendebug.adb.AndroidDevice;

public class MainActivity extends WearableActivity {
    private WearableNavigationDrawerView wearableNavigationDrawer;
    private Fragment appsFragment;
    private Fragment aboutFragment;
    private Fragment scriptsFragment;
    private Fragment updateFragment;
    private static final int CODE_CONNECT_CANCEL = 499;
    private static final int CODE_FLASHING_DISCLAIMER = 8066;
    private static final int CODE_SCAN_CANCEL = 4666;
    AdbClientHandler adbClientHandler;
    AndroidDevice client;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        adbClientHandler = new AdbClientHandler(this,this);
        // The listener must be set before start() and before onRestoreInstanceState, because
        // start() and setSelectedDevice both call it without setting it themselves.
        adbClientHandler.setOnClientConnectedEventListener(listener);
        adbClientHandler.start();
        new CheckDonation(this).execute();
        // Create fragments
        appsFragment = new AppsFragment();
        aboutFragment = new AboutFragment();
        scriptsFragment = new ScriptsFragment();
        updateFragment = new UpdatesFragment();
        wearableNavigationDrawer = findViewById(R.id.top_navigation_drawer);
        // Replaces the current fragment with the new fragment placed where the current fragment is
        getFragmentManager().beginTransaction().replace(R.id.frame_layout, appsFragment).commit();
        // Flash the drawer. We start with Apps.
        wearableNavigationDrawer.getController().peekDrawer();
        // Sets the adapter for the WearableDrawerView.
        WearableNavigationDrawerView.WearableNavigationDrawerAdapter adapter = new WearableNavigationDrawerView.WearableNavigationDrawerAdapter() {
            @Override
            public CharSequence getItemText(int pos) {
                // Positions here must match getItemDrawable and the onItemSelected switch;
                // getCount keeps them within 0 to 3.
                switch (pos) {
                    case 0:
                        return getString(R.string.NavTitle1);
                    case 1:
                        return getString(R.string.NavTitle2);
                    case 2:
                        return getString(R.string.NavTitle3);
                    case 3:
                        return getString(R.string.NavTitle4);
                }
                return "";
            }

            @Override
            public Drawable getItemDrawable(int pos) {

                switch (pos){
                    case 0:
                        return getDrawable(R.drawable.ic_apps);
                    case 1:
                        return getDrawable(R.drawable.ic_scripts);
                    case 2:
                        return getDrawable(R.drawable.ic_updates);
                    case 3:
                        return getDrawable(R.drawable.ic_info);
                }
                return getDrawable(-1);
            }
            @Override
            public int getCount() {
                // This count must agree with the cases in the three switches; adding a section
                // means updating all four places.
                return 4;
            }
        };
        // Assign the adapter to the drawer.
        wearableNavigationDrawer.setAdapter(adapter);
        wearableNavigationDrawer.addOnItemSelectedListener(new WearableNavigationDrawerView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int pos) {
                // Each selection replaces the content of frame_layout without adding to the back
                // stack, so Back does not return to the previous section.
                switch (pos) {
                    case 0:
                        getFragmentManager().beginTransaction().replace(R.id.frame_layout, appsFragment).commit();
                        break;
                    case 1:
                        getFragmentManager().beginTransaction().replace(R.id.frame_layout, scriptsFragment).commit();
                        break;
                    case 2:
                        getFragmentManager().beginTransaction().replace(R.id.frame_layout, updateFragment).commit();
                        break;
                    case 3:
                        getFragmentManager().beginTransaction().replace(R.id.frame_layout, aboutFragment).commit();
                        break;
                }
            }
        });
        setAmbientEnabled();
    }


    /**
     * Field initializers run before onCreate, so this listener already exists when it is passed to
     * the handler in onCreate.
     */
    OnClientConnectedEventListener listener = new OnClientConnectedEventListener() {
        @Override
        public void onClientConnected(AndroidDevice client) {
            // Holds the latest reported device; each report overwrites it.
            MainActivity.this.client = client;
        }
    };

    @Override
    public void onResume(){
        super.onResume();
        // After onPause has stopped the handler, this rebuilds the client and receiver; on first
        // launch it returns early, because onCreate has already started it.
        adbClientHandler.start();


    }

    @Override
    public void onPause(){
        super.onPause();
        // While paused the receiver is unregistered, so connect broadcasts in that time are
        // missed; the selected device is kept.
        adbClientHandler.stop();

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // putParcelable requires AndroidDevice to be Parcelable; the value is null when no device
        // was matched.
        outState.putParcelable("selectedDevice", adbClientHandler.selectedDevice);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // On recreation, onCreate has already started the new handler with no selection, so
        // setSelectedDevice here reports the restored device once, and the start() in onResume
        // then returns early.
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            adbClientHandler.setSelectedDevice(savedInstanceState.getParcelable("selectedDevice"));
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

    }
}
