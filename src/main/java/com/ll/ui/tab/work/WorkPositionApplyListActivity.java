/*
 * Opens the user's own positions page: actionMyPosition starts this activity with a type extra,
 * and onCreate launches a WebActivity whose URL holds the stored user's _id and type=1.
 */
package com.ll.ui.tab.work;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ll.ui.frameworks.WebActivity;
import com.soldavio.request.WorkPositionApplyRequest;
import com.soldavio.storage.UserStorage;

public class WorkPositionApplyListActivity extends WebActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // loadUser() must return a user here, since its _id is read with no null check.
        WebActivity.actionViewUrl(this, "http://mobile.jobs.example/position/my_positions?user_id=" + UserStorage.get().loadUser()._id + "&type=1", "我的工作", true);
    }

    public static void actionMyPosition(Context context) {
        Intent intent = new Intent(context, WorkPositionApplyListActivity.class);
        intent.putExtra("type", WorkPositionApplyRequest.Type.myPosition.name());
        context.startActivity(intent);
    }
}
