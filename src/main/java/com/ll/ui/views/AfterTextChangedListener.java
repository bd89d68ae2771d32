/*
 * Single-method callback that receives the text as a String.
 */
package com.ll.ui.views;

public interface AfterTextChangedListener {
    void afterTextChanged(String str);
}
