/*
 * Mutable holder for one alert rule: its name, ID, description, an active flag, three int codes, a
 * list of contacts and a list of rule status entries. Each getter returns what its setter last
 * stored. Nothing is checked, defaulted or copied, so the ints start at 0, the flag at false and
 * the rest at null until set.
 */
package com.quavatia.ituranbaseproj.dataHolder;

import java.util.ArrayList;

public class AlertData {
    private String Description;
    private String Rulename;
    private String RuleID;
    private boolean isActive;
    private int RuleType;
    private int ImageId;
    private int MapAction;
    /**
     * Contacts of this rule. setContactData keeps the caller's list object itself, so later
     * changes to that list show through getContactData.
     */
    private ArrayList<Alert_RuleContact> contactData;
    /**
     * Status entries, each an AlgoritemId and Ecmcode pair. Stored and returned as the same list
     * reference, and null until set.
     */
    private ArrayList<Alert_Rulesecm> rulesstatuses;


    public ArrayList<Alert_RuleContact> getContactData() {
        return contactData;
    }

    public void setContactData(ArrayList<Alert_RuleContact> contactData) {
        this.contactData = contactData;
    }

    public String getDescription() {
        return Description;
    }

    public void setDescription(String description) {
        Description = description;
    }

    public String getRulename() {
        return Rulename;
    }

    public void setRulename(String rulename) {
        Rulename = rulename;
    }

    public String getRuleID() {
        return RuleID;
    }

    public void setRuleID(String ruleID) {
        RuleID = ruleID;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean active) {
        isActive = active;
    }

    public int getRuleType() {
        return RuleType;
    }

    public void setRuleType(int ruleType) {
        RuleType = ruleType;
    }

    public int getImageId() {
        return ImageId;
    }

    public void setImageId(int imageId) {
        ImageId = imageId;
    }

    public int getMapAction() {
        return MapAction;
    }

    public void setMapAction(int mapAction) {
        MapAction = mapAction;
    }

    public ArrayList<Alert_Rulesecm> getRulesstatuses() {
        return rulesstatuses;
    }

    public void setRulesstatuses(ArrayList<Alert_Rulesecm> rulesstatuses) {
        this.rulesstatuses = rulesstatuses;
    }
}
