/*
 * Empty BaseActivity subclass; all of its behavior comes from BaseActivity.
 */
package com.ll.ui.enterprise;

import com.ll.ui.frameworks.BaseActivity;

public class ClientTypeSelectActivity extends BaseActivity {

}
