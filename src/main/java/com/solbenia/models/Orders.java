/*
 * Holds one order row as plain fields set one by one, with no checks or parsing. Amounts, ids and
 * dates stay Strings exactly as given, and only qty is numeric. The same class serves server
 * orders and local cart rows, so a field that does not apply to a row simply stays null. The
 * fields are package-private, so code in the same package can read them without the getters.
 */
package com.solbenia.models;

/**
 * Data holder for one order row of the order lists, the food order popup and the menu: a food
 * order from the server, another order, or a row of the local cart (order type "2").
 */
public class Orders {

    char firstChar;
    String foodOrderID;
    String orderId;
    String storeID;
    String img;
    String name;
    /**
     * qty is an int that starts at 0; the money fields around it are Strings that callers must
     * parse before doing any arithmetic.
     */
    int qty;
    String taxAmount;
    String grandTotal;
    String discount;
    String menuitem;
    String createdAt;
    String status;
    /**
     * orderType is compared as text, so the cart type is the String "2", not the number 2.
     */
    String orderType;
    /**
     * qr holds whatever text it is given; this class does not create or check it.
     */
    String qr;
    String produceID;
    /**
     * produceID, logo, brand, extraItemTotalPrice and productTotalPrice have setters only, so
     * outside this package they can be written but not read back.
     */
    String logo;
    String brand;
    String description;
    String extraItemTotalPrice;
    String productTotalPrice;
    /**
     * json keeps a raw text copy of the row as given; nothing in this class reads or parses it.
     */
    String json;

    public char getFirstChar() {
        return firstChar;
    }

    public void setFirstChar(char firstChar) {
        this.firstChar = firstChar;
    }

    public String getFoodOrderID() {
        return foodOrderID;
    }

    public void setFoodOrderID(String foodOrderID) {
        this.foodOrderID = foodOrderID;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getStoreID() {
        return storeID;
    }

    public void setStoreID(String storeID) {
        this.storeID = storeID;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getQty() {
        return qty;
    }

    public void setQty(int qty) {
        this.qty = qty;
    }

    public String getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(String taxAmount) {
        this.taxAmount = taxAmount;
    }

    public String getGrandTotal() {
        return grandTotal;
    }

    public void setGrandTotal(String grandTotal) {
        this.grandTotal = grandTotal;
    }

    public String getDiscount() {
        return discount;
    }

    public void setDiscount(String discount) {
        this.discount = discount;
    }

    public String getMenuitem() {
        return menuitem;
    }

    public void setMenuitem(String menuitem) {
        this.menuitem = menuitem;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getOrderType() {
        return orderType;
    }

    public void setOrderType(String orderType) {
        this.orderType = orderType;
    }

    public String getQr() {
        return qr;
    }

    public void setQr(String qr) {
        this.qr = qr;
    }

    public void setProduceID(String produceID) {
        this.produceID = produceID;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setExtraItemTotalPrice(String extraItemTotalPrice) {
        this.extraItemTotalPrice = extraItemTotalPrice;
    }

    public void setProductTotalPrice(String productTotalPrice) {
        this.productTotalPrice = productTotalPrice;
    }

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }
}
