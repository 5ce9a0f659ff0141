/*
 * Carries one task's outcome to an AsyncResponseInterface: which task replied, its status code and
 * optional payloads as a raw map, a string, a list or a platform list. Setters store the given
 * references without copying.
 */
package com.quavatia.ituranbaseproj.asynctasks;

import com.quavatia.ituranbaseproj.dataHolder.Platform;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ResponseHolder {

    private int responceID;
    private int responceStatus;
    private int responceStatusEx;
    /**
     * Raw types, so getters hand back an unchecked HashMap and List, and readers cast entries
     * themselves.
     */
    private HashMap responceHashMap;
    private String responceHashAnswer;
    private List  responseList;
    /**
     * Public and also reached through setPlatforms and getPlatforms; all of them touch the same
     * list.
     */
    public ArrayList<Platform> platforms;

    public int getResponceStatusEx() {
        return responceStatusEx;
    }

    public void setResponceStatusEx(int responceStatusEx) {
        this.responceStatusEx = responceStatusEx;
    }

    public int getResponceID() {
        return responceID;
    }

    public List<Object> getResponseList() {
        return responseList;
    }

    public void setResponseList(List<Object> responseList) {
        this.responseList = responseList;
    }

    public void setResponceID(int responceID) {
        this.responceID = responceID;
    }

    public int getResponceStatus() {
        return responceStatus;
    }

    public void setResponceStatus(int responceStatus) {
        this.responceStatus = responceStatus;
    }

    public HashMap getResponceHashMap() {
        return responceHashMap;
    }

    public void setResponceHashMap(HashMap responceHashMap) {
        this.responceHashMap = responceHashMap;
    }

    public String getResponceHashAnswer() {
        return responceHashAnswer;
    }

    public void setResponceHashAnswer(String responceHashAnswer) {
        this.responceHashAnswer = responceHashAnswer;
    }

    public void setPlatforms(ArrayList<Platform> platform) {
        this.platforms = platform;
    }

    public ArrayList<Platform> getPlatforms() {
        return platforms;
    }
}
