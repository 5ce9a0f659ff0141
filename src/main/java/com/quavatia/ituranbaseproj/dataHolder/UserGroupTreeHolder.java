/*
 * Represents one flattened row of a tree-style list, which is either a group row or a car row; the
 * constructor used decides which, and the choice is recorded in type. The group constructor copies
 * name and id from a GroupHolder. The car constructor copies identity, speed, address and heading
 * from a UserPlatformHolder and keeps the parent group's id. level holds the nesting depth passed
 * in by the caller, while expanded, visible and marked are view state changed through setters,
 * with toggleExpand flipping expansion.
 */
package com.quavatia.ituranbaseproj.dataHolder;

public class UserGroupTreeHolder {
    /**
     * Values of type; toReadableString prints text only for these two.
     */
    public static final int TYPE_GROUP = 1;
    public static final int TYPE_CAR = 2;
    boolean marked;
    String groupName;
    String platformName;
    String platformId;
    String platformPlate;
    String id;
    /**
     * Child count for a group row, set separately because neither constructor computes it.
     */
    int itemsInGroup;
    int level;
    int type;
    boolean expanded;
    boolean visible;
    String parentId;

    String speed;
    String address;
    String city;
    String model;
    boolean engineOn;
    /**
     * Float copy of the integer head value from the source vehicle.
     */
    float heading;
    public String getParentId() {
        return parentId;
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
    public void setModel(String model){
        this.model = model;
    }
    public boolean isEngineOn() {
        return engineOn;
    }

    public void setEngineOn(boolean engineOn) {
        this.engineOn = engineOn;
    }

    public void setHeading(float heading) {
        this.heading = heading;
    }

    public String getAddress() {
        return address;
    }

    public String getCity() {
        return city;
    }

    public String getModel() {
        return model;
    }
    public String getSpeed() {
        return speed;
    }

    public float getHeading() {
        return heading;
    }

    /**
     * Builds a car row; parentId is the id of the group this vehicle is listed under, supplied by
     * the caller.
     */
    public UserGroupTreeHolder(boolean marked, int level, UserGroupData.UserPlatformHolder h,String parentId){
        this.marked = marked;
        this.platformId = h.getPlatformId();
        this.platformName=h.getPlatformName();
        this.platformPlate = h.getPlate();
        this.parentId = parentId;
        this.speed = h.getSpeed();
        // Address comes as "street,city"
        String[] addressParts = h.getAddress()!=null?h.getAddress().split(","):null;
        if (addressParts !=null){
            if (addressParts.length>0)
                this.address = addressParts[0];
            if (addressParts.length>1)
                this.city = addressParts[1];
        }
        this.heading = h.getHead();
        this.level = level;
        this.type=TYPE_CAR;
    }

    /**
     * Empty row for callers that fill every field through setters; type stays 0, which matches
     * neither constant.
     */
    public UserGroupTreeHolder() {

    }

    public void setExpanded(boolean e){
        expanded = e;
    }

    public boolean isExpanded(){
        return expanded;
    }

    public void setVisible(boolean is){
        visible = is;
    }

    public boolean isVisible(){
        return visible;
    }

    /**
     * Builds a group row; parentId is left null for group rows.
     */
    public UserGroupTreeHolder(boolean marked, int level, UserGroupData.GroupHolder h){
        this.marked = marked;
        this.groupName = h.getName();
        this.id=h.getId();
        this.level = level;
        this.type = TYPE_GROUP;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getPlatformName() {
        return platformName;
    }

    public String getPlatformId() {
        return platformId;
    }

    public String getPlatformPlate() {
        return platformPlate;
    }

    public void setPlatformId(String platformId) {
        this.platformId = platformId;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public void setMarked(boolean marked) {
        this.marked = marked;
    }

    public void setPlatformName(String platformName) {
        this.platformName = platformName;
    }

    public void setPlatformPlate(String platformPlate) {
        this.platformPlate = platformPlate;
    }

    public boolean isMarked() {
        return marked;
    }

    public int getLevel() {
        return level;
    }

    public int getType() {
        return type;
    }

    /**
     * Flips expansion and returns the new state, so the caller can act on it in one call.
     */
    public boolean toggleExpand(){
        expanded = !expanded;
        return expanded;
    }

    /**
     * Builds debug text: a group named Fleet at level 1 prints "GROUP : Fleet level : 1". A car
     * prints its name, plate and id separated by spaces, with the id followed directly by "level :
     * ".
     */
    public String toReadableString(){
        StringBuilder build = new StringBuilder();
        if (type == TYPE_GROUP){
            build.append("GROUP : ");
            build.append(groupName);
            build.append(" ");
            build.append("level : ");
            build.append(level);
        }
        if (type == TYPE_CAR){
            build.append("CAR : ");
            build.append(platformName);
            build.append(" ");
            build.append(platformPlate);
            build.append(" ");
            build.append(platformId);
            build.append("level : ");
            build.append(level);
        }

        return build.toString();
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setItemsInGroup(int itemsInGroup) {
        this.itemsInGroup = itemsInGroup;
    }

    public int getItemsInGroup() {
        return itemsInGroup;
    }
}
