/*
 * Inflates the updates page's layout and returns it unattached; unlike the apps and scripts pages,
 * it starts no download.
 */
package com.galvivel.wearstore;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class UpdatesFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_updates, container, false);
    }
}
