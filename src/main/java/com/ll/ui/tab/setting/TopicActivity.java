package com.ll.ui.tab.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.ll.ui.frameworks.WebActivity;
import com.soldavio.model.User;
import com.soldavio.storage.UserStorage;

public class TopicActivity extends WebActivity {

    private WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        User user = UserStorage.get().loadUser();
        WebActivity.actionViewUrl(this,"http://mobile.app.example/timeline/my_list?user_id=" + user._id + "&type=1","我的话题",true);
    }

    public static void actionMyTopic(Context context) {
        Intent intent = new Intent(context, TopicActivity.class);
        context.startActivity(intent);
    }
}
