package com.quavatia.ituranbaseproj.dataHolder.grouptree;

/**
 * Base of group-tree nodes. getType returns TREE_GROUP unless a subclass overrides it.
 */
public class TreeItem {
  public static final int TREE_GROUP = 0;
  public static final int TREE_ITEM  = 1;

  // shared counter used to give every item a unique id
  static int id;

  String itemID;
  boolean selected; // the items that are selected
  int level;

  public int getLevel() {
    return level;
  }

  public void setLevel(int level) {
    this.level = level;
  }

  protected String generateID(){
    return String.valueOf(id++);
  }
  public String getItemID() {
    return itemID;
  }

  public void setSelected(boolean selected) {
    this.selected = selected;
  }

  public boolean isSelected() {
    return selected;
  }

  public int getType()
  {
    return TREE_GROUP;
  }

  public String toReadableString(){return "";}
}
