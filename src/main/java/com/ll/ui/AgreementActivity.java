/*
 * Screen that only shows the service agreement layout under the shared BaseActivity framework.
 */
package com.ll.ui;

import android.os.Bundle;

import com.ll.R;
import com.ll.ui.frameworks.BaseActivity;

public class AgreementActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_service_agreement);
    }
}
