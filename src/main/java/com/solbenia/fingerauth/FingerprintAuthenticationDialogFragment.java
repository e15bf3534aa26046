/*
 * Runs a dialog that either listens for a fingerprint or takes the wallet PIN, depending on the
 * stage. onResume applies the current stage through updateStage, which either starts a fingerprint
 * listen with a fresh CancellationSignal or shows the PIN field. onPause cancels any listen, and
 * so does every stage other than fingerprint. The second button first switches from fingerprint to
 * PIN entry, then posts the PIN with the session token, and onTaskComplete reads the reply's
 * status. The caller sets the crypto object, and the stage when needed, before the dialog resumes.
 */
package com.solbenia.fingerauth;

import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.quaratra.group.R;
import com.solbenia.MainActivity;
import com.solbenia.apis.AsyncTaskCompleteListener;
import com.solbenia.apis.RestAPICall;
import com.solbenia.common.SessionManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * Opens the wallet with a fingerprint, or with the wallet PIN as the backup password. A fingerprint
 * calls back MainActivity.onPurchased(true) with the authenticated cipher; an accepted PIN calls
 * onPurchased(false), after making a new key when a new fingerprint was enrolled.
 */
public class FingerprintAuthenticationDialogFragment extends DialogFragment
        implements View.OnClickListener, AsyncTaskCompleteListener {

    /**
     * FINGERPRINT listens on the sensor. NEW_FINGERPRINT_ENROLLED and PASSWORD both show the PIN
     * field; they differ in hint text and in whether an accepted PIN first makes a new key.
     */
    public enum Stage {
        FINGERPRINT,
        NEW_FINGERPRINT_ENROLLED,
        PASSWORD
    }

    /**
     * Starts as FINGERPRINT unless setStage runs before onResume; updateStage, onClick and
     * onTaskComplete all branch on it.
     */
    private Stage mStage = Stage.FINGERPRINT;
    private FingerprintManager.CryptoObject mCryptoObject;
    /**
     * Non-null only while a fingerprint listen is running; stopListening cancels and clears it.
     */
    private CancellationSignal mCancellationSignal;
    private TextView mStatus;
    private EditText mPassword;
    private Button mSecondButton;

    /**
     * This is the object passed to authenticate, so it must be set before onResume runs in the
     * FINGERPRINT stage.
     */
    public void setCryptoObject(FingerprintManager.CryptoObject cryptoObject) {
        mCryptoObject = cryptoObject;
    }

    public void setStage(Stage stage) {
        mStage = stage;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle(R.string.fingerprint_title);
        View view = inflater.inflate(R.layout.fingerprint_dialog, container, false);
        mStatus = (TextView) view.findViewById(R.id.fingerprint_status);
        mPassword = (EditText) view.findViewById(R.id.password);
        mSecondButton = (Button) view.findViewById(R.id.second_dialog_button);
        mSecondButton.setOnClickListener(this);
        view.findViewById(R.id.cancel_button).setOnClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateStage();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancelling on pause stops the sensor listen while the dialog is hidden; the next
        // onResume starts a new one.
        stopListening();
    }

    private void updateStage() {
        if (mStage == Stage.FINGERPRINT) {
            mStatus.setText(R.string.fingerprint_hint);
            mPassword.setVisibility(View.GONE);
            mSecondButton.setText(R.string.use_pin);
            // A new signal is made for each listen because a cancelled CancellationSignal stays
            // cancelled.
            mCancellationSignal = new CancellationSignal();
            getActivity().getSystemService(FingerprintManager.class).authenticate(mCryptoObject,
                    mCancellationSignal, 0, new FingerprintManager.AuthenticationCallback() {
                        @Override
                        public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                            // The activity is read before dismiss, since a dismissed fragment may
                            // be detached, and getActivity then returns null.
                            MainActivity activity = (MainActivity) getActivity();
                            dismiss();
                            activity.onPurchased(true);
                        }

                        @Override
                        public void onAuthenticationFailed() {
                            // A rejected finger only changes the hint text; the listen keeps
                            // running for another try.
                            mStatus.setText(R.string.fingerprint_not_recognized);
                        }

                        @Override
                        public void onAuthenticationError(int errorCode, CharSequence errString) {
                            mStatus.setText(errString);
                        }
                    }, null);
        } else {
            // Leaving the fingerprint stage cancels any running listen, so the sensor stops while
            // the PIN is typed.
            stopListening();
            mStatus.setText(mStage == Stage.PASSWORD ? R.string.pin_hint : R.string.new_fingerprint_enrolled);
            mPassword.setVisibility(View.VISIBLE);
            mSecondButton.setText(R.string.ok);
        }
    }

    private void stopListening() {
        if (mCancellationSignal != null) {
            mCancellationSignal.cancel();
            mCancellationSignal = null;
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.cancel_button) {
            dismiss();
        } else if (mStage == Stage.FINGERPRINT) {
            // In the fingerprint stage, the second button switches to PIN entry instead of
            // submitting anything.
            mStage = Stage.PASSWORD;
            updateStage();
        } else {
            // In both PIN stages the second button submits: the PIN goes as the form field
            // walletpin, and the session token goes as the bearer key.
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("walletpin", mPassword.getText().toString());
            new RestAPICall(getActivity(), "POST", this, params).execute("/api/v1/wallet/validatepin",
                    new SessionManager(getActivity()).getToken());
        }
    }

    @Override
    public void onTaskComplete(String result) {
        try {
            // Only a JSON reply with status 200 accepts the PIN. A reply that is not JSON, such as
            // a bare status code, falls through to the wrong-PIN text below.
            if (new JSONObject(result).getInt("status") == 200) {
                MainActivity activity = (MainActivity) getActivity();
                mPassword.setText("");
                dismiss();
                // After a new enrolment, a fresh key is made before the wallet opens without the
                // fingerprint cipher.
                if (mStage == Stage.NEW_FINGERPRINT_ENROLLED) {
                    activity.createKey();
                }
                activity.onPurchased(false);
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mStatus.setText(R.string.pin_wrong);
    }
}
