/*
 * Keeps one TreeGroupHolder reachable from anywhere through an instance created on first use;
 * getTreeGroupBase returns whatever setTreeGroupBase last stored, or null before any call.
 */
package com.quavatia.ituranbaseproj;

import com.quavatia.ituranbaseproj.dataHolder.grouptree.TreeGroupHolder;

public class DataHolderClass {

    private static DataHolderClass instance = null;

    TreeGroupHolder treeGroupBase;

    public static DataHolderClass getInstance() {
        if(instance == null) {
            instance = new DataHolderClass();
        }
        return instance;
    }

    public void setTreeGroupBase(TreeGroupHolder send) {
        treeGroupBase = send;
    }

    public TreeGroupHolder getTreeGroupBase() {
        return treeGroupBase;
    }
}
