/*
 * Callback for degree and experience filter choices, each passed as a Bundle.
 */
package com.ll.ui.enterprise.tab.talents;

import android.os.Bundle;

public interface OnFilterChangedListener {
    void onDegreeSelected(Bundle args);

    void onExperienceSelected(Bundle args);
}
