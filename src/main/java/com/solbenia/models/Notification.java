/*
 * Plain holder for one notification, filled through setters and read through getters; the fields
 * are package-private, so code in the same package can also reach them directly.
 */
package com.solbenia.models;

/**
 * One message of the notification list; isRead is 1 once read, 0 before.
 */
public class Notification {

    int id;
    int userId;
    String message;
    int isRead;
    /**
     * isDelete is an int flag like isRead; this class gives its values no meaning of its own and
     * starts it at 0.
     */
    int isDelete;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getIsRead() {
        return isRead;
    }

    public void setIsRead(int isRead) {
        this.isRead = isRead;
    }

    public void setIsDelete(int isDelete) {
        this.isDelete = isDelete;
    }
}
