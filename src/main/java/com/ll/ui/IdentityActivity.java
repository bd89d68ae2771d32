/*
 * Lets the user choose between a personal and a business client type, stores the choice in
 * UserStorage and moves on. A personal choice restarts the tab screen and closes this one. A
 * business choice opens the business login and keeps this screen open.
 */
package com.ll.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.ll.R;
import com.ll.ui.enterprise.ClientType;
import com.ll.ui.frameworks.BaseActivity;
import com.ll.ui.tab.TabActivity;
import com.soldavio.storage.UserStorage;

public class IdentityActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = "IdentityActivity";

	@InjectView(R.id.personal)
	public Button personal;
	@InjectView(R.id.business)
	public Button business;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_identity);
		// Must run after setContentView so the buttons can be found in the layout.
		ButterKnife.inject(this);
		getTitleController().setTitleLeft(0, null);
		getTitleController().setTitleText("橄榄公社");
	}

	@Override
	@OnClick({ R.id.personal, R.id.business })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.personal:
			UserStorage.get().setClientType(ClientType.PERSONAL);
			// Any running tab screen is finished first, so the started one reflects the newly
			// stored client type.
			if(TabActivity.instance!=null){
				TabActivity.instance.finish();
			}
			TabActivity.actionStart(getActivity());
			finish();
			// Applied right after finish so the switch uses a fade instead of the default
			// animation.
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			break;
		case R.id.business:
			UserStorage.get().setClientType(ClientType.ENTERPRISE);
			// Forwards this activity's own Intent to the login screen; this screen is not
			// finished, so returning from login comes back here.
			LoginActivity.actionBusinessLogin(this, getActivity().getIntent());
			break;
		}
	}
}
