/*
 * Lets a view take two strings to show; AdImage treats them as an image URL and a slogan.
 */
package com.ll.ui.views;

public interface ImageBinder {
    void bindData(String content, String extra);
}
