/*
 * Holds one deal record as plain strings, with a getter and a setter for each field and no other
 * logic. Nothing is checked or converted: each field starts as null and each setter stores
 * whatever it is given. Values such as is_bookmark, browsercheck and size therefore keep their
 * text form, and callers must compare them as strings.
 */
package com.solbenia.models;

/**
 * The fields are package-private, so classes in com.solbenia.models can read and write them
 * directly without the accessors.
 */
public class Deals {

    String id;
    String offerwas, advertiserName, storeIDs, workorder_id;
    String photo, videokey, videoThumb;
    String browsercheck, logo, offernow;
    String mainPhotoUpload, additionalPhotoUpload, colorOptions, size;

    /**
     * This getter comes before readTerms is declared; Java lets a method use a field declared
     * later in the class body.
     */
    public String getReadTerms() {
        return readTerms;
    }

    public void setReadTerms(String readTerms) {
        this.readTerms = readTerms;
    }

    String type, offerTitle, offerText, logoUpload;
    String dealTitle, text, bulletPoints, is_bookmark, readTerms, buynow;
    String passUrl;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getOfferwas() {
        return offerwas;
    }

    public void setOfferwas(String offerwas) {
        this.offerwas = offerwas;
    }

    public String getAdvertiserName() {
        return advertiserName;
    }

    public void setAdvertiserName(String advertiserName) {
        this.advertiserName = advertiserName;
    }

    /**
     * Accessors keep the field's underscore, as in getWorkorder_id and getIs_bookmark, so callers
     * must use these exact names rather than camel case.
     */
    public String getWorkorder_id() {
        return workorder_id;
    }

    public void setWorkorder_id(String workorder_id) {
        this.workorder_id = workorder_id;
    }

    /**
     * storeIDs is a single String, so any list of stores stays in whatever joined form the setter
     * received.
     */
    public String getStoreIDs() {
        return storeIDs;
    }

    public void setStoreIDs(String storeIDs) {
        this.storeIDs = storeIDs;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getVideokey() {
        return videokey;
    }

    public void setVideokey(String videokey) {
        this.videokey = videokey;
    }

    public String getVideoThumb() {
        return videoThumb;
    }

    public void setVideoThumb(String videoThumb) {
        this.videoThumb = videoThumb;
    }

    public String getBrowsercheck() {
        return browsercheck;
    }

    public void setBrowsercheck(String browsercheck) {
        this.browsercheck = browsercheck;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getOffernow() {
        return offernow;
    }

    public void setOffernow(String offernow) {
        this.offernow = offernow;
    }

    public String getMainPhotoUpload() {
        return mainPhotoUpload;
    }

    public void setMainPhotoUpload(String mainPhotoUpload) {
        this.mainPhotoUpload = mainPhotoUpload;
    }

    public String getAdditionalPhotoUpload() {
        return additionalPhotoUpload;
    }

    public void setAdditionalPhotoUpload(String additionalPhotoUpload) {
        this.additionalPhotoUpload = additionalPhotoUpload;
    }

    public String getColorOptions() {
        return colorOptions;
    }

    public void setColorOptions(String colorOptions) {
        this.colorOptions = colorOptions;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getBulletPoints() {
        return bulletPoints;
    }

    public void setBulletPoints(String bulletPoints) {
        this.bulletPoints = bulletPoints;
    }

    /**
     * is_bookmark holds text rather than a boolean, so a caller testing it compares against a
     * string value, and a null field must be checked for before any equals call.
     */
    public String getIs_bookmark() {
        return is_bookmark;
    }

    public void setIs_bookmark(String is_bookmark) {
        this.is_bookmark = is_bookmark;
    }

    public String getPassUrl() {
        return passUrl;
    }

    public void setPassUrl(String passUrl) {
        this.passUrl = passUrl;
    }


    public String getOfferTitle() {
        return offerTitle;
    }

    public void setOfferTitle(String offerTitle) {
        this.offerTitle = offerTitle;
    }

    public String getOfferText() {
        return offerText;
    }

    public void setOfferText(String offerText) {
        this.offerText = offerText;
    }

    public String getLogoUpload() {
        return logoUpload;
    }

    public void setLogoUpload(String logoUpload) {
        this.logoUpload = logoUpload;
    }

    public String getDealTitle() {
        return dealTitle;
    }

    public void setDealTitle(String dealTitle) {
        this.dealTitle = dealTitle;
    }

    public String getBuynow() {
        return buynow;
    }

    public void setBuynow(String buynow) {
        this.buynow = buynow;
    }
}
