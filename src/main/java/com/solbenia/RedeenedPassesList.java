/*
 * Lists redeemed passes handed in through the fragment arguments and shows a detail dialog for a
 * tapped pass. onCreateView updates the shared MainActivity header, binds the views in init, fixes
 * the title, reads the "redeemed_data" list and builds a LoyaltyAdapter over it. The adapter's
 * item callback returns a position, and showPassDetails builds a dialog from the map at that index
 * in the same list. A side bar jumps the list to the first entry for a touched letter, and the
 * search button toggles a search panel. No network request is made here.
 */
package com.solbenia;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quaratra.group.R;
import com.solbenia.adapters.LoyaltyAdapter;
import com.solbenia.apis.ListItemClickListener;
import com.solbenia.common.AlertManager;
import com.solbenia.common.InternetReachability;
import com.solbenia.common.SessionManager;
import com.solbenia.db.DatabaseHelper;
import com.solbenia.util.ImageLoader;
import com.solbenia.util.SideBar;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressWarnings("ALL")
public class RedeenedPassesList extends Fragment
        implements View.OnClickListener {

    ListView list;

    TextView btnSearch, noData;

    TextView searchNow, wallet_title;

    EditText searchKeywords;

    InternetReachability internet;
    AlertManager alertManager;

    SessionManager session;

    LoyaltyAdapter loyaltyAdapter;

    ImageLoader imgLoader;

    DatabaseHelper dbHelper;

    ImageView back;

    Dialog mDialog;

    EditText etSearchbox;

    RelativeLayout laySearch, top_layout;

    SideBar indexBar;

    HashMap<String, String> userInfo;

    /**
     * Replaced by the argument list in onCreateView. The adapter and the click lookup both index
     * this same list, so the list must not be replaced after the adapter is built.
     */
    ArrayList<HashMap<String, String>> Redeemeddata = new ArrayList<HashMap<String, String>>();

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        MainActivity.title.setText("MY WALLET");
        MainActivity.left_button.setImageResource(R.drawable.back_arrow);
        MainActivity.bookmark.setVisibility(View.GONE);
        View view = inflater.inflate(R.layout.redeemed_list, null);
        init(view);
        // Runs after init, so this fixed text overrides the "title" argument that init had set.
        wallet_title.setText("My Redeemed Passes");
        // Unchecked cast of the serialized list. If the argument is missing, the list is null and
        // size() in setLoyaltyAdapter throws.
        Redeemeddata = (ArrayList<HashMap<String, String>>) getArguments().getSerializable("redeemed_data");
        setLoyaltyAdapter(2);
        return view;
    }

    private void init(View view) {

        alertManager = new AlertManager(getActivity());
        session = new SessionManager(getActivity());
        internet = new InternetReachability(getActivity());
        userInfo = session.getUserDetails();
        dbHelper = new DatabaseHelper(getActivity());
        imgLoader = new ImageLoader(getActivity());

        list = (ListView) view.findViewById(R.id.myListView);
        noData = (TextView) view.findViewById(R.id.no_data);
        wallet_title = (TextView) view.findViewById(R.id.wallet_title);
        // getArguments must be non-null here, so this fragment has to be created with an arguments
        // bundle.
        wallet_title.setText(getArguments().getString("title"));
        btnSearch = (TextView) view.findViewById(R.id.btn_search);
        btnSearch.setOnClickListener(this);

        searchNow = (TextView) view.findViewById(R.id.butn_search);
        searchNow.setOnClickListener(this);

        laySearch = (RelativeLayout) view.findViewById(R.id.lay_search);
        top_layout = (RelativeLayout) view.findViewById(R.id.top_layout);
        top_layout.setOnClickListener(this);
        searchKeywords = (EditText) view.findViewById(R.id.search_keywords);
        indexBar = (SideBar) view.findViewById(R.id.sideBar);
        indexBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                // The first character of the touched letter selects a section. For example,
                // touching "B" with no pass under B returns -1, and the list keeps its current
                // position.
                int position = loyaltyAdapter.getPositionForSection(s.charAt(0));
                if (position != -1) {
                    list.setSelection(position);
                }
            }
        });
        etSearchbox = (EditText) view.findViewById(R.id.search);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.btn_search:

                // Hiding the panel also clears the keywords, so the next time it opens it starts
                // empty.
                if (laySearch.getVisibility() == View.GONE) {

                    laySearch.setVisibility(View.VISIBLE);
                } else {

                    laySearch.setVisibility(View.GONE);
                    searchKeywords.setText("");
                }
                break;
        }
    }



    /**
     * The item callback's id is used as an index into Redeemeddata. An empty list hides the letter
     * bar and shows the no-data label instead.
     */
    private void setLoyaltyAdapter(int _type) {

        loyaltyAdapter = new LoyaltyAdapter(getActivity(), _type, Redeemeddata,
                new ListItemClickListener() {

                    @Override
                    public void onItemFound(int id) {
                        showPassDetails(Redeemeddata.get(id));
                    }
                });
        list.setAdapter(loyaltyAdapter);
        if (Redeemeddata.size() == 0) {
            indexBar.setVisibility(View.GONE);
            noData.setVisibility(View.VISIBLE);
        } else {
            noData.setVisibility(View.GONE);
            indexBar.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Builds a new dialog on every tap and stores it in mDialog, which the close button's listener
     * dismisses.
     */
    private void showPassDetails(final HashMap<String, String> data) {
        alertManager = new AlertManager(getActivity());
        internet = new InternetReachability(getActivity());
        session = new SessionManager(getActivity());
        userInfo = session.getUserDetails();

        mDialog = new Dialog(getActivity(), R.style.DialogSlideAnim);
        // Unlike the beacon popup, this dialog can be closed by the back key or by touching
        // outside it.
        mDialog.setCancelable(true);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mDialog.setContentView(R.layout.dialog_mypasses);
        ImageView cancel = (ImageView) mDialog.findViewById(R.id.close);
        ImageView webview_close = (ImageView) mDialog.findViewById(R.id.webview_close);
        ImageView itemImage = (ImageView) mDialog.findViewById(R.id.itemImage);
        ImageView logo = (ImageView) mDialog.findViewById(R.id.logo);

        TextView ItemName = (TextView) mDialog.findViewById(R.id.itemName);
        TextView noBanner = (TextView) mDialog.findViewById(R.id.no_Banner);
        TextView newPrice = (TextView) mDialog.findViewById(R.id.newPrice);
        TextView oldPrice = (TextView) mDialog.findViewById(R.id.oldPrice);
        TextView deals = (TextView) mDialog.findViewById(R.id.deals);
        TextView btnTerms = (TextView) mDialog.findViewById(R.id.btn_terms);
        TextView ssp_info = (TextView) mDialog.findViewById(R.id.ssp_info);
        ImageView imgBarcode = (ImageView) mDialog.findViewById(R.id.img_barcode);

        TextView buyInStore = (TextView) mDialog.findViewById(R.id.buy_instore);
        TextView buyInApp = (TextView) mDialog.findViewById(R.id.buy_inapp);

        final RelativeLayout layTerms = (RelativeLayout) mDialog.findViewById(R.id.lay_terms);
        final WebView mWebView = (WebView) mDialog.findViewById(R.id.webView);

        // Except for brandName, every key read below must be present. A missing one makes get
        // return null, and the equals call then throws NullPointerException.
        if (!data.get("photo").equals("null") && !data.get("photo").equals("")) {
            imgLoader.DisplayImage(data.get("photo"), itemImage);
        } else {
            noBanner.setVisibility(View.VISIBLE);
        }

        if (!data.get("logo").equals("null") && !data.get("logo").equals("")) {
            imgLoader.DisplayImage(data.get("logo"), logo);
        }

        if (!data.get("offerTitle").equals("") && !data.get("offerTitle").equals("null")) {

            deals.setText(data.get("offerTitle"));

        }

        // brandName is the only key checked for presence, so it is the only optional one.
        if (data.containsKey("brandName")) {
            if (!data.get("brandName").equals("null") && !data.get("brandName").equals("")) {
                ItemName.setText(data.get("brandName"));
            }
        }

        // An offernow of "0" shows offerText as an 18sp price line with no old price. Otherwise,
        // offernow "5" with offerwas "10" shows "$5" and a struck-through "$10".
        if (data.get("offernow").equals("0")) {
            newPrice.setTextSize(18);
            newPrice.setText(data.get("offerText"));
            oldPrice.setText("");
        } else {
            if (!data.get("offernow").equals("") && !data.get("offernow").equals("null")) {
                newPrice.setText("$" + data.get("offernow"));
            } else {
                newPrice.setText("");
            }
            // OR-ing the flag adds strike-through and keeps the text's existing paint flags.
            oldPrice.setPaintFlags(oldPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            if (!data.get("offerwas").equals("") && !data.get("offerwas").equals("null")) {
                oldPrice.setText("$" + data.get("offerwas"));
            } else {
                oldPrice.setText("");
            }
        }

        String sspInfo = data.get("sspMoreinfo");
        if (!sspInfo.equals("") && !sspInfo.equals("null")) {
            // Html.fromHtml turns the markup into styled text, so tags are rendered rather than
            // shown.
            ssp_info.setText(Html.fromHtml(sspInfo));

        }

        if (!data.get("passUrl").equals("") && !data.get("passUrl").equals("null")) {
            // The pass barcode is loaded as an image from this URL.
            imgLoader.DisplayImage(data.get("passUrl"), imgBarcode);
        }
        // In both branches both buy buttons end up hidden; when buynow is "0", the in-store button
        // is also given a horizontal-centre rule.
        if (!data.get("buynow").equals("") && !data.get("buynow").equals("null")) {

            if (data.get("buynow").equals("0")) {
                buyInApp.setVisibility(View.GONE);
                buyInStore.setVisibility(View.GONE);

                RelativeLayout.LayoutParams lp =
                        (RelativeLayout.LayoutParams) buyInStore.getLayoutParams();
                lp.addRule(RelativeLayout.CENTER_HORIZONTAL);

                buyInStore.setLayoutParams(lp);
            } else {
                buyInApp.setVisibility(View.GONE);
                buyInStore.setVisibility(View.GONE);

            }
        }

        btnTerms.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // A second tap while the panel is open simply reloads the same terms.
                if (layTerms.getVisibility() == View.GONE) {

                    layTerms.setVisibility(View.VISIBLE);
                }

                // The readTerms value is inserted raw into the body, so its markup is rendered; a
                // missing value appears as the text "null".
                String customHtml = "<html><head></head><body background-color: #F3F3F3;>" + data.get("readTerms") + "</body></html>";

                // loadDataWithBaseURL is given an explicit utf-8 encoding, so non-ASCII characters
                // in the terms are decoded correctly.
                mWebView.loadDataWithBaseURL("", customHtml, "text/html", "utf-8", "");

            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Closes only the dialog; the list stays as it was.
                mDialog.dismiss();

            }
        });
        webview_close.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Hides only the terms panel and leaves the pass dialog open.
                if (layTerms.getVisibility() == View.VISIBLE) {
                    layTerms.setVisibility(View.GONE);
                }

            }
        });

        mDialog.show();
    }

}
