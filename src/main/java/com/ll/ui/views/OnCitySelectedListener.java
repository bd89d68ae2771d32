/*
 * Callback that receives the city text the user picked.
 */
package com.ll.ui.views;

public interface OnCitySelectedListener {
    void onCitySelected(String selectedCity);
}
