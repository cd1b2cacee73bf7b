/*
 * Shows one store app's logo, name and description, taken from the serializable ApplicationDetails
 * passed under the "ApplicationDetails" extra; with no extras it finishes at once. onClick
 * installs from the app's url right away when the "Donated" preference reads true. Otherwise it
 * opens DonationDelay with request code 100 and installs only when that screen returns RESULT_OK.
 */
package com.galvivel.wearstore;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.wearable.activity.WearableActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvivel.wearstore.network.async.DownloadAndInstallPackage;
import com.galvivel.wearstore.object.ApplicationDetails;
import com.squareup.picasso.Picasso;

public class ApplicationDetailsActivity extends WearableActivity{
    ApplicationDetails applicationDetails;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_application_details);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null){
            applicationDetails = (ApplicationDetails) bundle.getSerializable("ApplicationDetails");
        }else {
            finish();
            // Returning stops the view setup below from reading details that were never set.
            return;
        }
        ImageView logo = findViewById(R.id.AppImage);
        TextView title = findViewById(R.id.AppTitle);
        TextView description = findViewById(R.id.AppDescription);
        //Download images
        Picasso.with(this).load(applicationDetails.logo).into(logo);
        //Populate Ui
        title.setText(applicationDetails.name);
        description.setText(applicationDetails.description);
    }

    public void onClick(View view){
        SharedPreferences p = getSharedPreferences(getPackageName(),MODE_PRIVATE);
        // The flag is stored as a string; Boolean.valueOf counts only "true" (case-insensitive) as
        // set, and a missing key defaults to "false".
        Boolean donated = Boolean.valueOf(p.getString("Donated","false"));
        if (donated) {
            new DownloadAndInstallPackage(this).execute(applicationDetails.url);
        }else{
            Intent delay = new Intent(this,DonationDelay.class);
            startActivityForResult(delay,100);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 100 pairs with the request in onClick; a cancelled or other result does nothing.
        if (requestCode == 100){
            if (resultCode == Activity.RESULT_OK){
                new DownloadAndInstallPackage(this).execute(applicationDetails.url);
            }
        }
    }
}
