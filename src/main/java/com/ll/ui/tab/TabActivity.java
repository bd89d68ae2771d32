package com.ll.ui.tab;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ll.R;
import com.ll.manager.NewMessageIconManager;
import com.ll.manager.UserHistoryManager;
import com.ll.model.BusinessUser;
import com.ll.ui.LoginActivity;
import com.ll.ui.enterprise.ClientType;
import com.ll.ui.enterprise.tab.positions.PositionsFragment;
import com.ll.ui.enterprise.tab.settings.SettingsFragment;
import com.ll.ui.enterprise.tab.talents.TalentsListFragment;
import com.ll.ui.frameworks.BaseActivity;
import com.ll.ui.frameworks.SimplePullListFragment;
import com.ll.ui.tab.discover.DiscoveryFragment;
import com.ll.ui.tab.friend.FriendPagerFragment;
import com.ll.ui.tab.setting.WoFragment;
import com.ll.ui.tab.timeline.BaseTimelineFragment;
import com.ll.ui.tab.timeline.TimelinePagerFragment;
import com.ll.ui.tab.work.WorkPositionFragment;
import com.soldavio.model.User;
import com.soldavio.storage.UserStorage;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen. Personal users (client type PERSONAL or none) get the tabs 工作, 公社, 好友, 发现
 * and 我; enterprise users get 职位, 人才 and 设置. Each tab is a fragment in R.id.tabContent, created
 * when first selected and then shown or hidden; the tab bar R.id.tabBar gets one TextView per tab.
 * <p>
 * The 我 tab needs a personal user: without one, LoginActivity is started for a result with the
 * tab id as extra "pending_tab_id" and answers with that id as the result Intent's action.
 */
public class TabActivity extends BaseActivity implements View.OnClickListener {

    public static TabActivity instance;

    /**
     * Extra of this screen's own Intent: the tab on show. Tab fragments pass that Intent to
     * LoginActivity as pending intent, so the screen restarted after a login opens the same tab.
     */
    public static final String EXTRA_TAB_ID = "tab_id";
    private static final String STATE_TAB_ID = "tab_id";
    private static final int REQ_LOGIN_FOR_TAB = 0x7ab;

    public static final String TAB_WORK = "work";
    public static final String TAB_TIMELINE = "timeline";
    public static final String TAB_FRIEND = "friend";
    public static final String TAB_DISCOVERY = "discovery";
    public static final String TAB_WO = "wo";
    public static final String TAB_POSITIONS = "positions";
    public static final String TAB_TALENTS = "talents";
    public static final String TAB_SETTINGS = "settings";

    private static final int COLOR_TAB_SELECTED = 0xFF56CCBF;
    private static final int COLOR_TAB_NORMAL = 0xFF666666;

    private final List<Tab> tabs = new ArrayList<>();
    private boolean enterprise;
    private String currentTabId;

    public static void actionStart(Activity activity) {
        Intent intent = new Intent(activity, TabActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        enterprise = UserStorage.get().getClientType() == ClientType.ENTERPRISE;
        if (enterprise && UserStorage.get().loadBusinessUser() == null) {
            // the enterprise tabs need a company account
            LoginActivity.actionLogin(this, null);
            finish();
            return;
        }
        // only one main screen: an older one (e.g. below a login that restarted this screen) goes
        if (instance != null && instance != this && !instance.isFinishing()) {
            instance.finish();
        }
        instance = this;

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // every tab fragment brings its own title bar
            actionBar.hide();
        }
        setContentView(R.layout.tab_activity);

        if (enterprise) {
            tabs.add(new Tab(TAB_POSITIONS, "职位", false));
            tabs.add(new Tab(TAB_TALENTS, "人才", false));
            tabs.add(new Tab(TAB_SETTINGS, "设置", false));
        } else {
            tabs.add(new Tab(TAB_WORK, "工作", false));
            tabs.add(new Tab(TAB_TIMELINE, "公社", false));
            tabs.add(new Tab(TAB_FRIEND, "好友", false));
            tabs.add(new Tab(TAB_DISCOVERY, "发现", false));
            tabs.add(new Tab(TAB_WO, "我", true));
        }
        createTabViews();

        String tabId = savedInstanceState != null ? savedInstanceState.getString(STATE_TAB_ID)
                : getIntent().getStringExtra(EXTRA_TAB_ID);
        Tab tab = findTab(tabId);
        if (tab == null || (tab.needsLogin && !isPersonalLoginValid())) {
            tab = tabs.get(0);
        }
        selectTab(tab.id);
    }

    private void createTabViews() {
        LinearLayout tabBar = (LinearLayout) findViewById(R.id.tabBar);
        ColorStateList textColors = new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_selected}, new int[0]},
                new int[]{COLOR_TAB_SELECTED, COLOR_TAB_NORMAL});
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                getResources().getDisplayMetrics());
        for (Tab tab : tabs) {
            TextView textView = new TextView(this);
            textView.setText(tab.label);
            textView.setGravity(Gravity.CENTER);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            textView.setTextColor(textColors);
            textView.setPadding(0, padding, 0, padding);
            textView.setTag(tab.id);
            textView.setOnClickListener(this);
            tabBar.addView(textView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
            tab.view = textView;
        }
    }

    @Override
    public void onClick(View v) {
        Object tag = v.getTag();
        if (tag instanceof String) {
            selectTab((String) tag);
        }
    }

    /**
     * Shows the tab's fragment, creating it on first use; a tab that needs login starts
     * LoginActivity instead when no personal user is stored.
     */
    private void selectTab(String tabId) {
        Tab tab = findTab(tabId);
        if (tab == null) {
            return;
        }
        if (tab.needsLogin && !isPersonalLoginValid()) {
            Intent intent = new Intent(this, LoginActivity.class);
            intent.putExtra(LoginActivity.EXTRA_PENDING_TAB_ID, tab.id);
            startActivityForResult(intent, REQ_LOGIN_FOR_TAB);
            overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
            return;
        }

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        for (Tab t : tabs) {
            Fragment fragment = fm.findFragmentByTag(t.id);
            if (t == tab) {
                if (fragment == null) {
                    transaction.add(R.id.tabContent, createFragment(t.id), t.id);
                } else if (fragment.isHidden()) {
                    transaction.show(fragment);
                }
            } else if (fragment != null && !fragment.isHidden()) {
                transaction.hide(fragment);
            }
        }
        transaction.commitAllowingStateLoss();

        currentTabId = tab.id;
        getIntent().putExtra(EXTRA_TAB_ID, tab.id);
        for (Tab t : tabs) {
            t.view.setSelected(t == tab);
        }
    }

    private Fragment createFragment(String tabId) {
        Fragment fragment;
        switch (tabId) {
            case TAB_TIMELINE:
                fragment = new TimelinePagerFragment();
                break;
            case TAB_FRIEND:
                fragment = new FriendPagerFragment();
                break;
            case TAB_DISCOVERY:
                fragment = new DiscoveryFragment();
                break;
            case TAB_WO:
                fragment = new WoFragment();
                break;
            case TAB_POSITIONS:
                fragment = withTitleBar(new PositionsFragment());
                break;
            case TAB_TALENTS:
                fragment = withTitleBar(new TalentsListFragment());
                break;
            case TAB_SETTINGS:
                fragment = new SettingsFragment();
                break;
            case TAB_WORK:
            default:
                fragment = new WorkPositionFragment();
                break;
        }
        return fragment;
    }

    private static Fragment withTitleBar(Fragment fragment) {
        Bundle arguments = new Bundle();
        arguments.putBoolean(SimplePullListFragment.ARG_SHOW_TITLE_BAR, true);
        fragment.setArguments(arguments);
        return fragment;
    }

    private Tab findTab(String tabId) {
        if (tabId != null) {
            for (Tab tab : tabs) {
                if (tab.id.equals(tabId)) {
                    return tab;
                }
            }
        }
        return null;
    }

    private static boolean isPersonalLoginValid() {
        return UserStorage.get().isPersonalUserLoginValid();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_TAB_ID, currentTabId);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // every started tab (work, each timeline page) has had the login by now
        EventBus.getDefault().removeStickyEvent(LoginActivity.LoginEvent.class);
        if (!isFinishing() && !EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().registerSticky(this);
        }
    }

    @Override
    protected void onStop() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * Results of activities that fragments started through getActivity() arrive here with their
     * plain request code: they go to the fragments on show, nested ones included. Results of
     * fragments' own startActivityForResult are routed by the support library.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQ_LOGIN_FOR_TAB) {
            if (resultCode == RESULT_OK && data != null && data.getAction() != null) {
                selectTab(data.getAction());
            }
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
        if ((requestCode >> 16) == 0) {
            dispatchActivityResult(getSupportFragmentManager(), requestCode, resultCode, data);
        }
    }

    private static void dispatchActivityResult(FragmentManager fm, int requestCode, int resultCode, Intent data) {
        List<Fragment> fragments = fm.getFragments();
        if (fragments == null) {
            return;
        }
        for (Fragment fragment : new ArrayList<>(fragments)) {
            if (fragment == null || !fragment.isAdded() || fragment.isHidden() || !fragment.getUserVisibleHint()) {
                continue;
            }
            fragment.onActivityResult(requestCode, resultCode, data);
            dispatchActivityResult(fragment.getChildFragmentManager(), requestCode, resultCode, data);
        }
    }

    /**
     * A position card's button on the timeline (PositionOffer or PositionRecommend) asks for the
     * positions list: the work tab. Enterprise users have no timeline and no such tab.
     */
    public void onEventMainThread(BaseTimelineFragment.ShowPositionTabEvent event) {
        EventBus.getDefault().removeStickyEvent(event);
        if (!enterprise) {
            selectTab(TAB_WORK);
        }
    }

    /**
     * A USER_LOGOUT push: the stored user of the current mode is logged out as the settings
     * screens do it (without the set-password step), then personal users get a fresh main
     * screen and enterprise users the login screen.
     */
    public void onEventMainThread(NewMessageIconManager.ForceLogoutEvent event) {
        EventBus.getDefault().removeStickyEvent(event);
        if (enterprise) {
            BusinessUser businessUser = UserStorage.get().loadBusinessUser();
            if (businessUser == null) {
                return;
            }
            UserHistoryManager.getInstance().saveBusinessUser(businessUser._id, businessUser);
            NewMessageIconManager.getInstance().clearAll();
            UserStorage.get().saveBusinessUser(null);
            UserStorage.get().saveCompany(null);
            EventBus.getDefault().post(new LoginActivity.LogoutEvent());
            toast("登录已失效，请重新登录");
            finish();
            LoginActivity.actionLogin(this, null);
        } else {
            User user = UserStorage.get().loadUser();
            if (user == null) {
                return;
            }
            UserHistoryManager.getInstance().saveUser(user._id, user);
            NewMessageIconManager.getInstance().clearAll();
            UserStorage.get().saveUser(null);
            EventBus.getDefault().post(new LoginActivity.LogoutEvent());
            toast("登录已失效，请重新登录");
            finish();
            actionStart(this);
        }
    }

    private static class Tab {
        final String id;
        final String label;
        final boolean needsLogin;
        TextView view;

        Tab(String id, String label, boolean needsLogin) {
            this.id = id;
            this.label = label;
            this.needsLogin = needsLogin;
        }
    }
}
