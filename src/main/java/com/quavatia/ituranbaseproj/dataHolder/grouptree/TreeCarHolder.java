/*
 * Holds one vehicle's entry in a group tree. Identity fields (platform id, name, plate, model and
 * owning group id) come from a user-platform record when the entry is built. updateItem then
 * refreshes the live fields (speed, address, city, engine state, heading and model) from a
 * Platform record. Each instance takes a fresh itemID from the static counter in TreeItem, so
 * itemID, not platformsId, identifies the node within the tree.
 */
package com.quavatia.ituranbaseproj.dataHolder.grouptree;

import com.quavatia.ituranbaseproj.dataHolder.Platform;
import com.quavatia.ituranbaseproj.dataHolder.UserGroupData;

public class TreeCarHolder extends TreeItem {

  /**
   * Platform id kept as text; updateItem calls equals on it, so it must be set (the no-argument
   * constructor leaves it null) before any update arrives.
   */
  String platformsId;
  String groupID;
  String plate;
  String platformName;
  String model;
  String address;
  String city;
  /**
   * Stored as the String.valueOf of the Platform speed, not as a number.
   */
  String speed;
  int heading;
  boolean engineOn;

  @Override
  public String toReadableString(){
    return "CAR : " + platformName + " plate : " + plate;
  }

  public TreeCarHolder()
  {
    itemID = generateID();
  }

  public TreeCarHolder(boolean selected,int level, UserGroupData.UserPlatformHolder userPlatformHolder, String groupID)
  {
    this.selected = selected;
    this.platformsId = userPlatformHolder.getPlatformId();
    this.platformName = userPlatformHolder.getPlatformName();
    this.plate = userPlatformHolder.getPlate();
    this.model = userPlatformHolder.getModel();
    this.level = level;
    this.groupID = groupID;
    itemID = generateID();
  }

  public void updateItem(Platform item){

      // Ignores records for other vehicles; the Platform id is turned into text first, so "17"
      // here matches a Platform id of 17.
      if(!platformsId.equals(String.valueOf(item.get_PlatformId()))){
        return;
      }
    speed = String.valueOf(item.get_Speed());

    // the address comes as "street,city"
    String p_address = item.get_Address();
    if(p_address != null){
      // Example: "Elm St,Springfield" gives address "Elm St" and city "Springfield". With no
      // comma, city keeps its earlier value, and text after a second comma is dropped; parts are
      // not trimmed.
      String[] arr = p_address.split(",");
      if(arr.length > 0){
        this.address = arr[0];
      }
      if(arr.length > 1){
        this.city = arr[1];
      }
    }

    engineOn = item.is_engineOn();

    heading = item.get_Head();
    model = item.get_Model();
  }

  public void setItemID(String itemID) {
    this.itemID = itemID;
  }

  public void setPlatformsId(String platformsId) {
    this.platformsId = platformsId;
  }

  public String getPlatformsId() {
    return platformsId;
  }

  public void setGroupID(String groupID) {
    this.groupID = groupID;
  }

  public String getGroupID() {
    return groupID;
  }

  public void setPlate(String plate) {
    this.plate = plate;
  }

  public void setPlatformName(String platformName) {
    this.platformName = platformName;
  }

  /**
   * Null becomes "" so the filter's contains checks in TreeGroupHolder never see null.
   */
  public String getPlate() {
    return plate == null ? "" : plate;
  }

  public void setModel(String model) {
    this.model = model;
  }

  public String getModel() {
    return model == null ? "" : model;
  }

  public void setAddress(String address) {
    this.address = address;
  }

  public String getAddress() {
    return address;
  }

  public void setCity(String city) {
    this.city = city;
  }

  public String getCity() {
    return city;
  }

  public void setHeading(int heading) {
    this.heading = heading;
  }

  public int getHeading() {
    return heading;
  }

  public void setSpeed(String speed) {
    this.speed = speed;
  }

  public String getSpeed() {
    return speed;
  }

  public void setEngineOn(boolean engineOn) {
    this.engineOn = engineOn;
  }

  public boolean isEngineOn() {
    return engineOn;
  }

  public int getType()
  {
    // Lets callers tell car rows from group rows without instanceof.
    return TREE_ITEM;
  }

}
