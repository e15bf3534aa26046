/*
 * Holds an integer id read from the part of a format string before its first slash; equality and
 * hashing use only that id.
 */
package com.solbenia.video;

public class Format {
    protected int mId;

    public Format(String pFormatString) {
        // For "5/abc", formatElements[0] is "5", so mId becomes 5; a non-numeric first part makes
        // parseInt throw NumberFormatException.
        String[] formatElements = pFormatString.split("/");
        mId = Integer.parseInt(formatElements[0]);
    }

    public Format(int id) {
        mId = id;
    }

    public int getId(){
        return mId;
    }

    @Override
    public boolean equals(Object pObject) {
        if(pObject instanceof Format) {
            Format format = (Format)pObject;
            return format.mId == mId;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return mId;
    }
}
