/*
 * Holds only string constants, each implicitly public, static and final because they sit in an
 * interface, so a class can read them by name or by implementing the interface. Code reuses these
 * exact, case-sensitive identifiers instead of repeating literals. Several constants share a
 * value, or differ from another only in letter case or separator, so picking the right one
 * matters. They are compile-time constants, so each value is copied into the classes that
 * reference it, and a changed value reaches them only after they are recompiled.
 */
package com.solbenia.apis;

/**
 * Interface for keys.
 *
 */
public interface Keys {
	
	String POSITION = "position";
	String KEY_NAM = "nam";
	/**
	 * Capital C here, while KEY_CITY_V1 holds "city", so a case-sensitive lookup with one never
	 * finds the other.
	 */
	String KEY_CITY = "City";
	String KEY_IMAGE = "image";
	String KEY_ICON = "icon";

	/**
	 * The value "workorderpopup" does not follow the constant name, so search by value when
	 * tracing where it is used.
	 */
	String KEY_POPUP = "workorderpopup";
	String KEY_HEADER = "header";
	String KEY_TEXT= "text";

	String KEY_IMG= "img";

	/**
	 * Capital P on "Path", unlike the camel-case "pathText" beside it.
	 */
	String KEY_PATH = "Path";
	String KEY_PATH_TEXT = "pathText";
	String KEY_TOTAL = "total";
	String KEY_CARD_NUMBER = "cardNumber";
	String KEY_EXPIRY= "expiry";
	String KEY_CAT_ID = "catID";
	String KEY_CAT_NAME = "catName";
	String KEY_CAT_IMAGE = "catImage";
	String KEY_CAT_ICON = "catIconImage";
	String KEY_CAT_PARENT = "catParent";

	/**
	 * Same value as STATUS further down, so either constant yields the identical string.
	 */
	String KEY_STATUS = "status";
	String KEY_DATA = "data";
	String KEY_SORT_ORDER = "sortOrder";
	String KEY_ID = "id";
	String KEY_NAME = "name";
	String KEY_ORDER = "order";

	String KEY_SSPMORE_INFO = "sspMoreinfo";
	String KEY_BEACON_LIMIT = "beacon_limit";

	String KEY_BRAND_ADDRESS = "brandAddress";
	String KEY_BRANDLOGO = "brandlogo";


	String KEY_STORE_NAME = "storeName";
	String KEY_INSTAGRAM = "socialmediaInstagram";
	String KEY_FACEBOOK = "socialmediaFacebook";
	String KEY_TWITTER = "socialmediaTwitter";
	String KEY_GOOGLE = "socialmediaGoogle";
	String KEY_PINTEREST = "socialmediaPinterest";
	String KEY_DEAL_VIDEO_KEY = "dealvideokey";

	String KEY_USER_ID = "user_id";
	String KEY_FOOD_EST = "foodEstablishment";
	String PRODUCT = "product";

	String KEY_DEAL_NAME = "dealName";
	String KEY_DEAL_MAIN_IMAGE = "deal_mainimage";

	String KEY_VIDEO_THUMB = "videoThumb";
	String KEY_DEAL_POINTS = "dealpoints";

	String KEY_USER_CHOICE = "userChoice";
	/**
	 * KEY_SUB_PREFERENCES holds "subCategory", not a word taken from its name.
	 */
	String KEY_SUB_PREFERENCES = "subCategory";

	String KEY_COUNT_PASSES = "count_passes";
	String KEY_QTY_PER_PASS = "qtyPerPass";

	String KEY_PASSURL = "passUrl";

	String KEY_SIZE = "size";

	String KEY_COLOR_OPT = "colorOptions";
	String KEY_EXPNT_PHOTO = "expntPhoto";
	String KEY_LOGO = "logo";
	String KEY_TYPE = "type";

	String KEY_PHONE = "phone";
	String KEY_IP = "ip";

	String KEY_FOREGROUND_COLOR = "foregroundHexColour";
	String KEY_BACKGROUND_COLOR = "backgroundHexColour";
	String KEY_IPHONE_NOTIFICATION_TEXT = "iphoneNotificationText";

	String KEY_CAMPAIGN_ID = "campaignID";

	String KEY_STORE_IMAGE = "storeImage";
	String KEY_DEAL_ID = "dealID";

	String KEY_OLD_CAT_ID = "oldcatID";

	String KEY_PREF_ID = "prefID";

	String KEY_VIDEO= "videokey";

	String VIDEO_IMAGE = "videoImage";
	String GCM_KEY = "gcm_key";

	String KEY_BROWSE_CHECK = "browsercheck";

	String KEY_DEAL_TITLE = "dealTitle";
	String DESC = "description";
	String KEY_DEAL_VIDEO_IMAGE = "dealvideoImage";
	String KEY_DEAL_PRICE = "dealPrice";
	String KEY_DEAL_BROWSER_CHECK = "dealbrowsercheck";
	String KEY_OFFER_WAS = "offerwas";
	String KEY_OFFER_NOW = "offernow";
	String KEY_ACTUAL_PRICE = "actualPrice";
	String DISCOUNT = "discount";
	String KEY_BUY_NOW = "buynow";

	String KEY_OFFER_TITLE = "offerTitle";
	String KEY_OFFER_TEXT = "offerText";

	/**
	 * KEY_FRONT is "frontPhotoUpload" while KEY_FRONT_V1 is plain "front"; KEY_BACK "back" and
	 * KEY_BACK_PHOTO "backPhoto" are likewise distinct strings.
	 */
	String KEY_MAIN = "mainPhotoUpload";
	String KEY_FRONT = "frontPhotoUpload";
	String KEY_BACK = "back";
	String KEY_BACK_PHOTO = "backPhoto";
	String KEY_ADDITIONAL = "additionalPhotoUpload";


	String KEY_WALLET_CARD_ID = "walletCardID";
	String KEY_CARD_TYPE="cardType";
	String EXPIRY_DATE="expirationDate";
	String KEY_CVVD_TYPE_ID="cvvdTypeID";
	String KEY_STORE_LOGO="storeLogo";

	String KEY_JSONOBJECT_OTHER_CARDS="otherCards";
	String KEY_CARD_TYPE_NAME="cardTypeName";
	String KEY_CARD_ADDED="cardAdded";

	String KEY_ORG_NAME="orgName";
	/**
	 * The _V1 constants hold strings that differ from their unsuffixed counterparts, for example
	 * KEY_STATE_V1 "state" versus KEY_STATE "State".
	 */
	String KEY_STATE_V1 = "state";
	String KEY_CITY_V1= "city";

	String KEY_COUNTRY_ID= "id_countries";
	String KEY_HOUSE_NUMBER= "houseNumber";
	/**
	 * KEY_NAME_V1 holds "street", unrelated to KEY_NAME's "name".
	 */
	String KEY_NAME_V1= "street";
	String KEY_POST_CODE= "postcode";

	String KEY_ADDRESS1="Address1";
	String KEY_ADDRESS2="Address2";

	String KEY_AGE="Age";

	String KEY_BIRTHDAY="birth_day";
	String KEY_BRAND="brand";
	String KEY_BRAND_DESCRIPTION="brandDescription";

	/**
	 * KEY_BRAND_LOGO "brandLogo" differs only in case from KEY_BRANDLOGO "brandlogo".
	 */
	String KEY_BRAND_LOGO="brandLogo";
	String KEY_BRAND_NAME="brandName";
	String KEY_BULLET="bulletPoints";

	String KEY_CARE_ON_CARD="careOnCard";
	String KEY_COUNTRY="Country";


	String LANDMARK ="landmark";
	String KEY_CONS_DATE="consDate";
	String KEY_CONSUMER_ID="consumerID";

	String KEY_COUNT="count";
	/**
	 * Equal to COUNTRY_ID later in the file, since both hold "country_id".
	 */
	String KEY_COUNTRYID="country_id";
	String KEY_QUESTION="question";
	String KEY_ANSWER="answer";
	String KEY_CVV="cvv";

	String KEY_DEAL_IMAGE="dealImage";
	String KEY_DOB="dob";
	String KEY_EMAIL="email";

	/**
	 * This value contains a space, unlike the other constants here.
	 */
	String KEY_EXPIRY_DATE="expire date";
	/**
	 * Capitalised forms, whereas KEY_FIRST_NAME_V1 and KEY_LAST_NAME_V1 hold "firstName" and
	 * "lastName".
	 */
	String KEY_FIRST_NAME="FirstName";
	String KEY_LAST_NAME="LastName";
	String KEY_SEX="Sex";
	String KEY_FRONT_V1="front";
	String KEY_FROUMER_ID="froumerID";

	/**
	 * KEY_USED_COUNT maps to "Stampcardused", with a leading capital.
	 */
	String KEY_USED_COUNT="Stampcardused";
	String KEY_IS_USED="isUsed";

	/**
	 * All lower case, whereas KEY_FULL_NAME_V1 holds "fullName".
	 */
	String FULL_NAME="fullname";


	String KEY_LATITUDDE="latitude";
	String KEY_LOYALTY_CARD_BRAND="loyaltycardbrand";

	/**
	 * KEY_STORENAME is "storename", whereas KEY_STORE_NAME near the top is "storeName".
	 */
	String KEY_STORENAME="storename";
	String KEY_LOGO_UPLOAD="logoUpload";
	String KEY_LOYALTY="addLoyalty";

	/**
	 * Snake case "store_id"; KEY_STORE_ID is "storeID" and KEY_STORE_IDS is "storeIDs", so there
	 * are three distinct spellings.
	 */
	String KEY_STOREID="store_id";
	String KEY_LONGITUDE="longitude";
	String KEY_LOYALTY_POINTS="loyaltypoints";
	String KEY_STATE="State";
	String KEY_LOYALTY_STATUS="loyaltystatus";
	String KEY_SUB_PREF_ID="sub_prefID";

	String KEY_TOTAL_POINTS="totalpoints";
	String KEY_EMAIL_ID="emailID";

	String KEY_FAV_ID="favID";

	String KEY_DISTANCE="distance";

	String KEY_STORE_IDS="storeIDs";

	String KEY_LEVEL="level";

	String KEY_FULL_NAME_V1="fullName";
	String KEY_STORE_ID="storeID";

	String KEY_COUNTRY_V1="country";
	String KEY_NAME_ON_CARD="nameOnCard";

	String KEY_LAST_NAME_V1="lastName";
	/**
	 * "ConsumerId" differs in case from KEY_CONSUMER_ID's "consumerID".
	 */
	String KEY_CONSUMERID="ConsumerId";

	String KEY_FIRST_NAME_V1="firstName";
	String KEY_PAYABLE="payable";
	String KEY_PAYMENT="payment";

	String KEY_WORKORDER_ID = "workorder_id";

	String KEY_WORKORDER_NAME = "workordername";

	String QR_URL = "qrurl";
	String BARCODE = "barcode";
	String KEY_WORKORDER_TYPE = "workorderType";
	String KEY_TICKET_INFO = "ticketinfo";
	String KEY_IS_TICKET = "isTicket";

	String KEY_EVENT_VENUE = "eventVenue";
	String KEY_EVENT_DATE = "eventDate";


	/**
	 * KEY_PHONE "phone", KEY_PHONE_NO "phone_no", KEY_PHONE_NUMBER "phoneNumber" and MOBILE
	 * "mobile" are four distinct strings.
	 */
	String KEY_PHONE_NO= "phone_no";
	String KEY_PLACED_ON="placedOn";

	String IS_DELETE = "is_delete";
	String BILLING_ADDRESS = "billing";
	String PUSH_TOGGLE = "push_toggle";
	String BEACON_TOGGLE = "beacon_toggle";

	String KEY_FREE_COUNT = "freecount";

	String QTY = "qty";
	String ITEM_TOTAL_PRICE = "item_total_price";
	String MENU_ITEM = "menuitem";
	
	String PRODUCT_TOTAL_PRICE = "product_totalPrice";


	/**
	 * Camel and snake forms of the same words, so the two constants are not interchangeable.
	 */
	String SHORT_DESC = "shortDescription";
	String SHORT_DESCR = "short_description";
	String KEY_ORDER_ID = "order_id";
	String P_TYPE = "p_type";

	String PRICE = "price";
	String SKU = "sku";
	String SUBITEM_TOTAL_PRIICE = "sub_item_total_price";

	String IS_ADDED = "is_added";
	String GRAND_TOTAL = "grand_total";
	String TAX_AMOUNT = "tax_amount";

	String SYSTEM_TOKEN = "systemToken";
	String SESSION_KEY = "session_key";
	/**
	 * Same string as KEY_STATUS.
	 */
	String STATUS = "status";
	String PINCODE = "pincode";
	String EXT_TOTAL_PRICE = "extraItem_totalPrice";

	String IS_ONLINE = "is_online";
	String STORE_BDAY = "storebdayOffer";
	String USER_BDAY = "userbdayOffer";
	String URL_KEY = "urlkey";

	String IS_READ = "is_read";
	String THUMB = "thumb";
	String MOBILE = "mobile";

	String CREATED_AT = "created_at";
	String ORDER_COLLECTED = "OrderTobeCollected";
    String COUNTRY_NAME = "countryname";

	String FOOD_ORDER = "foodorder";
	String PRODUCT_ID = "product_id";
	String MASKED_NUMBER = "maskedNumber";
	String NONCE = "nonce";
	String CLIENT_TOKEN = "clientToken";
	String KEY_TRANSATION_ID = "transactionID";
	String FOOD_ORDER_ID = "food_order_id";
	String COMPLETED = "completed";
	String ORDER_TYPE = "order_type";
	String TOTAL_PRICE = "totalPrice";
	String KEY_PHOTO = "photo";
	String KEY_PHONE_NUMBER = "phoneNumber";
	String KEY_ADVERTISER_ADDRESS = "advertiserAddress";
	String KEY_IS_BOOKMARKED = "is_bookmark";
	String FOOD_ORDER_COMPLETED = "foodorderCompleted";
	String PENDING_FOOD_ORDER = "pendingFoodOrder";
	String COMPLETED_ORDER = "completedOrder";

	String KEY_READ_TERMS = "readTerms";

	String TUNE_TOGGLE = "tune_toggle";
	/**
	 * Three distinct category id strings exist: CAT_ID "cat_id", CATEGORY_ID "category_id" and
	 * KEY_CAT_ID "catID".
	 */
	String CAT_ID = "cat_id";
	String CATEGORY_ID = "category_id";
	String KEY_SHOP_NOW = "shopNow";
	String POINTS_OBTAIN = "points_obtain";
	String POINTS_AVAILABLE = "points_available";
	String SHIPPING_ADDRESS = "shipping";
	String KEY_PROFILE_PICTURE_NAME = "profilePictureName";
	String KEY_PROFILE_URL = "profilePictureUrl";
	String KEY_ADVERTISER_NAME = "advertiserName";
	String POINTS_USED = "points_used";
	String KEY_POPUP_ID = "popupID";


    String KEY_CARD_ID = "cardID";

	String COUNTRY_ID = "country_id";
	/**
	 * IS_DEFAULT holds "is_included", so match on the value rather than the name.
	 */
	String IS_DEFAULT = "is_included";
	String ADDRESS_TYPE = "address_type";
	String ADDRESS_TYPE_NAME = "address_typename";
	String KEY_ADDRESS = "address";
	String ADDRESS_1 = "addressLine1";
	String IS_SHIPPING = "is_shipping";
	String IS_BILLING = "is_billing";
	String CARD_HOLDER_NAME = "cardholderName";
	String EXPIRY_MONTH = "expirationMonth";
	String EXPIRY_YEAR = "expirationYear";
	
	String ADDRESS_2 = "addressLine2";

	/**
	 * Camel case with an "is" prefix, while IS_ONLINE, IS_READ and similar constants use snake
	 * case such as "is_online".
	 */
	String KEY_IS_FAVOURITE = "isFavourite";


	String KEY_IS_SELECTED = "isSelected";
}
