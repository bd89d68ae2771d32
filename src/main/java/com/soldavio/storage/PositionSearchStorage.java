/*
 * Keeps one search preference, a location and a field, both in memory and as JSON in the
 * search_pref file.
 */
package com.soldavio.storage;

public class PositionSearchStorage extends BaseStorage {
    private static PositionSearchStorage sInstance;
    public static PositionSearchStorage getInstance() {
        if (sInstance == null) {
            sInstance = new PositionSearchStorage();
            // The static pref is assigned only here, so getInstance must run before any other
            // method.
            pref = JSONPreference.getInstance(getContext(), "search_pref");
        }
        return sInstance;
    }

    private static JSONPreference pref;
    public static class SearchPref {
        public String location;
        public String field;
    }
    private SearchPref searchPref;
    /**
     * Loads from the file once; if nothing is stored it returns an empty SearchPref, never null.
     */
    public SearchPref getSearchPref() {
        if (searchPref == null) {
            searchPref = pref.getObject("pref", SearchPref.class);
            if (searchPref == null) {
                searchPref = new SearchPref();
            }
        }
        return searchPref;
    }

    public void setSearchPref(SearchPref searchPref) {
        this.searchPref = searchPref;
        pref.putObject("pref", searchPref);
    }
}
