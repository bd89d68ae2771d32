/*
 * Callbacks for search submit, clearing the box and jump clicks.
 */
package com.ll.ui.views;

public interface OnSearchListener {
    void onSearch(String keyword);

    void onClearSearch();

    void onJump();
}
