package com.solbenia.models;

/**
 * One menu category; its name is the key of the category's product list.
 */
public class Category {

    String catID;
    String name;

    public void setCatID(String catID) {
        this.catID = catID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
