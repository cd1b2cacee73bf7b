/*
 * Makes the user wait ten seconds: a progress bar runs linearly from 0 to 100 over 10000 ms, and
 * at the end the activity returns RESULT_OK and finishes. Leaving earlier ends with
 * RESULT_CANCELED, which ApplicationDetailsActivity treats as no install.
 */
package com.galvivel.wearstore;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.support.wearable.activity.WearableActivity;
import android.view.animation.LinearInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;

public class DonationDelay extends WearableActivity {
    private TextView mTextView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_donation_delay);
        mTextView = findViewById(R.id.text);
        startAnimation();
        // Enables Always-on
        setAmbientEnabled();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        setResult(RESULT_CANCELED);
    }
    private void startAnimation(){
        ProgressBar progressBar = findViewById(R.id.pb_loading);
        // ObjectAnimator resolves the "progress" property to ProgressBar.setProgress by name.
        ObjectAnimator animation = ObjectAnimator.ofInt(progressBar, "progress", 0, 100);
        animation.setDuration(10000); // in milliseconds
        animation.setInterpolator(new LinearInterpolator());
        animation.start();
        animation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) { }
            @Override
            public void onAnimationEnd(Animator animation) {
                // The result must be set before finish() for the caller to receive it.
                setResult(RESULT_OK);
                finish();
            }
            @Override
            public void onAnimationCancel(Animator animation) {
                setResult(RESULT_CANCELED);
            }
            @Override
            public void onAnimationRepeat(Animator animation) { }
        });
    }
}
