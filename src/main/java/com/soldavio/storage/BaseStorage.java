/*
 * Supplies storage subclasses with the App singleton as their Context.
 */
package com.soldavio.storage;

import android.content.Context;

import com.ll.App;

public class BaseStorage {
    public static Context getContext() {
        return App.getInstance();
    }
}
