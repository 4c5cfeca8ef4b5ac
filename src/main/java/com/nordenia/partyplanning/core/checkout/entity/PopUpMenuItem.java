/*
 * Holds an id and title pair for a pop-up menu entry; subclasses can override the getters to read
 * other fields.
 */
package com.nordenia.partyplanning.core.checkout.entity;

public class PopUpMenuItem {
    String idObject;
    String titleObject;

    public String getId() {
        return idObject;
    }

    public void setId(String id) {
        idObject = id;
    }

    public String getTitle() {
        return titleObject;
    }

    public void setTitle(String title) {
        titleObject = title;
    }
}
