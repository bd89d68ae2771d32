/*
 * Interface for screens that expose the TitleController driving their custom title bar.
 */
package com.ll.ui.frameworks;

import com.soldavio.widget.TitleController;

public interface ActionBarAware {
    TitleController getTitleController();
}
