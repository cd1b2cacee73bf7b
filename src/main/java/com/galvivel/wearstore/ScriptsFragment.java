/*
 * Shows the scripts page and starts a DownloadScriptsRepository task with the host activity
 * whenever the page's view is created.
 */
package com.galvivel.wearstore;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galvivel.wearstore.network.async.DownloadScriptsRepository;

public class ScriptsFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_scripts, container, false);
        // Runs again whenever the view is recreated, as on each return to this page through the
        // drawer.
        new DownloadScriptsRepository(getActivity()).execute();
        return view;
    }
}
