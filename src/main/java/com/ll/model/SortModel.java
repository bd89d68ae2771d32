package com.ll.model;

/**
 * Base of list items grouped by an index letter: "A"-"Z", "#" for names that do not start with
 * a letter, "热门" for hot cities.
 */
public class SortModel {
    private String sortKey;

    public SortModel() {
    }

    public String getSortKey() {
        return sortKey;
    }

    public void setSortKey(String sortKey) {
        this.sortKey = sortKey;
    }
}
