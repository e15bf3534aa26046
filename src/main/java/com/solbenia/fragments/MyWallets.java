/*
 * Guards the wallet behind a four-digit PIN and then routes to the wallet screen the caller asked
 * for. The caller's arguments hold one marker key (credit, stamp, pass, redeem_pass, ticket,
 * loyalty, or none). The same key order decides both the JSON sent to the host activity through
 * DataPass in onCreateView and the destination goAhead picks once the PIN is accepted. PIN
 * validation and the forgot-PIN request both reply through onTaskComplete, so the type field
 * records which request is outstanding and parseResponse reads the reply accordingly. onAttach
 * must bind mDataPass before onCreateView uses it.
 */
package com.solbenia.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaratra.group.R;
import com.solbenia.MainActivity;
import com.solbenia.MyWalletsList;
import com.solbenia.WalletListActivity;
import com.solbenia.apis.AsyncTaskCompleteListener;
import com.solbenia.apis.DataPass;
import com.solbenia.apis.RestAPICall;
import com.solbenia.common.AlertManager;
import com.solbenia.common.InternetReachability;
import com.solbenia.common.SessionManager;
import com.solbenia.payment.SecurePaymentNow;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyWallets extends Fragment implements android.view.View.OnClickListener, AsyncTaskCompleteListener
{
    /**
     * PIN is the four-digit entry field. btnLogin and forgotPin are text views used as buttons,
     * and onClick handles both.
     */
    EditText PIN;
    AlertManager alertManager;
    SessionManager session;
    TextView btnLogin, forgotPin;
    InternetReachability internet;
    HashMap<String, String> userInfo;
    /**
     * The host activity, cast in onAttach. It receives a JSON description of the wallet screen
     * being opened.
     */
    DataPass mDataPass;
    /**
     * Either login or forgot. It selects which parse path handles the next reply.
     */
    String type = "login";

    /**
     * The forgot-PIN dialog, kept as a field so onTaskComplete can close it when a reply arrives.
     */
    Dialog mDialog;
    MainActivity main;
    Button btn;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // Keeps the keyboard shown and resizes the layout so the PIN field stays visible above it.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        MainActivity.title.setText("MY WALLET");

        // When reached from a credit or stamp flow, the left button shows a back arrow; otherwise
        // it shows the navigation icon.
        if(getArguments().containsKey("credit") || getArguments().containsKey("stamp"))
            MainActivity.left_button.setImageResource(R.drawable.back_arrow);
        else
            MainActivity.left_button.setImageResource(R.drawable.title_nav);

        MainActivity.bookmark.setVisibility(View.GONE);

        View view = inflater.inflate(R.layout.fragment_mywallet,null);
        init(view);


        if(mDataPass != null) {

            try
            {
                JSONObject obj = new JSONObject();

                // Exactly one branch runs, and the first match wins in the order stamp, then
                // pass/redeem_pass/ticket, then loyalty. The final else is reached only when
                // credit is the key present among the six.
                if(getArguments().containsKey("credit") || getArguments().containsKey("stamp") || getArguments().containsKey("pass") || getArguments().containsKey("redeem_pass") || getArguments().containsKey("ticket") || getArguments().containsKey("loyalty"))
                {
                    if(getArguments().containsKey("stamp"))
                    {
                        obj.put("title","My Stamp Cards");
                        // stamp is put with an empty value, so the key itself marks the kind;
                        // pass, redeem_pass, ticket and loyalty below follow the same pattern.
                        obj.put("stamp","");
                        obj.put("store_id",getArguments().getString("store_id"));
                        mDataPass.passData(obj);
                    }
                else if(getArguments().containsKey("pass") || getArguments().containsKey("redeem_pass") || getArguments().containsKey("ticket"))
                    {
                        if(getArguments().containsKey("pass")) {
                            obj.put("title", "My Passes");
                            obj.put("pass","");
                        }else if(getArguments().containsKey("redeem_pass")) {
                            obj.put("title", "My Redeemed Passes");
                            obj.put("redeem_pass","");
                        }
                        else if(getArguments().containsKey("ticket")) {
                            obj.put("title","My Tickets");
                            obj.put("ticket","");
                        }

                        // Passes and tickets carry workorderId, which is spelled differently from
                        // the workorder_id used by loyalty.
                        obj.put("workorderId",getArguments().getString("workorderId"));
                        mDataPass.passData(obj);
                    }

                    else if(getArguments().containsKey("loyalty"))
                    {
                        obj.put("store_id", getArguments().getString("store_id"));
                        obj.put("workorder_id", getArguments().getString("workorder_id"));
                        // Loyalty use always sends zero points and zero value with useLoyalty
                        // true, the same extras goAhead puts on SecurePaymentNow.
                        obj.put("points", 0.0);
                        obj.put("loyalty", "");
                        obj.put("value", 0.0);
                        obj.put("useLoyalty", true);
                        mDataPass.passData(obj);
                    }

                    else
                    {
                        obj.put("title","My Credit Cards");
                        obj.put("credit","use");
                        // The credit case copies the caller's loyalty choice and amounts. Bundle's
                        // getBoolean and getDouble return false and 0.0 when a key is absent.
                        obj.put("useLoyalty", getArguments().getBoolean("useLoyalty"));
                        obj.put("points", getArguments().getDouble("points"));
                        obj.put("value", getArguments().getDouble("value"));
                        obj.put("store_id",getArguments().getString("store_id"));
                        mDataPass.passData(obj);
                    }

                }
                else {
                    // With no marker key the activity still receives an object, flagged with the
                    // key nothing.
                    obj.put("nothing", "");
                    mDataPass.passData(obj);
                }
            }
            catch (JSONException e){}
        }

        return view;
    }


    //region Get data from activity
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        try
        {
            // The host must implement DataPass. Any other activity fails here with a
            // ClassCastException that names it.
            mDataPass = (DataPass) activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString()+ " must implement DataPassListener");
        }
    }
    //endregion


    private void init(View view)
    {
        // This cast throws ClassCastException if the host activity is not MainActivity.
        main = (MainActivity) getActivity();

        PIN = (EditText) view.findViewById(R.id.pin);
        btnLogin = (TextView)view.findViewById(R.id.btn_loginWallet);
        btnLogin.setOnClickListener(this);

        forgotPin = (TextView) view.findViewById(R.id.forgot_pin);
        forgotPin.setOnClickListener(this);

        alertManager = new AlertManager(getActivity());
        session = new SessionManager(getActivity());
        internet = new InternetReachability(getActivity());

       btn = (Button) view.findViewById(R.id.purchase_button);

    }


    @Override
    public void onStop()
    {
        // The shared MainActivity.btn is hidden whenever this screen stops. onStart shows it again
        // only on Android M (API 23) and later.
        MainActivity.btn.setVisibility(View.GONE);
        super.onStop();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        if(checkOS())
            MainActivity.btn.setVisibility(View.VISIBLE);

    }



    public boolean checkOS()
    {
        // Returns whether the device runs API level 23 (M) or higher.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return true;
        }
        else
        {
            return false;
        }
    }


    // On click event listener
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.btn_loginWallet:
                // Only the length is checked here: 1234 passes, while 123 or 12345 shows the
                // error. The server decides whether the PIN is correct.
                if(PIN.getText().toString().length() == 4)
                    doValidateWalletPIN();
                else
                    alertManager.showDialog("Invalid pin!. Please try again.", false, false);
            break;

            /** For "Forgot button" */
            case R.id.forgot_pin:
                showForgotPinDialog();
            break;
        }
    }



    @Override
    public void onTaskComplete(String result)
    {
        // Closing the dialog here keeps it open until the server replies, whichever request the
        // reply belongs to.
        if(mDialog != null)
            if(mDialog.isShowing())
                mDialog.dismiss();

        // type chooses how the shared response is parsed. It becomes "forgot" before a reset
        // request and goes back to "login" once that reply is handled.
        parseResponse(result);
        type = "login";
    }

    private void doValidateWalletPIN()
    {

        userInfo = session.getUserDetails();

        HashMap<String,String> params = new HashMap<String,String>();
        String url = "/api/v1/wallet/validatepin";

        // The PIN is posted as walletpin with the user's auth_key. The reply reaches
        // onTaskComplete while type is still login.
        params.put("walletpin", PIN.getText().toString());

        if (internet.isConnected())
        {
            RestAPICall mobileAPI = new RestAPICall(getActivity(),"POST",this,params);
            mobileAPI.execute(url, userInfo.get("auth_key"));
        }
        else
        {
            alertManager.showDialog(getResources().getString(R.string.no_internet),false,false);
        }
    }


    private void parseResponse(String result)
    {
        try
        {
            int responseInt;

            JSONObject outterJson = new JSONObject(result);


            // onTaskComplete resets type only after this method returns, so a reset reply is still
            // read on the forgot path.
            if(type.equals("forgot"))
            {
                if(outterJson.getInt("status") == 200)
                {
                    alertManager.showAlert("Success!","We have sent a reset password link to your email. Please follow the steps.",false,false);
                }
                else
                {
                    // Failure replies carry a data array whose first object holds message. A
                    // message containing "not register" gets a friendlier text; any other message
                    // is shown as sent.
                    JSONArray array = outterJson.getJSONArray("data");
                    JSONObject object = array.getJSONObject(0);
                    String str_message = object.getString("message");

                    if(str_message.contains("not register"))
                        alertManager.showAlert("Error!","This email address has not been registered. Please enter a registered email address.",false,false);
                    else
                        alertManager.showAlert("Error!",outterJson.getJSONArray("data").getJSONObject(0).getString("message"),false,false);
                }
            }
            else
            {
                // Status 200 clears the field so the PIN is not left on screen, then routes
                // onward.
                responseInt = outterJson.getInt("status");

                if (responseInt == 200)
                {
                    PIN.setText("");
                    goAhead();
                }
                else
                {
                    JSONArray array = outterJson.getJSONArray("data");
                    JSONObject object = array.getJSONObject(0);
                    String str_message = object.getString("message");
                    alertManager.showDialog(str_message,false,false);
                }
            }
        }
        catch(JSONException e)
        {
            // A reply that is not JSON is read as a bare status code. Text that is not a number
            // gets the generic error, 422 means the PIN was rejected, and any other code shows
            // nothing.
            e.printStackTrace();

            final int responseCode;
            try
            {
                responseCode = Integer.parseInt(result);
            }
            catch (NumberFormatException nfe)
            {
                alertManager.showAlert("Error!","Something went wrong. Please try again.",false,false);
                return;
            }

            switch (responseCode)
            {
                case 422:
                    alertManager.showAlert("Error!","Invalid pin. Please try again",false,false);
                break;
            }
        }
    }

    public void goAhead()
    {

        // This uses the same precedence as onCreateView: stamp, then pass/redeem_pass/ticket, then
        // loyalty, then credit. With no marker key, the plain wallet list opens.
        if(getArguments().containsKey("credit") || getArguments().containsKey("stamp") || getArguments().containsKey("pass") || getArguments().containsKey("redeem_pass") || getArguments().containsKey("ticket") || getArguments().containsKey("loyalty"))
        {

            if(getArguments().containsKey("stamp"))
            {
                Bundle bundle = new Bundle();
                bundle.putString("title","My Stamp Cards");
                bundle.putString("store_id",getArguments().getString("store_id"));
                launchFragment(new WalletListActivity(),bundle);
            }
            else if(getArguments().containsKey("pass") || getArguments().containsKey("redeem_pass") || getArguments().containsKey("ticket"))
            {
                // Two transactions are committed in turn: first MyWalletsList with empty
                // arguments, then WalletListActivity with the pass details. Both are added to the
                // back stack, so Back from the detail list shows MyWalletsList.
                Bundle bundle1 = new Bundle();

                launchFragment(new MyWalletsList(),bundle1);

                Bundle bundle2 = new Bundle();

                if(getArguments().containsKey("pass")) {
                    bundle2.putString("title", "My Passes");
                    bundle2.putString("pass","");
                }else if(getArguments().containsKey("redeem_pass")) {
                    bundle2.putString("title", "My Redeemed Passes");
                    bundle2.putString("redeem_pass","");
                }
                else if(getArguments().containsKey("ticket")) {
                    bundle2.putString("title","My Tickets");
                    bundle2.putString("ticket","");
                }

                // store_id and workorderId are copied for every pass kind. getString returns null
                // if the caller left them out.
                bundle2.putString("store_id",getArguments().getString("store_id"));
                bundle2.putString("workorderId",getArguments().getString("workorderId"));
                launchFragment(new WalletListActivity(),bundle2);
            }

            else if(getArguments().containsKey("loyalty"))
            {
                // isFoodOrder is cleared before SecurePaymentNow is started as an activity instead
                // of being swapped in as a fragment.
                MainActivity.isFoodOrder = false;
                Intent i = new Intent(getActivity(), SecurePaymentNow.class);
                i.putExtra("store_id", getArguments().getString("store_id"));
                i.putExtra("workorder_id", getArguments().getString("workorder_id"));
                i.putExtra("points", 0.0);
                i.putExtra("loyalty","");
                i.putExtra("value", 0.0);
                i.putExtra("useLoyalty", true);
                getActivity().startActivity(i);
            }
            else
            {
                Bundle bundle = new Bundle();
                bundle.putString("title","My Credit Cards");
                bundle.putString("credit","use");
                bundle.putBoolean("useLoyalty", getArguments().getBoolean("useLoyalty"));
                bundle.putDouble("points", getArguments().getDouble("points"));
                bundle.putDouble("value", getArguments().getDouble("value"));
                bundle.putString("store_id",getArguments().getString("store_id"));
                launchFragment(new WalletListActivity(),bundle);
            }

        }
        else {
                Bundle bundle = new Bundle();
                launchFragment(new MyWalletsList(),bundle);
        }



    }


    private boolean validEmail(String str_newEmail)
    {
        return str_newEmail.matches("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");
    }


    private void showForgotPinDialog()
    {
        // Back and outside taps cannot dismiss this dialog; only the cancel icon or a server reply
        // closes it.
        mDialog = new Dialog(getActivity(),R.style.DialogSlideAnim);
        mDialog.setCancelable(false);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mDialog.setContentView(R.layout.dialog_forgot_pin);

        final EditText email_id = (EditText) mDialog.findViewById(R.id.email_id);

        ImageView cancel = (ImageView) mDialog.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // Cancelling resets type to login so a later PIN reply is not read as a reset
                // reply, and then hides the keyboard.
                type = "login";
                mDialog.dismiss();
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(email_id.getWindowToken(), 0);
            }
        });

        email_id.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // Submission happens on the keyboard's Done action. Returning false lets the
                // default editor handling continue.
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    if(validEmail(email_id.getText().toString())) {
                        // type is set before the request so its reply is parsed on the forgot
                        // path.
                        type = "forgot";
                        doForgetPin(email_id.getText().toString());
                    }
                    else
                        alertManager.showAlert("Alert!", "Invalid email! Please enter your valid email.",false,false);

                }
                return false;
            }
        });

        mDialog.show();
    }


    private void doForgetPin(String email)
    {

        HashMap<String,String> params = new HashMap<String,String>();
        String url = "/api/v1/users/forgot";

        params.put("email", email);

        if (internet.isConnected())
        {
            RestAPICall mobileAPI = new RestAPICall(getActivity(),"POST",this,params);
            // The reset request is sent with an empty auth key, and the user is identified by the
            // email parameter.
            mobileAPI.execute(url, "");
        }
        else
        {
            alertManager.showDialog(getResources().getString(R.string.no_internet),false,false);
        }
    }

    // To swap the fragment
    public void launchFragment(Fragment fragment, Bundle bundle)
    {
        // The tag is this class's name. addToBackStack(null) keeps the PIN screen beneath the new
        // one.
        String backStateName =  this.getClass().getName();

        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

        fragment.setArguments(bundle);
        fragmentManager.beginTransaction().replace(R.id.frame_container, fragment, backStateName).addToBackStack(null).commit();
    }

}
