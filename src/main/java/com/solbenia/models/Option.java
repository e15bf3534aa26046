/*
 * Plain holder for one product option, filled through setters. Prices stay Strings as given, while
 * qty is an int, unlike Product, which keeps its quantity as a String. Both booleans start false
 * until set.
 */
package com.solbenia.models;

/**
 * One option of a product: firstChar 'A' marks an included option, 'B' an extra one.
 */
public class Option {

    char firstChar;
    String id;
    String product_id;
    String title;
    /**
     * The price is kept as text; this class never parses or checks it.
     */
    String price;
    /**
     * affectedPrice has only a setter here, so only code in this package can read it back, through
     * the field.
     */
    String affectedPrice;
    int qty;
    /**
     * isDefault starts false; it is read through isDefault() and written through setDefault().
     */
    boolean isDefault;
    boolean isAdded;

    public char getFirstChar() {
        return firstChar;
    }

    public void setFirstChar(char firstChar) {
        this.firstChar = firstChar;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getProduct_id() {
        return product_id;
    }

    public void setProduct_id(String product_id) {
        this.product_id = product_id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setAffectedPrice(String affectedPrice) {
        this.affectedPrice = affectedPrice;
    }

    public int getQty() {
        return qty;
    }

    public void setQty(int qty) {
        this.qty = qty;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public boolean isAdded() {
        return isAdded;
    }

    /**
     * This setter is named setIsAdded, while the matching one for isDefault is setDefault; callers
     * must use these exact names.
     */
    public void setIsAdded(boolean isAdded) {
        this.isAdded = isAdded;
    }
}
