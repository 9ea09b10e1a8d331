/*
 * Listens for a fingerprint only while the dialog is resumed. On a match it dismisses itself and
 * opens its argument url as a WebFragment page. Listening starts in onResume with a new signal and
 * is cancelled in onPause, so a paused dialog ignores fingers.
 */
package welbemex.kurogo.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.CancellationSignal;

import welbemex.kurogo.R;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.navigation.ActivityHolder;

/** Asks for a fingerprint, then opens the token url it was given. */
public class CredentialPrompt extends DialogFragment {
    public static final String ARG_URL = "url";

    /**
     * A new signal is created on each resume, because a cancelled signal stays cancelled.
     */
    private CancellationSignal cancel;

    public static CredentialPrompt newInstance(String url) {
        CredentialPrompt prompt = new CredentialPrompt();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        prompt.setArguments(args);
        return prompt;
    }

    /** Whether the device has fingerprint hardware and an enrolled finger. */
    public static boolean isFingerprintAvailable(Context context) {
        FingerprintManager fingerprints = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
        return fingerprints != null && fingerprints.isHardwareDetected() && fingerprints.hasEnrolledFingerprints();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog has only a cancel button, which simply dismisses it; success closes the
        // dialog from the fingerprint callback instead.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.opt_title)
                .setMessage(R.string.confirm_credential_msg)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    @Override
    public void onResume() {
        super.onResume();
        final Activity activity = getActivity();
        cancel = new CancellationSignal();
        FingerprintManager fingerprints = (FingerprintManager) activity.getSystemService(Context.FINGERPRINT_SERVICE);
        // No crypto object and no handler are passed. Failure and error callbacks are not
        // overridden, so the dialog stays open after a wrong finger.
        fingerprints.authenticate(null, cancel, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                dismiss();
                // activity is captured at resume, and the cast requires the host activity to be a
                // ModuleActivity.
                ActivityHolder.setFragmentFromUrl((ModuleActivity) activity, getArguments().getString(ARG_URL));
            }
        }, null);
    }

    @Override
    public void onPause() {
        cancel.cancel();
        super.onPause();
    }
}
