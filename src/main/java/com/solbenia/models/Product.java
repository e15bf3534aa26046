/*
 * Holds one product as plain fields set one by one. Ids, price, quantity and totals stay Strings
 * as given, and the class does no arithmetic on them. The options live in childs, which starts as
 * an empty list so getChilds returns a list even if setChilds was never called.
 */
package com.solbenia.models;

import java.util.ArrayList;

/**
 * One product of a menu or an order. Quantities and prices are Strings that callers parse;
 * childs holds the product's options and is empty until set.
 */
public class Product {

    String product_id;
    String cat_id;
    String name;
    String description;
    String price;
    String p_type;
    String image;
    String thumb;
    String sku;
    /**
     * qty is a String like the prices, so a quantity of 2 is stored as "2" and must be parsed
     * before counting.
     */
    String qty;
    String affectedPrice;
    String grandTotal;
    String extItemPrice;
    /**
     * item_total_price, sub_item_total_price, cat_id and checked have setters only, so they are
     * read back only through the fields within this package.
     */
    String item_total_price;
    String sub_item_total_price;
    /**
     * checked starts false.
     */
    boolean checked;
    /**
     * Each Product gets its own empty list, so products never share options unless setChilds hands
     * them the same list.
     */
    ArrayList<Option> childs = new ArrayList<Option>();

    public String getProduct_id() {
        return product_id;
    }

    public void setProduct_id(String product_id) {
        this.product_id = product_id;
    }

    public void setCat_id(String cat_id) {
        this.cat_id = cat_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getP_type() {
        return p_type;
    }

    public void setP_type(String p_type) {
        this.p_type = p_type;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public String getQty() {
        return qty;
    }

    public void setQty(String qty) {
        this.qty = qty;
    }

    public String getAffectedPrice() {
        return affectedPrice;
    }

    public void setAffectedPrice(String affectedPrice) {
        this.affectedPrice = affectedPrice;
    }

    public String getGrandTotal() {
        return grandTotal;
    }

    public void setGrandTotal(String grandTotal) {
        this.grandTotal = grandTotal;
    }

    public String getExtItemPrice() {
        return extItemPrice;
    }

    public void setExtItemPrice(String extItemPrice) {
        this.extItemPrice = extItemPrice;
    }

    public void setItem_total_price(String item_total_price) {
        this.item_total_price = item_total_price;
    }

    public void setSub_item_total_price(String sub_item_total_price) {
        this.sub_item_total_price = sub_item_total_price;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    /**
     * Returns the list itself rather than a copy, so adding or removing options through it changes
     * this product.
     */
    public ArrayList<Option> getChilds() {
        return childs;
    }

    /**
     * Replaces the whole list with the one passed in; passing null makes later getChilds calls
     * return null.
     */
    public void setChilds(ArrayList<Option> childs) {
        this.childs = childs;
    }
}
