/*
 * Models a group node in a vehicle tree. Each node owns optional lists of car entries and child
 * groups, which addCar and addGroup fill. The traversal methods walk the subtree depth-first,
 * direct cars before subgroups. Selection cascades down through markGroupAsSelected, Platform
 * updates are pushed into matching cars, and nodes are found by their generated itemID.
 */
package com.quavatia.ituranbaseproj.dataHolder.grouptree;

import com.quavatia.ituranbaseproj.dataHolder.Platform;
import com.quavatia.ituranbaseproj.dataHolder.UserGroupData;

import java.util.ArrayList;
import java.util.HashSet;

public class TreeGroupHolder extends TreeItem {
  String id;
  String parentId;
  String name;
  /**
   * Both lists stay null until the first addCar or addGroup, which is why each traversal checks
   * for null and why getCars and getGroups can return null.
   */
  ArrayList<TreeCarHolder> cars;
  ArrayList<TreeGroupHolder> groups;
  boolean extended; // whether the group is expanded

  @Override
  public String toReadableString(){
    return "GROUP : " + name + " level : " + level;
  }
  public TreeGroupHolder()
  {
      itemID = generateID();
  }

  public boolean toggleExpand()
  {
       extended = !extended;
       return extended;
  }

  /**
   * Flattens the subtree without this node itself: its cars first, then each child group, followed
   * by that group's own items when recursive is true. Example: car A plus subgroup G holding car B
   * gives [A, G, B], or [A, G] when not recursive.
   */
  public ArrayList<TreeItem> getAllItems(boolean recursive)
  {
      ArrayList<TreeItem> list = new ArrayList<>();

      if(cars != null )
          list.addAll(cars);

      if(groups != null )
          for(TreeGroupHolder holder : groups)
          {
              list.add(holder);

              if(recursive)
                  list.addAll(holder.getAllItems(recursive));
          }

      return list;
  }

  /**
   * Copies id, parent id and name from the group record; children are attached afterwards through
   * addGroup and addCar.
   */
  public TreeGroupHolder(boolean selected, int level, UserGroupData.GroupHolder userPlatformHolder)
  {
    this.selected = selected;
    this.name = userPlatformHolder.getName();
    this.parentId = userPlatformHolder.getParentId();
    this.id = userPlatformHolder.getId();
    itemID = generateID();
    this.level = level;
  }

  public int getLevel() {
    return level;
  }

  public void setExtended(boolean extended) {
    this.extended = extended;
  }

  public boolean isExtended() {
    return extended;
  }

  public void setItemID(String itemID) {
    this.itemID = itemID;
  }

  public void setParentId(String parentId) {
    this.parentId = parentId;
  }

  public String getParentId() {
    return parentId;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getId() {
    return id;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public void addCar(TreeCarHolder car)
  {
     if(cars == null)
       cars = new ArrayList<>();

     cars.add(car);
  }

  public void addGroup(TreeGroupHolder group)
  {
    if(groups == null)
      groups = new ArrayList<>();

    groups.add(group);
  }

  /**
   * Sets the state on this node, its direct cars and, through recursion, every descendant group
   * and car.
   */
  public void markGroupAsSelected(boolean selectedState){
     setSelected(selectedState);
     if(cars != null)
       for(TreeCarHolder car : cars)
         car.setSelected(selectedState);

     if(groups != null)
       for(TreeGroupHolder group : groups)
         group.markGroupAsSelected(selectedState);
  }

  public ArrayList<TreeGroupHolder> getGroups() {
    return groups;
  }

  public ArrayList<TreeCarHolder> getCars() {
    return cars;
  }

  /**
   * Collects platform ids, not itemIDs, and only a car's own selected flag counts; the set drops
   * duplicates when one platform sits in several subgroups.
   */
  public HashSet<String> getAllSelectedCars(){
    HashSet<String> selectedCarIDs = new HashSet<>();
    if(cars != null)
      for(TreeCarHolder car : cars)
        if(car.isSelected())
        selectedCarIDs.add(car.platformsId);

    if(groups != null)
      for(TreeGroupHolder group : groups)
        selectedCarIDs.addAll(group.getAllSelectedCars());

    return selectedCarIDs;
  }

  public boolean isGroupHasCars(){

    if(cars != null && !cars.isEmpty())
      return true;

    if(groups != null && !groups.isEmpty())
      for(TreeGroupHolder group : groups)
        if(group.isGroupHasCars())
          return true;

    return false;
  }

  /**
   * A null filter falls back to the plain check. Otherwise a node matches if its name, or a direct
   * car's plate or model, contains the text (case-sensitive); nodes at level -1 skip their own
   * checks and only ask their subgroups. Example: filter "12" matches plate "AB-123".
   */
  public boolean isGroupHasCars(String filter){

    if(filter == null)
      return isGroupHasCars();

    if(level != -1)
      if(name.contains(filter))
        return true;

    if(cars != null && !cars.isEmpty() && level != -1)
      for(TreeCarHolder car : cars)
        if(car.getPlate().contains(filter) || car.getModel().contains(filter))
          return true;

    if(groups != null && !groups.isEmpty())
      for(TreeGroupHolder group : groups)
        if(group.isGroupHasCars(filter))
          return true;

    return false;
  }

  /**
   * Returns this node or the first descendant group whose itemID equals the argument. Car entries
   * are not searched; getCarItemBasedOnItemId covers those.
   */
  public TreeGroupHolder getGroupsBasedOnItemId(String itemID){

    if(itemID == null)
      return null;

    if(itemID.equals(this.itemID))
      return this;

    if(groups != null && !groups.isEmpty())
      for(TreeGroupHolder group : groups)
      {
        TreeGroupHolder returnGroup = group.getGroupsBasedOnItemId(itemID);
        if(returnGroup != null)
          return returnGroup;
      }

    return null;
  }
  public void updateUserPlatformData(Platform userPlatform) {
    // Converted to text once so each car compares by String equality. Every matching car across
    // the subtree is updated, not just the first one found.
    String uPID = String.valueOf(userPlatform.get_PlatformId());
    if (cars != null && !cars.isEmpty())
      for (TreeCarHolder car : cars)
        if (uPID.equals(car.platformsId)) {
          car.updateItem(userPlatform);
        }

    if (groups != null && !groups.isEmpty())
      for (TreeGroupHolder group : groups)
        group.updateUserPlatformData(userPlatform);
  }

  /**
   * Checks direct cars first, then each subgroup in list order, returning the first hit or null.
   */
  public TreeCarHolder getCarItemBasedOnItemId(String itemID){
    if(itemID == null)
      return null;

    if (cars != null && !cars.isEmpty())
      for (int i = 0; i <  cars.size() ; i++) {
        if (itemID.equals(cars.get(i).itemID)) {
          return cars.get(i);
        }
      }

    if (groups != null && !groups.isEmpty())
      for (int i = 0 ; i <  groups.size() ; i++) {
        TreeCarHolder returnCar = groups.get(i).getCarItemBasedOnItemId(itemID);
        if(returnCar != null)
          return returnCar;
      }

    return null;
  }

  public int getType()
  {
    // Overrides the type tag so tree consumers treat this node as a group.
    return TREE_GROUP;
  }
}
