/*
 * Shows one store's detail page. On creation it fetches the store named by the "id" argument, and
 * the JSON reply fills the header, colours, logo, address, description and which action and social
 * buttons are visible. The same listener callback receives the replies to the detail fetch and to
 * the favourite add and remove requests, so userAction is set before each request to tell
 * parseResponse how to read the reply. storeFullDetail and addressObject are filled by a
 * successful fetch, and until both exist every tap except back is ignored. Deals, loyalty, locator
 * and ordering replace the frame_container fragment with a back-stack entry, and social links open
 * WebViewActivity.
 */
package com.solbenia;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quaratra.group.R;
import com.solbenia.apis.AsyncTaskCompleteListener;
import com.solbenia.apis.RestAPICall;
import com.solbenia.common.AlertManager;
import com.solbenia.common.InternetReachability;
import com.solbenia.common.SessionManager;
import com.solbenia.fragments.LoyaltyFragment;
import com.solbenia.fragments.OrderNow;
import com.solbenia.util.ImageLoader;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreInfoActivity extends Fragment implements View.OnClickListener, AsyncTaskCompleteListener {

  RelativeLayout topLay;
  ImageView      back, icon, background, favourite;
  AlertManager   alertManager;
  TextView       name, address, description, shopNow, loyalty, storeLocator, currentDeals,
                 facebook, twitter, instaGram, pinterest, google, readMore;
  /**
   * Picks how parseResponse reads the next reply: 0 is the detail JSON, 1 is the JSON reply to
   * adding a favourite, 2 is the bare status code from a DELETE. It is set just before each
   * request is sent, so a reply is read in the mode of the latest request.
   */
  int            userAction = 0;
  Dialog         mDialog;
  /**
   * These three start empty and are overwritten from the address object in appendData, then
   * forwarded unchanged to the locator and order screens by showStoreLocator.
   */
  String         brandLogo = "";
  String         foregroundColor = "";
  String         backgroundColor = "";
  String         storeAddress, storeDesc, storeName;
  /**
   * Starts from the server's "isSelected" value after a fetch and is flipped by updateView after a
   * successful add or remove; onClick uses it to choose between adding and removing.
   */
  boolean        isFavourite;

  SessionManager session;
  InternetReachability internet;
  /**
   * storeFullDetail is null until a detail reply is parsed and is set back to null when each fetch
   * starts, which blocks button taps during the fetch.
   */
  HashMap<String,String> userInfo, storeFullDetail;
  /**
   * Nested "address" object of the detail reply; it supplies colours, description, feature flags
   * and the social values that onClick reads later.
   */
  JSONObject addressObject;

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

    // Writes to MainActivity's static header views, so those must already exist when this fragment
    // is created.
    MainActivity.title.setText("MY STORES");
    MainActivity.left_button.setImageResource(R.drawable.back_arrow);
    MainActivity.bookmark.setVisibility(View.GONE);

    View view = inflater.inflate(R.layout.activity_store_detale, null);

    // init must run before the fetch, because the reply handler writes to the views that init
    // assigns.
    init(view);

    doGetStoresDetail();

    return view;
  }

  private void init(View view) {

    back = (ImageView) view.findViewById(R.id.back);
    back.setOnClickListener(this);

    alertManager = new AlertManager(getActivity());
    session = new SessionManager(getActivity());
    internet = new InternetReachability(getActivity());

    userInfo = session.getUserDetails();
    getArguments();

    topLay = (RelativeLayout) view.findViewById(R.id.lay_top);
    icon = (ImageView) view.findViewById(R.id.icon);
    background = (ImageView) view.findViewById(R.id.background);
    name = (TextView) view.findViewById(R.id.name);
    address = (TextView) view.findViewById(R.id.address);

    favourite = (ImageView) view.findViewById(R.id.favourite);
    favourite.setOnClickListener(this);

    readMore = (TextView) view.findViewById(R.id.readMore);
    readMore.setOnClickListener(this);

    description = (TextView) view.findViewById(R.id.desc);

    currentDeals = (TextView) view.findViewById(R.id.current_deals);
    currentDeals.setOnClickListener(this);

    storeLocator = (TextView) view.findViewById(R.id.store_locaor);
    storeLocator.setOnClickListener(this);

    loyalty = (TextView) view.findViewById(R.id.loyalty);
    loyalty.setOnClickListener(this);

    shopNow = (TextView) view.findViewById(R.id.shop_now);
    shopNow.setOnClickListener(this);

    facebook = (TextView) view.findViewById(R.id.facebook);
    facebook.setOnClickListener(this);

    twitter = (TextView) view.findViewById(R.id.twitter);
    twitter.setOnClickListener(this);

    google = (TextView) view.findViewById(R.id.google);
    google.setOnClickListener(this);

    instaGram = (TextView) view.findViewById(R.id.instagram);
    instaGram.setOnClickListener(this);

    pinterest = (TextView) view.findViewById(R.id.pinterest);
    pinterest.setOnClickListener(this);
  }

  /**
   * Opens WebViewActivity with the given string as its "content" extra; here that string is always
   * one of the social media values from the address object.
   */
  public void displayView(String content) {
    Intent i = new Intent(getActivity(), WebViewActivity.class);
    i.putExtra("content", content);
    startActivity(i);
  }

  @Override
  public void onClick(View v) {
    // Back always works, but every other button does nothing until both the detail map and the
    // address object have been parsed.
    if (v.getId() != R.id.back && (storeFullDetail == null || addressObject == null))
      return;
    switch (v.getId()) {
      case R.id.back:
        getActivity().onBackPressed();
        break;
      case R.id.favourite:
        // Only the request is sent here; the star icon and isFavourite change later, when
        // parseResponse sees a successful reply.
        if (!isFavourite)
          doAddFavourite();
        else
          doRemoveFavourite();
        break;
      case R.id.readMore:
        showDetails(storeName, storeAddress, storeDesc);
        break;
      case R.id.current_deals:
        Bundle bundle = new Bundle();
        // Uses the text shown in the header rather than orgName from the map. The two match once
        // appendData has run.
        bundle.putString("name", name.getText().toString());
        bundle.putString("id", storeFullDetail.get("id"));
        bundle.putString("type", "current_deal");
        launchCurrentDeals(new CurrentDealsList(), bundle);
        break;
      case R.id.store_locaor:
        showStoreLocator(new StoreLocatorList());
        break;
      case R.id.loyalty:
        Bundle bundle1 = new Bundle();
        // Writes the current favourite state back into the map before passing it on.
        // LoyaltyFragment then sees any add or remove made since the fetch, not the stale value
        // from the reply.
        storeFullDetail.put("isSelected", isFavourite ? "1" : "0");
        bundle1.putString("name", storeFullDetail.get("orgName"));
        bundle1.putString("id", storeFullDetail.get("id"));
        bundle1.putSerializable("store_detail", storeFullDetail);
        launchCurrentDeals(new LoyaltyFragment(), bundle1);
        break;
      case R.id.shop_now:
        showStoreLocator(new OrderNow());
        break;
      case R.id.facebook:
        try {
          // A missing key throws JSONException, which is only logged, so nothing opens. A JSON
          // null turns into the text "null", but appendData has already hidden the button in that
          // case.
          displayView(addressObject.get("socialmediaFacebook").toString());
        } catch (JSONException e) {
          e.printStackTrace();
        }
        break;
      case R.id.twitter:
        try {
          displayView(addressObject.get("socialmediaTwitter").toString());
        } catch (JSONException e) {
          e.printStackTrace();
        }
        break;
      case R.id.instagram:
        try {
          displayView(addressObject.get("socialmediaInstagram").toString());
        } catch (JSONException e) {
          e.printStackTrace();
        }
        break;
      case R.id.pinterest:
        try {
          displayView(addressObject.get("socialmediaPinterest").toString());
        } catch (JSONException e) {
          e.printStackTrace();
        }
        break;
      case R.id.google:
        try {
          displayView(addressObject.get("socialmediaGoogle").toString());
        } catch (JSONException e) {
          e.printStackTrace();
        }
        break;
    }

  }

  /**
   * Despite the name, this is the shared navigation helper for every sub-screen. It attaches the
   * arguments, replaces the container under a tag made from this class's name, and adds an unnamed
   * back-stack entry. Pressing back recreates this fragment's view, so onCreateView runs again and
   * re-fetches the store.
   */
  public void launchCurrentDeals(Fragment toLaunch, Bundle bundle){

    String backStateName = this.getClass().getName();
    FragmentManager fragmentManager = getFragmentManager();

    toLaunch.setArguments(bundle);
    fragmentManager.beginTransaction()
        .replace(R.id.frame_container, toLaunch, backStateName)
        .addToBackStack(null).commit();

  }

  @Override
  public void onTaskComplete(String result) {
    // A single entry point for all three request types; parseResponse routes the reply using
    // userAction.
    parseResponse(result);
  }

  private void doGetStoresDetail() {
    userAction = 0;
    // Clearing the map before the request disables button taps until the reply arrives.
    storeFullDetail = null;
    // For id 42 this builds "/api/v1/stores/42?expand=address". The expand query goes with the
    // nested "address" object that parseResponse reads.
    String url = "/api/v1/stores/" + getArguments().get("id") + "?expand=address";
    if (internet.isConnected()) {
      RestAPICall mobileAPI = new RestAPICall(getActivity(), "GET", this, null);
      // The session's auth_key is passed as the credential. RestAPICall runs the request and
      // reports back through onTaskComplete.
      mobileAPI.execute(url, userInfo.get("auth_key"));
    } else {
      alertManager.showDialog(getResources().getString(R.string.no_internet), false, false);
    }
  }

  private void parseResponse(String result) {
    if (userAction == 2) {

      // A successful DELETE returns only the bare status code
      String regex = "[0-9]+";
      // The regex check comes first, so a JSON body or other text is never passed to parseInt. For
      // example "204" succeeds, while "200" or any JSON body shows the error toast.
      if (result.matches(regex) && (Integer.parseInt(result) == 204 )) {

        alertManager.showAlert("Success!", "Store deleted successfully from your favourite list.", false, false);
        updateView(false);
      } else {
        Toast.makeText(getActivity(), "ERROR!", Toast.LENGTH_LONG).show();
      }
    } else {
      try {
        JSONObject outterJson = new JSONObject(result);
        // A status other than 200 shows the server's message. A missing "status" key throws and
        // lands in the catch below.
        if (outterJson.getInt("status") == 200) {
          if (userAction == 0) {
            JSONObject innerObject = outterJson.getJSONObject("data");

            storeFullDetail = new HashMap<String, String>();
            // Every getString throws if its key is absent. One missing field ends the parse, skips
            // appendData and shows the error toast.
            storeFullDetail.put("id", innerObject.getString("id"));
            storeFullDetail.put("isSelected", innerObject.getString("isSelected"));
            storeFullDetail.put("firstName", innerObject.getString("firstName"));
            storeFullDetail.put("lastName", innerObject.getString("lastName"));
            storeFullDetail.put("fullName", innerObject.getString("fullName"));
            storeFullDetail.put("orgName", innerObject.getString("orgName"));
            storeFullDetail.put("email", innerObject.getString("email"));
            storeFullDetail.put("phone", innerObject.getString("phone"));
            storeFullDetail.put("dob", innerObject.getString("dob"));
            storeFullDetail.put("latitude", innerObject.getString("latitude"));
            storeFullDetail.put("longitude", innerObject.getString("longitude"));
            // The address is kept as JSON text so it fits the string map; appendData parses it
            // again.
            storeFullDetail.put("address", innerObject.getJSONObject("address").toString());

            appendData(storeFullDetail);
          } else if (userAction == 1){
            alertManager.showAlert("Success!", outterJson.getString("message"), false, false);
            updateView(true);
          }
        } else {
          alertManager.showDialog(outterJson.getString("message"), false, false);
        }

      } catch (JSONException e) {
        e.printStackTrace();
        Toast.makeText(getActivity(), "ERROR!", Toast.LENGTH_LONG).show();
      }
    }
  }

  /**
   * Keeps isFavourite and the star image in step after a favourite request succeeds.
   */
  private void updateView(boolean fav) {
    isFavourite = fav;
    if (fav) {
      favourite.setImageResource(R.drawable.star_icn_hover);
    } else {
      favourite.setImageResource(R.drawable.star_icn);
    }
  }

  private void doAddFavourite() {
    userAction = 1;
    String url = "/api/v1/stores/" + getArguments().get("id");
    if (internet.isConnected()) {
      // A PUT with no body to the store URL adds the favourite. Its reply is JSON, read under
      // userAction 1.
      RestAPICall mobileAPI = new RestAPICall(getActivity(), "PUT", this, null);
      mobileAPI.execute(url, userInfo.get("auth_key"));
    } else {
      alertManager.showDialog(getResources().getString(R.string.no_internet), false, false);
    }
  }

  private void doRemoveFavourite() {
    userAction = 2;
    String url = "/api/v1/stores/" + getArguments().get("id");
    if (internet.isConnected()) {
      // The DELETE reply is handled in the userAction 2 branch of parseResponse, not as JSON.
      RestAPICall mobileAPI = new RestAPICall(getActivity(), "DELETE", this, null);
      mobileAPI.execute(url, userInfo.get("auth_key"));
    } else {
      alertManager.showDialog(getResources().getString(R.string.no_internet), false, false);
    }
  }

  /**
   * The address block runs only when the map has an "address" entry. The name and favourite state
   * at the end are applied either way.
   */
  public void appendData(HashMap<String, String> listedInfo) {
    if(listedInfo.containsKey("address")) {
      try {
        // addressObject is assigned before any lookup. If a later key is missing, onClick's guard
        // already passes even though the rest of the view setup was skipped.
        addressObject = new JSONObject(listedInfo.get("address"));

        foregroundColor = addressObject.getString("foregroundHexColour");
        backgroundColor = addressObject.getString("backgroundHexColour");
        brandLogo = addressObject.getString("brandLogo");

        try {
          // The background value may be a hex colour, a web URL or neither. A value containing "#"
          // is parsed as a colour, a URL is loaded into the background image, and anything else
          // hides that image. A malformed colour such as "#GG" makes parseColor throw
          // IllegalArgumentException, caught below, which also skips the foreground colours.
          if (!backgroundColor.equals("") && !backgroundColor.equals("null") && backgroundColor.contains("#")) {
            topLay.setBackgroundColor(Color.parseColor(backgroundColor));
          } else {
            if (Patterns.WEB_URL.matcher(backgroundColor).matches()) {
              background.setVisibility(View.VISIBLE);
              ImageLoader loader = new ImageLoader(getActivity());
              loader.DisplayImage(backgroundColor, background);
            } else {
              if (background.getVisibility() == View.VISIBLE) {
                background.setVisibility(View.GONE);
              }
            }
          }

          // The foreground value is not checked for "#"; any value parseColor rejects is caught
          // below.
          if (!foregroundColor.equals("") && !foregroundColor.equals("null")) {
            name.setTextColor(Color.parseColor(foregroundColor));
            readMore.setTextColor(Color.parseColor(foregroundColor));
            description.setTextColor(Color.parseColor(foregroundColor));
          }

        } catch (IllegalArgumentException e) {
          e.printStackTrace();
        }

        if(listedInfo.containsKey("orgName"))
          name.setText(listedInfo.get("orgName"));
        storeName = listedInfo.get("orgName");

        // When there is no logo, a drawable is shown in its place.
        if (!brandLogo.equals("") && !brandLogo.equals("null")) {
          ImageLoader loader = new ImageLoader(getActivity());
          loader.DisplayImage(brandLogo, icon);
        }else{
          icon.setImageResource(R.drawable.pink_btn);
        }

        // Address fields A, B, C, D, E are joined as "A B, C, D, E". A missing key throws and ends
        // the rest of this block.
        address.setText(addressObject.getString("houseNumber") + " "
          + addressObject.getString("street") + ", "
          + addressObject.getString("city") +", "
          + addressObject.getString("state") +", "
          + addressObject.getString("country")
        );
        // Cached for the description dialog and the locator bundle.
        storeAddress = address.getText().toString();

        addressObject.get("brandName").toString();
        addressObject.get("brandAddress").toString();


        // The text "null" is what JSONObject gives for a JSON null. storeDesc is the plain-text
        // form of the rendered HTML, so the dialog shows the text without styling.
        if (!addressObject.get("brandDescription").toString().equals("") && !addressObject.get("brandDescription").toString().equals("null")) {
          readMore.setVisibility(View.VISIBLE);
          String desc = addressObject.get("brandDescription").toString();
          storeDesc = "" + Html.fromHtml(desc);
          description.setText(Html.fromHtml(desc));
        } else {
          readMore.setVisibility(View.GONE);
        }

        // Only the value "1" leaves loyalty as it is. The button is only ever hidden here, so it
        // shows only if the layout makes it visible.
        if (addressObject.get("addLoyalty").toString().equals("1")) {
          addressObject.get("addLoyalty").toString();
        } else {
          loyalty.setVisibility(View.GONE);
        }

        if (addressObject.get("foodEstablishment").toString().equals("1")) {
          addressObject.get("foodEstablishment").toString();
        } else {
          shopNow.setVisibility(View.GONE);
        }

        // The same rule applies to each social button: it is visible only when its value is
        // neither empty nor "null".
        if (!addressObject.get("socialmediaFacebook").toString().equals("") && !addressObject.get("socialmediaFacebook").toString().equals("null")) {
          facebook.setVisibility(View.VISIBLE);
        } else {
          facebook.setVisibility(View.GONE);
        }

        if (!addressObject.get("socialmediaTwitter").toString().equals("") && !addressObject.get("socialmediaTwitter").toString().equals("null")) {
          twitter.setVisibility(View.VISIBLE);
        } else {
          twitter.setVisibility(View.GONE);
        }

        if (!addressObject.get("socialmediaGoogle").toString().equals("") && !addressObject.get("socialmediaGoogle").toString().equals("null")) {
          google.setVisibility(View.VISIBLE);
        } else {
          google.setVisibility(View.GONE);
        }

        if (!addressObject.get("socialmediaPinterest").toString().equals("") && !addressObject.get("socialmediaPinterest").toString().equals("null")) {
          pinterest.setVisibility(View.VISIBLE);
        } else {
          pinterest.setVisibility(View.GONE);
        }

        if (!addressObject.get("socialmediaInstagram").toString().equals("") && !addressObject.get("socialmediaInstagram").toString().equals("null")) {
          instaGram.setVisibility(View.VISIBLE);
        } else {
          instaGram.setVisibility(View.GONE);
        }

      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    // Applied again outside the address block, so the header name is set even when the address is
    // absent or fails to parse.
    if(listedInfo.containsKey("orgName")) {
      name.setText(listedInfo.get("orgName"));
      storeName = listedInfo.get("orgName");
    }

    // "0" means not a favourite; any other value, including "1", counts as a favourite.
    if(listedInfo.get("isSelected").equals("0")){
      isFavourite = false;
    }else{
      isFavourite = true;
    }

    if(isFavourite)
      favourite.setImageResource(R.drawable.star_icn_hover);
    else
      favourite.setImageResource(R.drawable.star_icn);
  }

  /**
   * Packs the cached store data into a bundle for the locator or order screen. It needs
   * storeFullDetail, which onClick's guard ensures.
   */
  private void showStoreLocator(Fragment frag) {

    Bundle bundle2 = new Bundle();
    bundle2.putSerializable("store_address", storeAddress);
    bundle2.putString("name", name.getText().toString());
    bundle2.putBoolean("isFavourite", isFavourite);
    bundle2.putString("id", storeFullDetail.get("id"));
    bundle2.putString("brandLogo", brandLogo);
    bundle2.putString("foregroundHexColour", foregroundColor);
    bundle2.putString("backgroundHexColour", backgroundColor);

    launchCurrentDeals(frag, bundle2);
  }

  //////////////////////////////
  //
  //  STORE DESCRIPTION
  //
  /////////////////////////////
  private void showDetails(String name, String address, String description) {
    // Rebuilds the helper objects and user details that init also creates before showing the
    // dialog.
    alertManager = new AlertManager(getActivity());
    internet = new InternetReachability(getActivity());
    session = new SessionManager(getActivity());
    userInfo = session.getUserDetails();

    // A slide-animated dialog with no title and a transparent window background, so only the
    // dialog_description layout is drawn.
    mDialog = new Dialog(getActivity(), R.style.DialogSlideAnim);
    mDialog.setCancelable(true);
    mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    mDialog.setContentView(R.layout.dialog_description);

    ImageView cross = (ImageView) mDialog.findViewById(R.id.close);
    TextView storeName = (TextView) mDialog.findViewById(R.id.name);
    TextView storeAddress = (TextView) mDialog.findViewById(R.id.address);
    TextView desc = (TextView) mDialog.findViewById(R.id.desc);
    TextView find = (TextView) mDialog.findViewById(R.id.find);
    TextView cancel = (TextView) mDialog.findViewById(R.id.cancel);

    storeName.setText(name);
    storeAddress.setText(address);
    desc.setText(description);

    find.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The dialog is dismissed before navigating, then the same locator screen opens as from
        // the main store locator button.
        mDialog.dismiss();
        showStoreLocator(new StoreLocatorList());
      }
    });

    cross.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        mDialog.dismiss();
      }
    });

    cancel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        mDialog.dismiss();
      }
    });

    mDialog.show();
  }

}
