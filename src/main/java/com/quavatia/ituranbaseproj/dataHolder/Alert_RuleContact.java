/*
 * Mutable holder for one contact of an alert rule: ID, name, email and phone as strings, plus four
 * flags named IsActive, IsEmail, IsSms and IsPush. Getters return what the setters stored. Nothing
 * is checked, so strings start null and flags false.
 */
package com.quavatia.ituranbaseproj.dataHolder;

public class Alert_RuleContact {
    private String ContactID;
    private String Contactname;
    private String Contactemail;
    private  String Contactphone;
    private boolean IsActive;
    private boolean IsEmail;
    private boolean IsSms;
    private boolean IsPush;

    /**
     * The push flag uses isPush and setPush, while the other three flags use the isIsX and setIsX
     * pattern. Code that finds accessors by name must handle both forms.
     */
    public boolean isPush() {
        return IsPush;
    }

    public void setPush(boolean push) {
        IsPush = push;
    }

    public boolean isIsSms() {
        return IsSms;
    }

    public void setIsSms(boolean isSms) {
        IsSms = isSms;
    }

    public boolean isIsEmail() {
        return IsEmail;
    }

    public void setIsEmail(boolean isEmail) {
        IsEmail = isEmail;
    }

    public boolean isIsActive() {
        return IsActive;
    }

    public void setIsActive(boolean isActive) {
        IsActive = isActive;
    }

    public String getContactID() {
        return ContactID;
    }

    public void setContactID(String contactID) {
        ContactID = contactID;
    }

    public String getContactname() {
        return Contactname;
    }

    public void setContactname(String contactname) {
        Contactname = contactname;
    }

    public String getContactemail() {
        return Contactemail;
    }

    public void setContactemail(String contactemail) {
        Contactemail = contactemail;
    }

    public String getContactphone() {
        return Contactphone;
    }

    public void setContactphone(String contactphone) {
        Contactphone = contactphone;
    }
}
