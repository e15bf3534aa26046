/*
 * Models a three-level tree. Items nodes hold SubCategory lists, and each SubCategory holds
 * ItemList leaves. Every node carries an id, a display name and a checked flag. Every field is set
 * in a constructor and only read afterwards through getters; no setters exist at any level.
 */
package com.solbenia.models;

import java.util.ArrayList;

/**
 * One category of the preference tree: a category holds subcategories, a subcategory holds items.
 * Each node keeps the list it is given, not a copy, so writes through a getter change the node.
 * The tree is changed by building new nodes; visible tells whether a node is expanded and is
 * false unless given.
 */
public class Items {

    String id;
    String pName;
    ArrayList<SubCategory> mSubCategoryList;
    /**
     * Whether the category is ticked; it is fixed at construction.
     */
    boolean checked;
    boolean visible;

    /**
     * Delegates to the five-argument constructor with visible set to false.
     */
    public Items(String id, String pName, ArrayList<SubCategory> mSubCategoryList, boolean checked) {
        this(id, pName, mSubCategoryList, checked, false);
    }

    public Items(String id, String pName, ArrayList<SubCategory> mSubCategoryList, boolean checked, boolean visible) {
        this.id = id;
        this.pName = pName;
        this.mSubCategoryList = mSubCategoryList;
        this.checked = checked;
        this.visible = visible;
    }

    public String getId() {
        return id;
    }

    public String getpName() {
        return pName;
    }

    public ArrayList<SubCategory> getmSubCategoryList() {
        return mSubCategoryList;
    }

    public boolean isChecked() {
        return checked;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * Middle level of the tree. It is built and read the same way as Items, one level down.
     */
    public static class SubCategory {

        String id;
        String pSubCatName;
        ArrayList<ItemList> mItemListArray;
        boolean checked;
        boolean visible;

        /**
         * Delegates to the five-argument constructor with visible set to false, so a subcategory
         * built this way starts collapsed.
         */
        public SubCategory(String id, String pSubCatName, ArrayList<ItemList> mItemListArray, boolean checked) {
            this(id, pSubCatName, mItemListArray, checked, false);
        }

        public SubCategory(String id, String pSubCatName, ArrayList<ItemList> mItemListArray, boolean checked, boolean visible) {
            this.id = id;
            this.pSubCatName = pSubCatName;
            this.mItemListArray = mItemListArray;
            this.checked = checked;
            this.visible = visible;
        }

        public String getId() {
            return id;
        }

        public String getpSubCatName() {
            return pSubCatName;
        }

        /**
         * Like the category's getter, this hands out the stored list rather than a copy.
         */
        public ArrayList<ItemList> getmItemListArray() {
            return mItemListArray;
        }

        public boolean isChecked() {
            return checked;
        }

        public boolean isVisible() {
            return visible;
        }

        /**
         * Leaf of the tree. It has no children and no visible flag, since there is nothing below
         * it to expand.
         */
        public static class ItemList {

            String id;
            String itemName;
            boolean checked;

            public ItemList(String id, String itemName, boolean checked) {
                this.id = id;
                this.itemName = itemName;
                this.checked = checked;
            }

            public String getId() {
                return id;
            }

            public String getItemName() {
                return itemName;
            }

            public boolean isChecked() {
                return checked;
            }
        }
    }
}
