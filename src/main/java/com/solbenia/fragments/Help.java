/*
 * Shows the help screen: it sets MainActivity's shared title bar to HELP, inflates a list of
 * question labels and two contact links, and routes every tap through one onClick. Each question
 * id maps to a pair of title and answer strings; showQuestionAnswer puts the pair in a bundle, and
 * launchHelpScreen shows it in a new HelpActivity fragment in place of this one with a back-stack
 * entry. The contact links start outside intents for a phone call or an email draft.
 */
package com.solbenia.fragments;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quaratra.group.R;
import com.solbenia.HelpActivity;
import com.solbenia.MainActivity;

public class Help extends Fragment implements View.OnClickListener {

    /**
     * These are kept only so this fragment can be attached as their click listener; onClick tells
     * the taps apart by view id, not by these references.
     */
    TextView deal_1, deal_2, deal_3, deal_4,
            store_1, store_2, store_3,
            wallet_1, wallet_2,
            sweetshop, order_1, order_2, acc,
            faq_1, faq_2, faq_3, faq_4,
            emailUS,
            contactUS;

    /**
     * Set in init; onClick reads every question and answer string through it.
     */
    Resources res;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // These are static views on MainActivity, so the activity must have set them before this
        // view is built.
        MainActivity.title.setText("HELP");
        MainActivity.left_button.setImageResource(R.drawable.title_nav);
        MainActivity.bookmark.setVisibility(View.GONE);
        View view = inflater.inflate(R.layout.fragment_help, null);
        init(view);
        return view;
    }

    private void init(View view) {
        // Each view registered here needs its own case in onClick, or its tap does nothing.
        res = getActivity().getResources();
        emailUS = (TextView) view.findViewById(R.id.email_us);
        emailUS.setOnClickListener(this);
        contactUS = (TextView) view.findViewById(R.id.contact_us);
        contactUS.setOnClickListener(this);
        deal_1 = (TextView) view.findViewById(R.id.deal_1);
        deal_1.setOnClickListener(this);
        deal_2 = (TextView) view.findViewById(R.id.deal_2);
        deal_2.setOnClickListener(this);
        deal_3 = (TextView) view.findViewById(R.id.deal_3);
        deal_3.setOnClickListener(this);
        deal_4 = (TextView) view.findViewById(R.id.deal_4);
        deal_4.setOnClickListener(this);
        store_1 = (TextView) view.findViewById(R.id.store_1);
        store_1.setOnClickListener(this);
        store_2 = (TextView) view.findViewById(R.id.store_2);
        store_2.setOnClickListener(this);
        store_3 = (TextView) view.findViewById(R.id.store_3);
        store_3.setOnClickListener(this);
        wallet_1 = (TextView) view.findViewById(R.id.wallet_1);
        wallet_1.setOnClickListener(this);
        wallet_2 = (TextView) view.findViewById(R.id.wallet_2);
        wallet_2.setOnClickListener(this);
        sweetshop = (TextView) view.findViewById(R.id.sweetshop_1);
        sweetshop.setOnClickListener(this);
        order_1 = (TextView) view.findViewById(R.id.order_1);
        order_1.setOnClickListener(this);
        order_2 = (TextView) view.findViewById(R.id.order_2);
        order_2.setOnClickListener(this);
        acc = (TextView) view.findViewById(R.id.acc_1);
        acc.setOnClickListener(this);
        faq_1 = (TextView) view.findViewById(R.id.faq_1);
        faq_1.setOnClickListener(this);
        faq_2 = (TextView) view.findViewById(R.id.faq_2);
        faq_2.setOnClickListener(this);
        faq_3 = (TextView) view.findViewById(R.id.faq_3);
        faq_3.setOnClickListener(this);
        faq_4 = (TextView) view.findViewById(R.id.faq_4);
        faq_4.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Example: a tap on deal_2 opens title_deal_2 with ans_deal_2; sweetshop_1 and acc_1 use
        // their own unnumbered title and answer strings.
        switch (v.getId()) {
            case R.id.email_us:
                doComposeEmail();
                break;
            case R.id.contact_us:
                doMakeCall();
                break;
            case R.id.deal_1:
                showQuestionAnswer(res.getString(R.string.title_deal_1), res.getString(R.string.ans_deal_1));
                break;
            case R.id.deal_2:
                showQuestionAnswer(res.getString(R.string.title_deal_2), res.getString(R.string.ans_deal_2));
                break;
            case R.id.deal_3:
                showQuestionAnswer(res.getString(R.string.title_deal_3), res.getString(R.string.ans_deal_3));
                break;
            case R.id.deal_4:
                showQuestionAnswer(res.getString(R.string.title_deal_4), res.getString(R.string.ans_deal_4));
                break;
            case R.id.store_1:
                showQuestionAnswer(res.getString(R.string.title_store_1), res.getString(R.string.ans_store_1));
                break;
            case R.id.store_2:
                showQuestionAnswer(res.getString(R.string.title_store_2), res.getString(R.string.ans_store_2));
                break;
            case R.id.store_3:
                showQuestionAnswer(res.getString(R.string.title_store_3), res.getString(R.string.ans_store_3));
                break;
            case R.id.wallet_1:
                showQuestionAnswer(res.getString(R.string.title_wallet_1), res.getString(R.string.ans_wallet_1));
                break;
            case R.id.wallet_2:
                showQuestionAnswer(res.getString(R.string.title_wallet_2), res.getString(R.string.ans_wallet_2));
                break;
            case R.id.sweetshop_1:
                showQuestionAnswer(res.getString(R.string.title_sweetshop), res.getString(R.string.ans_sweetshop));
                break;
            case R.id.order_1:
                showQuestionAnswer(res.getString(R.string.title_order_1), res.getString(R.string.ans_order_1));
                break;
            case R.id.order_2:
                showQuestionAnswer(res.getString(R.string.title_order_2), res.getString(R.string.ans_order_2));
                break;
            case R.id.acc_1:
                showQuestionAnswer(res.getString(R.string.title_account), res.getString(R.string.ans_account));
                break;
            case R.id.faq_1:
                showQuestionAnswer(res.getString(R.string.title_faq_1), res.getString(R.string.ans_faq_1));
                break;
            case R.id.faq_2:
                showQuestionAnswer(res.getString(R.string.title_faq_2), res.getString(R.string.ans_faq_2));
                break;
            case R.id.faq_3:
                showQuestionAnswer(res.getString(R.string.title_faq_3), res.getString(R.string.ans_faq_3));
                break;
            case R.id.faq_4:
                showQuestionAnswer(res.getString(R.string.title_faq_4), res.getString(R.string.ans_faq_4));
                break;
        }
    }

    /**
     * ACTION_CALL dials at once and needs the CALL_PHONE permission to be granted.
     */
    private void doMakeCall() {
        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:01234567890"));
        startActivity(callIntent);
    }

    private void doComposeEmail() {
        // A mailto URI with ACTION_VIEW lets a mail app open a draft; the subject and body extras
        // are fixed text.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:info@support.example"));
        intent.putExtra(Intent.EXTRA_SUBJECT, "Auto generated subject");
        intent.putExtra(Intent.EXTRA_TEXT, "Auto generated message");
        startActivity(intent);
    }

    /**
     * que becomes the "header" argument and ans the "answer" argument that HelpActivity is given.
     */
    private void showQuestionAnswer(String que, String ans) {
        Bundle bundle = new Bundle();
        bundle.putString("header", que);
        bundle.putString("answer", ans);
        launchHelpScreen(new HelpActivity(), bundle);
    }

    /**
     * Swaps frame_container's content for the given fragment, tagged with this class's name;
     * addToBackStack(null) lets Back return to the help list. The fragment must still be attached,
     * since getActivity is used.
     */
    public void launchHelpScreen(Fragment fragment, Bundle bundle) {
        String backStateName = this.getClass().getName();
        FragmentManager fm = getActivity().getSupportFragmentManager();
        // Arguments are set before the transaction, while the fragment has not yet been added.
        fragment.setArguments(bundle);
        fm.beginTransaction()
                .replace(R.id.frame_container, fragment, backStateName)
                .addToBackStack(null)
                .commit();
    }
}
