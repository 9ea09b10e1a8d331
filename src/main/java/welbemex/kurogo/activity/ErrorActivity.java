/*
 * Builds an intent that carries an ErrorInfo as a serializable extra. When started, the activity
 * shows that error's message in a single text view that fills the screen.
 */
package welbemex.kurogo.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import welbemex.kurogo.error.ErrorInfo;

/** Shows an error's message. */
public class ErrorActivity extends ActivityTracker {
    public static final String EXTRA_ERROR = "error";

    public static Intent newIntent(Context context, ErrorInfo error) {
        return new Intent(context, ErrorActivity.class).putExtra(EXTRA_ERROR, error);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView message = new TextView(this);
        // The error extra must be present, because a null extra would fail when getMessage is
        // called.
        message.setText(((ErrorInfo) getIntent().getSerializableExtra(EXTRA_ERROR)).getMessage());
        setContentView(message);
    }
}
