package com.thoughtbot.expandablerecyclerview.models;

import java.util.List;

/**
 * Stand-in for com.thoughtbot:expandablerecyclerview (served only for the old support library):
 * a group row with a title and the child items listed under it.
 */
public class ExpandableGroup<T> {
    private final String title;
    private final List<T> items;

    public ExpandableGroup(String title, List<T> items) {
        this.title = title;
        this.items = items;
    }

    public String getTitle() {
        return title;
    }

    public List<T> getItems() {
        return items;
    }
}
