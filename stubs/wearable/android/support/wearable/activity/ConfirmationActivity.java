package android.support.wearable.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in for the wearable support library's ConfirmationActivity (not served by our
 * registries): shows the message on a green (success) or red (failure) screen, then finishes by
 * itself.
 */
public class ConfirmationActivity extends Activity {
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_ANIMATION_TYPE = "animation_type";
    public static final int SUCCESS_ANIMATION = 1;
    public static final int FAILURE_ANIMATION = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView message = new TextView(this);
        message.setGravity(Gravity.CENTER);
        message.setTextColor(Color.WHITE);
        message.setBackgroundColor(getIntent().getIntExtra(EXTRA_ANIMATION_TYPE, SUCCESS_ANIMATION)
                == FAILURE_ANIMATION ? Color.rgb(183, 28, 28) : Color.rgb(27, 94, 32));
        message.setText(getIntent().getStringExtra(EXTRA_MESSAGE));
        setContentView(message);
        message.postDelayed(this::finish, 2000);
    }
}
