/*
 * Mutable holder for one safety event line: grade, count, name and caption, each a string stored
 * exactly as set. Count and grade are text, not numbers, so callers that sort or sum them must
 * parse them first. Each field is null until its setter runs.
 */
package com.quavatia.ituranbaseproj.dataHolder;

public class SafetyData {

    private String event_grade;
    private String event_count;
    private String event_name;
    private String event_caption;

    public String getEvent_grade() {
        return event_grade;
    }

    public void setEvent_grade(String event_grade) {
        this.event_grade = event_grade;
    }

    public String getEvent_count() {
        return event_count;
    }

    public void setEvent_count(String event_count) {
        this.event_count = event_count;
    }

    public String getEvent_name() {
        return event_name;
    }

    public void setEvent_name(String event_name) {
        this.event_name = event_name;
    }

    public String getEvent_caption() {
        return event_caption;
    }

    public void setEvent_caption(String event_caption) {
        this.event_caption = event_caption;
    }
}
