/*
 * Maps a platform-tree JSON response onto nested holder classes through Gson's SerializedName keys
 * and lets callers walk the result. The root ResponsePlatformTree object becomes Data, which
 * carries status fields and an inner holder whose Group is the root of the tree. Each GroupHolder
 * reaches its child groups and its vehicles through the first element of a wrapper list, so the
 * tree alternates between holder levels and list levels. Selection flags and the vehicle's speed,
 * address and other live fields have setters so callers can fill them after parsing.
 */
package com.quavatia.ituranbaseproj.dataHolder;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class UserGroupData {
    /**
     * Status fields of the response plus the payload; each stays null when its key is missing from
     * the JSON.
     */
    public class Data {
        @SerializedName("ReturnStatus")
        String returnStatus;
        @SerializedName("ReturnMessage")
        String returnMessage;
        @SerializedName("ReturnErrorCode")
        String returnErrorCode;
        @SerializedName("data")
        InnerDataHolder innerData;

        public InnerDataHolder getInnerData() {
            return innerData;
        }

        /**
         * Shortcut through the inner holder that returns null instead of throwing when the data
         * key was absent.
         */
        public GroupHolder getBaseGroup() {
            if (innerData!=null)
                return innerData.getGroup();
            return null;
        }

        public String getReturnErrorCode() {
            return returnErrorCode;
        }

        public String getReturnMessage() {
            return returnMessage;
        }

        public String getReturnStatus() {
            return returnStatus;
        }
    }
    public class InnerDataHolder{
        @SerializedName("Group")
        GroupHolder group;

        public GroupHolder getGroup() {
            return group;
        }
    }

    /**
     * Wrapper for a JSON object holding the UserPlatform array; GroupHolder reads only the first
     * such wrapper.
     */
    public class PlatformsListHolder{
        @SerializedName("UserPlatform")
        ArrayList<UserPlatformHolder> UserPlatform;

        public ArrayList<UserPlatformHolder> getUserPlatform() {
            return UserPlatform;
        }
    }

    public  class UserPlatformHolder{
        @SerializedName("PlatformId")
        String PlatformId;
        @SerializedName("PlatformName")
        String PlatformName;
        @SerializedName("Plate")
        String Plate;

        /**
         * These fields have no SerializedName, so they are filled through the setters, or by Gson
         * only if the JSON uses these exact field names.
         */
        String speed;
        String address;
        String city;
        String model;
        boolean engineOn;
        int head;
        /**
         * UI selection state, false until setSelected is called.
         */
        boolean selected;

        public void setSelected(boolean is){
            selected = is;
        }

        public boolean isSelected(){
            return selected;
        }

        public String getPlatformId() {
            return PlatformId;
        }

        public String getPlate() {
            return Plate;
        }

        public String getPlatformName() {
            return PlatformName;
        }

        public void setSpeed(String speed){
            this.speed = speed;
        }
        public void setAddress(String address){
            this.address = address;
        }
        public void setCity(String city){
            this.city = city;
        }
        public void setEngineOn(boolean engineOn){
            this.engineOn = engineOn;
        }
        public void setHead(int head){
            this.head = head;
        }
        public void setModel(String model){
            this.model = model;
        }
        public String getAddress() {
            return address;
        }

        public String getCity() {
            return city;
        }

        public int getHead() {
            return head;
        }

        public String getSpeed() {
            return speed;
        }
        public String getModel() {
            // Returns an empty string rather than null so callers can display the model directly.
            return model == null?"":model;
        }
        public boolean isEngineOn() {
            return engineOn;
        }
    }

    public  class GroupListHolder{
        @SerializedName("Group")
        ArrayList<GroupHolder> group;

        public ArrayList<GroupHolder> getGroup() {
            return group == null ? null : group;
        }
    }

    public class GroupHolder {
        @SerializedName("Id")
        String Id;
        @SerializedName("Name")
        String Name;
        @SerializedName("ParentId")
        String ParentId;
        /**
         * Child groups and vehicles each arrive as a list of wrappers, and the getters below use
         * only index 0 of each.
         */
        @SerializedName("Groups")
        ArrayList<GroupListHolder> Groups;
        @SerializedName("lPlatforms")
        ArrayList<PlatformsListHolder> lPlatforms;

        public String getParentId() {
            return ParentId;
        }

        boolean selected;
        public void setSelected(boolean is){
          selected = is;
        }

        public boolean isSelected(){
            return selected;
        }

        /**
         * Returns the groups of the first wrapper, or null when the Groups key was absent or its
         * first entry is null.
         */
        public ArrayList<GroupHolder> getGroups(){
            return Groups==null || Groups.get(0) ==null ? null: Groups.get(0).getGroup();
        }
        public String getId() {
            return Id;
        }

        public String getName() {
            return Name;
        }

        /**
         * Depth-first search that returns true as soon as this group has a vehicle list or any
         * descendant group has one. For example, a group with no platforms whose grandchild has a
         * UserPlatform list returns true after two recursive calls.
         */
        public boolean  groupHasInnerCars(){
            if (getUserPlatform()!=null)
                return true;
            if (getGroups() !=null){
                for (GroupHolder g : getGroups()) {
                    if (g.groupHasInnerCars()){
                        return true;
                    }
                }
            }
            return false;
        }
        /**
         * Applies the same first-wrapper lookup as getGroups to lPlatforms.
         */
        public ArrayList<UserPlatformHolder> getUserPlatform(){
         return lPlatforms==null || lPlatforms.get(0)==null?null:lPlatforms.get(0).getUserPlatform();
        }
    }
    @SerializedName("ResponsePlatformTree")
    Data data;

    public Data getData() {
        return data;
    }

    /**
     * Null-tolerant entry point to the root of the tree.
     */
    public GroupHolder getBaseGroup(){
       return data!=null? data.getBaseGroup():null;
    }
    /**
     * When the ResponsePlatformTree key is missing, the three status getters return the literal
     * "Error" rather than null.
     */
    public String getReturnErrorCode(){
        return data != null ? data.getReturnErrorCode():"Error";
    }
    public String getReturnMessage(){
     return data != null ? data.getReturnMessage():"Error";
    }
    public String getReturnStatus(){
        return data != null ? data.getReturnStatus():"Error";
    }
}
