/*
 * Lets the user choose how to pay for the current order and lists the order's items with their
 * total. onCreateView clears OrderSummary.isAddress, inflates the layout, calls init to bind views
 * and create the session, database and alert helpers, then calls appendData. appendData reads the
 * loyalty balance from the "loyaltyData" argument. It builds item rows either from food-order JSON
 * held in SessionManager, when a "foodorder" key is present, or from DatabaseHelper cart rows, and
 * adds their prices into nettotal. That total and the loyalty value decide which loyalty row is
 * visible. onClick routes to saved cards, a new card, a placeholder screen, or SecurePaymentNow
 * for a full or partial loyalty payment.
 */
package com.solbenia.payment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quaratra.group.R;
import com.solbenia.InProgressActivity;
import com.solbenia.MainActivity;
import com.solbenia.common.AlertManager;
import com.solbenia.common.SessionManager;
import com.solbenia.db.DatabaseHelper;
import com.solbenia.fragments.MyWallets;
import com.solbenia.wallet.AddCreditCard;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 *
 */
public class SelectPayment extends Fragment implements View.OnClickListener {

    TextView creditCard, otherCard,viaPaypal,viaLoyalty,viaLoyaltyPay, grossTotal;
    /**
     * loyaltyPoints and loyaltyValues come from the first entry of loyaltyData and stay 0 when it
     * is absent. nettotal is the running sum of item prices, and gross keeps a copy of the final
     * total.
     */
    double loyaltyPoints = 0, loyaltyValues = 0, gross, nettotal;
    SessionManager session;
    LinearLayout orderItemsLay;
    DatabaseHelper dbHelper;
    AlertManager alert;
    /**
     * Cart rows are maps read by the keys offertitle, total_price, type, quantity and dealCount.
     */
    ArrayList<HashMap<String,String>> allOrders = new ArrayList<>();
    RelativeLayout layLoyaltyPay, layLoyalty;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        MainActivity.title.setText("PAYMENT");
        OrderSummary.isAddress = false;
        MainActivity.left_button.setImageResource(R.drawable.title_close);
        MainActivity.bookmark.setVisibility(View.GONE);
        View view = inflater.inflate(R.layout.activity_select_payment, null);
        init(view);
        // Passing 1 selects the cart query filtered by the store_id argument instead of all carts.
        appendData(1);
        return view;
    }

    private void init(View view) {
        session = new SessionManager(getActivity());
        dbHelper = new DatabaseHelper(getActivity());
        alert = new AlertManager(getActivity());

        creditCard = (TextView) view.findViewById(R.id.credit_cards);
        creditCard.setOnClickListener(this);
        otherCard = (TextView) view.findViewById(R.id.other_cards);
        otherCard.setOnClickListener(this);
        viaPaypal = (TextView) view.findViewById(R.id.via_paypal);
        viaPaypal.setOnClickListener(this);
        viaLoyalty = (TextView) view.findViewById(R.id.via_loyalty);
        viaLoyalty.setOnClickListener(this);
        viaLoyaltyPay = (TextView) view.findViewById(R.id.via_loyalty_pay);
        viaLoyaltyPay.setOnClickListener(this);
        orderItemsLay = (LinearLayout) view.findViewById(R.id.orderItemsLay);
        grossTotal = (TextView) view.findViewById(R.id.grossTotal);
        layLoyaltyPay = (RelativeLayout) view.findViewById(R.id.lay_loyalty_pay);
        layLoyalty = (RelativeLayout) view.findViewById(R.id.lay_loyalty);
    }

    @Override
    public void onStart() {
        super.onStart();
        // nettotal is zeroed on every start, so the sum starts from 0 when the view is rebuilt,
        // for example on return from the back stack. onStart runs after onCreateView, so the total
        // shown is already set and gross still holds it.
        nettotal = 0.0;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.credit_cards:
                Bundle bundle = new Bundle();
                bundle.putString("credit","");
                // A card payment without loyalty. The loyalty points are still passed along to
                // MyWallets.
                bundle.putBoolean("useLoyalty",false);
                bundle.putDouble("points",loyaltyPoints);
                bundle.putString("store_id",getArguments().getString("store_id"));
                launchFragment(new MyWallets(),bundle);
                break;
            case R.id.other_cards:
                Intent intent2 = new Intent(getActivity(), AddCreditCard.class);
                intent2.putExtra("payment","");
                intent2.putExtra("credit","");
                intent2.putExtra("useLoyalty",false);
                intent2.putExtra("points",loyaltyPoints);
                intent2.putExtra("store_id", getArguments().getString("store_id"));
                getActivity().startActivity(intent2);
                break;
            case R.id.via_paypal:
                launchFragment(new InProgressActivity(), null);
                break;
            case R.id.via_loyalty:
                String amount = grossTotal.getText().toString();
                // Gets the total back from the displayed text by dropping the leading "$", so
                // "$12.5" gives 12.5. This works because the total was formatted with Locale.US,
                // which uses a '.' decimal point and no grouping.
                double act = Double.parseDouble(amount.substring(1,amount.length()));

                    // A full loyalty payment goes ahead only if the loyalty value covers the whole
                    // total. With a total of 12.5, a value of 15 proceeds and a value of 10 shows
                    // the alert.
                    if(act <= loyaltyValues){

                            Intent intent3 = new Intent(getActivity(), SecurePaymentNow.class);
                            intent3.putExtra("store_id", getArguments().getString("store_id"));
                            intent3.putExtra("points", loyaltyPoints);
                            intent3.putExtra("useLoyalty", true);
                            intent3.putExtra("loyalty", "");
                            intent3.putExtra("value", loyaltyValues);
                            startActivity(intent3);

                    }else{
                        alert.showAlert("Alert!", "Your loyalty points are not sufficient to place this order. Please select other payment option.", false, false);
                    }
                break;
            case R.id.via_loyalty_pay:

                // A partial loyalty payment only needs a positive points balance; the card payment
                // covers the rest.
                if(loyaltyPoints > 0){

                        Intent intent = new Intent(getActivity(), SecurePaymentNow.class);
                        intent.putExtra("store_id", getArguments().getString("store_id"));
                        intent.putExtra("points", loyaltyPoints);
                        intent.putExtra("loyaltyPay", "");
                        intent.putExtra("value", loyaltyValues);
                        intent.putExtra("useLoyalty", true);
                        startActivity(intent);

                }else{
                    alert.showAlert("Alert!", "Your loyalty points are not sufficient to place this order. Please select other payment option.", false, false);
                }
                break;
        }
    }
    /**
     * Does the same as PaymentThanks.launchDetailFragment. A null bundle leaves the new fragment
     * with no arguments.
     */
    public void launchFragment(Fragment frag, Bundle bundle){
        String backStateName =  this.getClass().getName();
        FragmentManager manager = getActivity().getSupportFragmentManager();
        frag.setArguments(bundle);
        manager.beginTransaction()
                .replace(R.id.frame_container, frag, backStateName)
                .addToBackStack(null)
                .commit();
    }

    private void appendData(int type) {
        // Only the first array entry is read. On a JSONException the stack trace is printed and
        // the earlier values are kept, which are 0 on the first run.
        if(getArguments().containsKey("loyaltyData")){
            try {
                JSONArray array = new JSONArray(getArguments().getString("loyaltyData"));
                if(array.length()>0){
                    loyaltyPoints = Double.parseDouble(array.getJSONObject(0).getString("points"));
                    loyaltyValues = Double.parseDouble(array.getJSONObject(0).getString("value"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // allOrders is a field that outlives the view, so it and the row container are emptied
        // before refilling to avoid duplicate rows.
        allOrders.clear();
        if(orderItemsLay.getChildCount()>0)
            orderItemsLay.removeAllViews();
        if(getArguments().containsKey("foodorder")){
            // This static flag on MainActivity records whether the current order is a food order.
            MainActivity.isFoodOrder =  true;
            try {
                JSONObject outterObj = new JSONObject(session.getTempItemData());
                 JSONObject dataObj = outterObj.getJSONObject("data");
                JSONArray arrSet = null;
                // Two JSON shapes are accepted: data.items[0].item or data.item directly.
                if(dataObj.has("items")){
                    arrSet = dataObj.getJSONArray("items").getJSONObject(0).getJSONArray("item");
                }else{
                    arrSet = dataObj.getJSONArray("item");
                }

                JSONArray arrDeliveryItem = arrSet;
                for(int i=0; i < arrDeliveryItem.length(); i++){
                    View v = getActivity().getLayoutInflater().inflate(R.layout.lay_itemsorder_view, null);
                    v.setTag(i);
                    LinearLayout main = (LinearLayout)v.findViewById(R.id.main);
                    TextView dealName = (TextView) v.findViewById(R.id.name);
                    TextView qty = (TextView) v.findViewById(R.id.qty);
                    TextView price = (TextView) v.findViewById(R.id.price);
                    JSONObject obj = arrDeliveryItem.getJSONObject(i);
                    dealName.setText(obj.getString("name"));
                    price.setText("$"+String.format(Locale.US,"%.2f",Double.parseDouble(obj.getString("grand_total"))));
                    main.setBackgroundColor(Color.parseColor("#F3F3F3"));
                    qty.setText(obj.getString("qty"));
                    // The price is parsed back from the formatted text, so the total adds rounded
                    // values; a grand_total of "3.456" shows "$3.46" and adds 3.46.
                    nettotal += Double.parseDouble(price.getText().toString().substring(1));
                    orderItemsLay.addView(v);
                }

                grossTotal.setText("$"+String.format(Locale.US,"%.2f",nettotal));
                gross = nettotal;

                // There is no positive-value check here, so with a value of 0 and a total of 0 the
                // full-loyalty row is shown. Otherwise a value equal to or above the total shows
                // the full-pay row.
                if(loyaltyValues >= nettotal){
                    layLoyaltyPay.setVisibility(View.GONE);
                    layLoyalty.setVisibility(View.VISIBLE);
                }else if((loyaltyValues > 0) && (loyaltyValues <= nettotal)){
                    layLoyalty.setVisibility(View.GONE);
                    layLoyaltyPay.setVisibility(View.VISIBLE);
                }else{
                    layLoyalty.setVisibility(View.GONE);
                    layLoyaltyPay.setVisibility(View.GONE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else{
            MainActivity.isFoodOrder =  false;

            if(type == 0){
                allOrders = dbHelper.getAllCarts();
            }else{
                Bundle bundle = getArguments();
                String store_id = bundle.getString("store_id");
                allOrders = dbHelper.getAllCarts(Integer.parseInt(store_id));
            }
            for(int i=0; i < allOrders.size(); i++){
                View v = getActivity().getLayoutInflater().inflate(R.layout.lay_itemsorder_view, null);
                v.setTag(i);
                LinearLayout main = (LinearLayout)v.findViewById(R.id.main);
                TextView dealName = (TextView) v.findViewById(R.id.name);
                TextView qty = (TextView) v.findViewById(R.id.qty);
                TextView price = (TextView) v.findViewById(R.id.price);
                dealName.setText(allOrders.get(i).get("offertitle"));
                price.setText("$"+allOrders.get(i).get("total_price"));
                // Combo rows are displayed with a darker background and their quantity, but their
                // price is not added to nettotal. Only non-combo rows add to the sum, with
                // dealCount shown as their quantity.
                if(allOrders.get(i).get("type").equals("combo")){

                    main.setBackgroundColor(Color.parseColor("#dfdfdf"));
                    qty.setText(allOrders.get(i).get("quantity"));

                }else{
                    main.setBackgroundColor(Color.parseColor("#F3F3F3"));
                    qty.setText(allOrders.get(i).get("dealCount"));
                    nettotal += Double.parseDouble(price.getText().toString().substring(1));
                }
                orderItemsLay.addView(v);
            }

            // "##.##" shows up to two decimals and drops trailing zeros: 12.5 gives "$12.5" and
            // 12.0 gives "$12". Locale.US keeps '.' as the decimal point, which via_loyalty relies
            // on when it parses this text.
            grossTotal.setText("$"+new DecimalFormat("##.##", new DecimalFormatSymbols(Locale.US)).format(nettotal));
            gross = nettotal;

            // Unlike the food branch, both loyalty rows here require a positive loyalty value. A
            // zero balance hides both.
            if((loyaltyValues > 0) && (loyaltyValues >= nettotal)){
                layLoyaltyPay.setVisibility(View.GONE);
                layLoyalty.setVisibility(View.VISIBLE);
            }else if((loyaltyValues > 0) && (loyaltyValues <= nettotal)){
                layLoyalty.setVisibility(View.GONE);
                layLoyaltyPay.setVisibility(View.VISIBLE);
            }else{
                layLoyalty.setVisibility(View.GONE);
                layLoyaltyPay.setVisibility(View.GONE);
            }
        }
    }
}
