/*
 * Shows the confirmation screen after a payment and fills it from the fragment arguments and the
 * signed-in user's session details. onCreateView changes the shared MainActivity title bar,
 * inflates the layout, then calls init to bind views and read session data, then appendData to
 * fill them; appendData writes to fields that init assigns, so this order is required. The
 * arguments must hold the strings store_id, order_id, isTicket, transactionID, points_obtain,
 * points_used and points_available, because appendData calls methods on them directly. Clickable
 * phrases open an email composer or push OrderSummary, and every button saves a position in
 * SessionManager and brings MainActivity forward with FLAG_ACTIVITY_CLEAR_TOP.
 */
package com.solbenia.payment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quaratra.group.R;
import com.solbenia.MainActivity;
import com.solbenia.common.SessionManager;

import java.util.HashMap;

/**
 * A simple {@link Fragment} subclass.
 *
 */
public class PaymentThanks extends Fragment implements View.OnClickListener{

    /**
     * Each of these is bound in init. None can be used before onCreateView has inflated the
     * layout.
     */
    TextView goToTicket, orderID,trans,pointsObtain,pointsAvailable,user,viewMore,sameMore,txtPoint,terms,terms2;
    SessionManager session;
    /**
     * The user details map that init reads from the session. appendData only uses its "firstName"
     * entry.
     */
    HashMap<String,String> userInfo;

    public PaymentThanks() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        MainActivity.title.setText("PAYMENT");
        MainActivity.left_button.setImageResource(R.drawable.title_close);
        // The listener reads session only when it is clicked. By then init, called later in this
        // method, has already assigned it.
        MainActivity.left_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                session.savePosition("0");
                // Saves position "0" and then starts MainActivity with CLEAR_TOP, which finishes
                // the activities above an existing MainActivity instead of stacking a new copy.
                PaymentThanks.this.startActivity(new Intent(PaymentThanks.this.getActivity(),MainActivity.class).putExtra("restart","0").setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
        });
        MainActivity.bookmark.setVisibility(View.GONE);
        View view = inflater.inflate(R.layout.activity_payment_thanks, null);
        init(view);
        appendData();
        return view;
    }

    /**
     * Replaces whatever fills frame_container with frag, tags it with this class's name and adds
     * an unnamed back-stack entry, so Back returns to this screen. The arguments are attached
     * before commit so that the new fragment can read them in its own lifecycle.
     */
    public void launchDetailFragment(Fragment frag, Bundle bundle) {
        String backStateName = this.getClass().getName();
        FragmentManager fm = getActivity().getSupportFragmentManager();
        frag.setArguments(bundle);
        fm.beginTransaction().replace(R.id.frame_container, frag, backStateName).addToBackStack(null).commit();
    }

    /**
     * Opens any installed app that handles mailto URIs, pre-filled with a fixed subject and body.
     */
    private void doComposeEmail() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:app-support@mail.example"));
        intent.putExtra(Intent.EXTRA_SUBJECT, "Auto generated subject");
        intent.putExtra(Intent.EXTRA_TEXT, "Auto generated message");
        startActivity(intent);
    }

    private void appendData() {
        user.setText("Thank you, "+userInfo.get("firstName"));
        // A single span object is attached to both contact texts, but only one of those texts is
        // shown, as chosen by isTicket below.
        ClickableSpan mSpam = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                doComposeEmail();
            }

        };
        // Forwards store_id and order_id from this fragment's own arguments and adds
        // orders=collect before OrderSummary opens.
        ClickableSpan mSpam2 = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                bundle.putString("store_id", getArguments().getString("store_id"));
                bundle.putString("order_id", getArguments().getString("order_id"));
                bundle.putString("orders", "collect");
                launchDetailFragment(new OrderSummary(), bundle);
            }
        };
        String txtPayThanks = getResources().getString(R.string.txt_pay_thanks);
        SpannableString customText = new SpannableString(txtPayThanks);
        // The span covers exactly the first "CONTACT US". The exclusive end is the start plus 10,
        // the length of that phrase; a phrase at index 40 gives the span 40..50.
        int startIndex = txtPayThanks.indexOf("CONTACT US");
        int lastIndex = txtPayThanks.indexOf("CONTACT US")+10;
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge outside the clickable range.
        customText.setSpan(mSpam, startIndex, lastIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        String txtPayThanksTicket = getResources().getString(R.string.txt_pay_thanks_ticket);
        SpannableString customTextTicket = new SpannableString(txtPayThanksTicket);
        int startIndexTicket = txtPayThanksTicket.indexOf("CONTACT US");
        int lastIndexTicket = txtPayThanksTicket.indexOf("CONTACT US")+10;
        customTextTicket.setSpan(mSpam, startIndexTicket, lastIndexTicket, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Without LinkMovementMethod, taps never reach a ClickableSpan's onClick and the link does
        // nothing.
        terms.setMovementMethod(LinkMovementMethod.getInstance());
        String txtPay2 = getResources().getString(R.string.txt_pay_thnx);
        SpannableString customText2 = new SpannableString(txtPay2);
        int startIndex2 = txtPay2.indexOf("MY ORDERS");
        // Adding 9 gives the length of "MY ORDERS", so the span ends just after that phrase.
        int lastIndex2 = txtPay2.indexOf("MY ORDERS")+9;
        customText2.setSpan(mSpam2, startIndex2, lastIndex2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        terms2.setMovementMethod(LinkMovementMethod.getInstance());
        terms2.setText(customText2);

        // Only the exact string "false" counts as a non-ticket order; any other value, such as
        // "true", takes the ticket branch. The branch chooses which buttons and which contact text
        // are shown.
        if(getArguments().getString("isTicket").equals("false")){
            goToTicket.setVisibility(View.GONE);
            viewMore.setVisibility(View.VISIBLE);
            sameMore.setVisibility(View.VISIBLE);
            terms.setText(customText);
        }else{
            goToTicket.setVisibility(View.VISIBLE);
            viewMore.setVisibility(View.GONE);
            sameMore.setVisibility(View.GONE);
            terms.setText(customTextTicket);
        }

        orderID.setText(getArguments().getString("order_id"));
        trans.setText(getArguments().getString("transactionID").toUpperCase());
        // Points obtained take precedence over points used. If both are empty, txtPoint and
        // pointsObtain keep their layout text. For example, "12.5" becomes "12.50 PTS." under the
        // default locale's number format.
        if(!getArguments().getString("points_obtain").isEmpty()){
            txtPoint.setText("LOYALTY POINTS ACCRUED: ");
            pointsObtain.setText(String.format("%.2f",Double.parseDouble(getArguments().getString("points_obtain")))+" PTS.");
        }else if(!getArguments().getString("points_used").isEmpty()){
            txtPoint.setText("LOYALTY POINTS USED: ");
            pointsObtain.setText(String.format("%.2f",Double.parseDouble(getArguments().getString("points_used")))+" PTS.");
        }
        // An empty value or the literal text "null" is shown as "0 PTS.".
        if(!getArguments().getString("points_available").isEmpty() && !getArguments().getString("points_available").equals("null")){
            pointsAvailable.setText(String.format("%.2f",Double.parseDouble(getArguments().getString("points_available")))+" PTS.");
        }else{
            pointsAvailable.setText("0 PTS.");
        }
    }
    private void init(View view) {
        session = new SessionManager(getActivity());
        userInfo = session.getUserDetails();
        user = (TextView) view.findViewById(R.id.user);
        viewMore = (TextView) view.findViewById(R.id.btn_more_deals);
        sameMore = (TextView) view.findViewById(R.id.btn_same_more);
        // This fragment's own onClick handles all three buttons and tells them apart by view id.
        viewMore.setOnClickListener(this);
        sameMore.setOnClickListener(this);
        orderID = (TextView) view.findViewById(R.id.order_id);
        trans = (TextView) view.findViewById(R.id.trans);
        pointsObtain = (TextView) view.findViewById(R.id.points_obtain);
        txtPoint = (TextView) view.findViewById(R.id.txt_points);
        pointsAvailable = (TextView) view.findViewById(R.id.points_available);
        terms = (TextView) view.findViewById(R.id.term);
        terms2 = (TextView) view.findViewById(R.id.term2);
        goToTicket = (TextView) view.findViewById(R.id.btn_go_ticket);
        goToTicket.setOnClickListener(this);
    }

    /**
     * Each branch saves a position in the session and then brings MainActivity forward with
     * restart="0". The same-store button also forwards store_id.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btn_go_ticket:
                session.savePosition("20");
                startActivity(new Intent(getActivity(),MainActivity.class).putExtra("restart","0").setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                break;
            case R.id.btn_more_deals:
                session.savePosition("0");
                startActivity(new Intent(getActivity(),MainActivity.class).putExtra("restart","0").setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                break;
            case R.id.btn_same_more:
                session.savePosition("21");
                startActivity(new Intent(getActivity(),MainActivity.class).putExtra("restart","0").putExtra("store_id",getArguments().getString("store_id")).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                break;
        }
    }
}
