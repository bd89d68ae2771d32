/*
 * Holds one contact's name and mobile number plus a selected flag, as a plain bean whose fields
 * stay null and false until the setters fill them.
 */
package com.ll.model;

public class Contact {
    private String name;
    private String mobile;
    /**
     * Starts false, so a new contact is unselected until setSelected(true) is called.
     */
    private boolean selected;

    public Contact() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public boolean getSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
