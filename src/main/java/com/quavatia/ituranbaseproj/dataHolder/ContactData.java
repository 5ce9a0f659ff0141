/*
 * Holds one contact as unchangeable strings; Gson maps the fields to the JSON names in the
 * annotations, so id travels as "contactId" and push as "pushId".
 */
package com.quavatia.ituranbaseproj.dataHolder;

import com.google.gson.annotations.SerializedName;
import com.quavatia.ituranbaseproj.utils.Utils;

/**
 * One push contact of an account, as sent to and read from the AppContacts service.
 */
public class ContactData {

    @SerializedName("contactId")
    private String id;
    @SerializedName("firstName")
    private String firstName;
    @SerializedName("lastName")
    private String lastName;
    @SerializedName("phone")
    private String phone;
    @SerializedName("email")
    private String email;
    @SerializedName("pushId")
    private String push;

    /**
     * Arguments go in the order id, first name, last name, phone, email, push, and each is stored
     * as given.
     */
    public ContactData(String id, String firstName, String lastName, String phone, String email, String push) {
        this.id = id;
        this.firstName = firstName;
        this.lastName = lastName;
        this.phone = phone;
        this.email = email;
        this.push = push;
    }

    public String getId() {
        return id;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    public String getPush() {
        return push;
    }

    /**
     * Writes all six fields to the log on one line, separated by single spaces; a null field is
     * written as the word null.
     */
    public void print() {
        Utils.writeLog("ContactData", id + " " + firstName + " " + lastName + " " + phone + " " + email + " " + push);
    }
}
