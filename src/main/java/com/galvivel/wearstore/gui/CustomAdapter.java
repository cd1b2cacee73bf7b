/*
 * Binds a list of ApplicationDetails to list rows, each showing the item's name and its logo as
 * loaded by Picasso.
 */
package com.galvivel.wearstore.gui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvivel.wearstore.R;
import com.galvivel.wearstore.object.ApplicationDetails;
import com.squareup.picasso.Picasso;

import java.util.List;

public class CustomAdapter extends ArrayAdapter<ApplicationDetails> {

    public CustomAdapter(Context context, List<ApplicationDetails> applications) {
        super(context, R.layout.list_item, applications);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row from the ListView is reused, and only when there is none is a new row
        // inflated, unattached, for the ListView to add.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item, parent, false);
        }
        ApplicationDetails applicationDetails = getItem(position);
        // Picasso loads the logo asynchronously into this row's ImageView, while the title is set
        // at once.
        Picasso.with(getContext()).load(applicationDetails.logo).into((ImageView) convertView.findViewById(R.id.ListItemImage));
        ((TextView) convertView.findViewById(R.id.ListItemTitle)).setText(applicationDetails.name);
        return convertView;
    }
}
