/*
 * Searches for talent profiles through the "/company/search_user" request and shows them, 10 per
 * page, in a pull-to-refresh list. The filter tabs, the gender/age filter view and the position
 * chooser result all write into one static params map and then call reloadData, which resets
 * paging to page 1 and clears the list before fetching again. Experience and degree choices go
 * through FilterDialogFragment, which hands the picked name and value back to the hosting activity
 * through OnFilterChangedListener. Pull-down refetches page 1, and pull-up asks for the next page.
 * A failed later page rolls the page number back so it can be retried.
 */
package com.ll.ui.enterprise.tab.talents;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ll.R;
import com.ll.model.FriendUser;
import com.ll.storage.City3Storage;
import com.ll.ui.adapters.BaseArrayAdapter;
import com.ll.ui.controllers.EmptyViewController;
import com.ll.ui.enterprise.tab.talents.resume.ResumeDetailActivity;
import com.ll.ui.enterprise.tab.talents.views.GenderAndAgeFilterView;
import com.ll.ui.enterprise.tab.talents.views.TalentsView;
import com.ll.ui.frameworks.BaseActivity;
import com.ll.ui.tab.setting.profile.ChooseTitleWebActivity;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.soldavio.model.User;
import com.soldavio.request.BaseListener;
import com.soldavio.request.SimpleRequest;
import com.soldavio.response.UserResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * The activity is itself the refresh listener, the filter-dialog listener, the gender/age callback
 * and the row click listener, so every filter path ends in its own methods.
 */
public class SearchTalentsActivity extends BaseActivity implements
        PullToRefreshBase.OnRefreshListener2<ListView>, OnFilterChangedListener,
        GenderAndAgeFilterView.Callback, AdapterView.OnItemClickListener {

    /**
     * These codes travel in the dialog's arguments, and FilterDialogFragment compares against the
     * experience code only; any other code is treated as degree.
     */
    final static private int INT_FILTER_EXPERIENCE_CODE = 1;
    final static private int INT_FILTER_DEGREE_CODE = 2;

    private PullToRefreshListView listView;
    private TalentsAdapter adapter;
    /**
     * This is a 1-based page index kept in step with the "page" entry in params.
     */
    private int page = 1;
    /**
     * This map is static, so every instance of this activity shares it. It holds both filter
     * values and paging keys, and the whole map is sent as the request parameters. onDestroy
     * empties it.
     */
    private static Map<String, String> params = new HashMap<String, String>();
    private TextView location, position, experience, degree, more;
    private EmptyViewController emptyViewController;
    private GenderAndAgeFilterView filterView;
    /**
     * This request code is matched in onActivityResult to recognise the position chooser's result.
     */
    private static final int REQ_POSITION_CODE = 0x0;
    /**
     * These four labels are saved and restored under keys of the same name, and initWidgets
     * applies each one to its tab only when it is non-empty.
     */
    private String stateLocation;
    private String statePosition;
    private String stateExperience;
    private String stateDegree;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_talents);
        findViews();
        initEmptyView();
        listView.setOnItemClickListener(this);
        prepareTitleBar();
        loadDataAndPull();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindAdapter();
        // Because params is static, clearing it here means the next instance starts with no
        // leftover filters.
        this.params.clear();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("stateLocation", stateLocation);
        outState.putString("statePosition", statePosition);
        outState.putString("stateExperience", stateExperience);
        outState.putString("stateDegree", stateDegree);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        stateLocation = savedInstanceState.getString("stateLocation");
        statePosition = savedInstanceState.getString("statePosition");
        stateExperience = savedInstanceState.getString("stateExperience");
        stateDegree = savedInstanceState.getString("stateDegree");
        // initWidgets puts back the restored labels and registers the tab click listeners again,
        // replacing the ones set during onCreate.
        initWidgets();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the position chooser result is handled, and its "result" extra is a JSON string
        // parsed by ChooseTitleWebActivity.parseResultJson.
        if (requestCode == REQ_POSITION_CODE && data != null) {
            String result = data.getStringExtra("result");
            if (result != null && !result.isEmpty()) {
                ChooseTitleWebActivity.Selection[] selections = ChooseTitleWebActivity.parseResultJson(result);
                // Both keys are blanked first, so a new selection without titles or without
                // categories does not keep ids from an earlier pick.
                params.put("position_title", "");
                params.put("position_category", "");
                ArrayList<String> titles = new ArrayList<String>();
                ArrayList<String> categorys = new ArrayList<String>();
                if (selections != null && selections.length > 0) {
                    // 6-character ids are titles, 4-character ids are categories
                    for (ChooseTitleWebActivity.Selection selection : selections) {
                        // Ids are sorted by length only; an id of any other length is dropped.
                        if (selection.id.length() == 6) {
                            titles.add(selection.id);
                        } else if (selection.id.length() == 4) {
                            categorys.add(selection.id);
                        }
                    }
                    if (titles.size() != 0) {
                        // For example, titles ["110101","110102"] become the single parameter
                        // "110101,110102".
                        params.put("position_title", StringUtils.join(titles.toArray(), ","));
                    } else {
                        params.put("position_title", "");
                    }
                    if (categorys.size() != 0) {
                        params.put("position_category", StringUtils.join(categorys.toArray(), ","));
                    }
                    // The tab shows the first selection's name, and the list reloads only when
                    // that name differs from the text currently on the tab.
                    if (!selections[0].name.equals(position.getText())) {
                        position.setText(selections[0].name);
                        reloadData();
                    }
                }
            }
        }
    }

    private void initEmptyView() {
        // The empty view shows only a title; the null subtitle and button text leave those parts
        // out. performNext opens the chooser with request code 6.
        emptyViewController = new EmptyViewController(findView(R.id.emptyFragment)) {
            @Override
            public String getTitle() {
                return "暂无数据";
            }

            @Override
            public String getSubTitle() {
                return null;
            }

            @Override
            public String getButtonText() {
                return null;
            }

            @Override
            public void performNext() {
                ChooseTitleWebActivity.actionChooseTitle(SearchTalentsActivity.this.getActivity(),
                        6, true, false, "选择行业");
            }
        };
    }

    private void findViews() {
        listView = (PullToRefreshListView) findViewById(R.id.refreshListView);
        // BOTH enables pull-down, which refetches page 1, and pull-up, which loads the next page.
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        listView.setOnRefreshListener(this);
        filterView = (GenderAndAgeFilterView) findViewById(R.id.filterView);
        location = (TextView) findViewById(R.id.tab1);
        position = (TextView) findViewById(R.id.tab2);
        experience = (TextView) findViewById(R.id.tab3);
        degree = (TextView) findViewById(R.id.tab4);
        more = (TextView) findViewById(R.id.tab5);
        // On first creation the state fields are still null, so the tabs keep their layout text
        // and only the listeners get registered.
        initWidgets();
    }

    private void initWidgets() {
        if (stateLocation != null && !TextUtils.isEmpty(stateLocation)) {
            location.setText(stateLocation);
        }
        if (stateDegree != null && !TextUtils.isEmpty(stateDegree)) {
            degree.setText(stateDegree);
        }
        if (stateExperience != null && !TextUtils.isEmpty(stateExperience)) {
            experience.setText(stateExperience);
        }
        if (statePosition != null && !TextUtils.isEmpty(statePosition)) {
            position.setText(statePosition);
        }

        location.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picked area writes its province, city and area ids into params before the
                // reload, so the new request carries them.
                City3Storage.get().pickArea(getContext(), new City3Storage.Callback() {
                    @Override
                    public void picked(String name, FriendUser.ExpectedLocation expectedLocation) {
                        location.setText(name);
                        params.put("province_id", expectedLocation.province_id);
                        params.put("city_id", expectedLocation.city_id);
                        params.put("area_id", expectedLocation.area_id);
                        reloadData();
                    }
                });
            }
        });
        position.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selection comes back in onActivityResult under REQ_POSITION_CODE.
                ChooseTitleWebActivity.actionChooseTitle(SearchTalentsActivity.this,
                        REQ_POSITION_CODE,
                        true, true, "选择职位");
            }
        });
        experience.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] names = getResources().getStringArray(R.array.work_experience_names_conditions);
                String[] values = getResources().getStringArray(R.array.work_experience_values_conditions);
                // An "不限" entry paired with an empty value keeps names and values index-aligned.
                // For example, names [A,B] and values [a,b] become ["不限",A,B] and ["",a,b], so
                // tapping row 2 sends B and b.
                names = appendValueToFront(names, "不限");
                values = appendValueToFront(values, "");
                Bundle bundle = new Bundle();
                bundle.putInt("code", INT_FILTER_EXPERIENCE_CODE);
                bundle.putStringArray("names", names);
                bundle.putStringArray("values", values);
                DialogFragment filterDialog = new FilterDialogFragment();
                filterDialog.setArguments(bundle);
                filterDialog.show(SearchTalentsActivity.this.getActivity().getSupportFragmentManager(), "filterDialog");
            }
        });
        degree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] names = getResources().getStringArray(R.array.education_names_conditions);
                String[] values = getResources().getStringArray(R.array.education_values_conditions);

                names = appendValueToFront(names, "不限");
                values = appendValueToFront(values, "");
                Bundle bundle = new Bundle();
                bundle.putInt("code", INT_FILTER_DEGREE_CODE);
                bundle.putStringArray("names", names);
                bundle.putStringArray("values", values);
                DialogFragment filterDialog = new FilterDialogFragment();
                filterDialog.setArguments(bundle);
                filterDialog.show(SearchTalentsActivity.this.getActivity().getSupportFragmentManager(), "filterDialog");
            }
        });

        more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The "more" tab toggles the gender/age filter view between shown and gone.
                if (filterView.getVisibility() == View.GONE) {
                    filterView.setVisibility(View.VISIBLE);
                } else {
                    filterView.setVisibility(View.GONE);
                }
            }
        });

        // The filter view reports its choices to onGenderAndAgeSelected.
        filterView.setCallback(this);
    }

    /**
     * Copies the array into a list, inserts first at index 0 and returns a new array; the input
     * array is left as it was.
     */
    private String[] appendValueToFront(String[] items, String first) {
        ArrayList<String> temp = new ArrayList<String>(Arrays.asList(items));
        temp.add(0, first);
        return temp.toArray(new String[temp.size()]);
    }

    private void prepareTitleBar() {
        getTitleController().setTitleText("搜人才");
    }

    private void buildParams() {
        // pageSize is fixed at 10, and this runs only on the first load, when the adapter is
        // created.
        params.put("pageSize", "10");
        params.put("page", String.valueOf(page));
    }

    private void loadData() {
        // The first call creates and binds the adapter and seeds the paging params. Later calls
        // fetch and then call loadDataFinish at once, so the refresh indicator completes before
        // the response arrives; onFinish calls it again afterwards.
        if (adapter == null) {
            adapter = new TalentsAdapter(getContext());
            bindAdapter();
            buildParams();
            fetchData();
        } else {
            fetchData();
            loadDataFinish();
        }
    }

    private void reloadData() {
        // The page is reset in both the field and params, so onSuccess refills the list instead of
        // appending to it.
        page = 1;
        params.put("page", "1");
        if (adapter != null) {
            // Clearing the list makes fetchData's empty check show the empty view while the
            // filtered request is loading.
            adapter.clear();
        }
        loadData();
    }

    private void fetchData() {
        getTitleController().setProgress(0);

        // The empty view stays up unless a response brings at least one row, because onSuccess
        // hides it only when the adapter is non-empty.
        if (adapter.getCount() == 0) {
            emptyViewController.show(true);
        }

        getSpiceManager().execute(
                new SimpleRequest<UserResponse>("/company/search_user", params, UserResponse.class),
                new BaseListener<UserResponse>() {
                    @Override
                    protected void onSuccess(UserResponse userResponse) {
                        super.onSuccess(userResponse);
                        // Page 1 replaces the list contents, while later pages are appended to the
                        // end.
                        if (page == 1) {
                            adapter.refill(userResponse.users);
                        } else {
                            adapter.appendAll(userResponse.users);
                        }
                        if (adapter.getCount() != 0) {
                            emptyViewController.show(false);
                        }
                    }

                    @Override
                    public void onFinish(UserResponse userResponse, SpiceException e) {
                        super.onFinish(userResponse, e);
                        getTitleController().setProgress(100);
                        // When a later page fails or reports no success, the page is stepped back
                        // so the next pull-up asks for the same page. For example, page 3 fails,
                        // so page and params become 2, and the next pull-up requests 3 again. A
                        // failed page 1 stays at 1.
                        if ((userResponse == null || !userResponse.isSuccess()) && page > 1) {
                            params.put("page", String.valueOf(--page));
                        }
                        // This ends the pull-to-refresh indicator whether the request succeeded or
                        // not.
                        loadDataFinish();
                    }
                }
        );
    }

    protected void bindAdapter() {
        listView.setAdapter(adapter);
    }

    protected void unbindAdapter() {
        listView.setAdapter(null);
    }

    /**
     * Starts this activity from any Context, without extras.
     */
    public static void actionSearchTalents(Context context) {
        Intent it = new Intent(context, SearchTalentsActivity.class);
        context.startActivity(it);
    }

    public void loadDataAndPull() {
        listView.setRefreshing();
        loadData();
    }

    protected void loadDataFinish() {
        listView.onRefreshComplete();
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Pull-down only resets the page to 1 and does not clear the adapter; onSuccess then
        // refills the list with the new results.
        page = 1;
        params.put("page", String.valueOf(page));
        loadData();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Pull-up moves on one page, and onFinish undoes the step if the request fails.
        page++;
        params.put("page", String.valueOf(page));
        loadData();
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item is looked up through the list itself, and the instanceof check skips any row
        // that is not a User.
        Object item = parent.getItemAtPosition(position);
        if (item instanceof User) {
            User user = (User) item;
            ResumeDetailActivity.actionDetail(this.getActivity(), user._id);
        }

    }

    @Override
    public void onExperienceSelected(Bundle data) {
        String name = data.getString("name");
        String value = data.getString("value");
        // Nothing happens when the chosen name matches the tab text. Choosing "不限" puts the label
        // back to "经验" and sends the empty value.
        if (!name.equals(experience.getText())) {
            if (name.equals("不限")) name = "经验";
            experience.setText(name);
            params.put("experience", value);
            reloadData();
        }
    }

    @Override
    public void onDegreeSelected(Bundle data) {
        String name = data.getString("name");
        String value = data.getString("value");
        // This follows the same rule as experience: "不限" puts the label back to "学历" and sends the
        // empty value.
        if (!name.equals(degree.getText())) {
            if (name.equals("不限")) name = "学历";
            degree.setText(name);
            params.put("degree", value);
            reloadData();
        }
    }

    @Override
    public void onGenderAndAgeSelected(Bundle data) {
        String gender = data.getString("gender");
        String ageFrom = data.getString("age_from");
        String ageTo = data.getString("age_to");
        // All three values are stored exactly as received and then reload the first page.
        params.put("gender", gender);
        params.put("age_from", ageFrom);
        params.put("age_to", ageTo);
        reloadData();
    }

    /**
     * Each row is a TalentsView filled from one User.
     */
    public static class TalentsAdapter extends BaseArrayAdapter<User> {

        public TalentsAdapter(Context context) {
            super(context);
        }

        @Override
        protected View newView(LayoutInflater inflater, int position, User item, ViewGroup parent) {
            // bindView below casts the row view to TalentsView, which only holds because this
            // method always creates one.
            return new TalentsView(getContext());
        }

        @Override
        protected void bindView(int position, User item, View view) {
            super.bindView(position, item, view);
            ((TalentsView) view).fillData(item);
        }
    }

    /**
     * Lists the "names" argument and, on a tap, sends the matching name and value back to the
     * hosting activity, then closes itself.
     */
    public static class FilterDialogFragment extends DialogFragment {

        private ListView listView;
        private OnFilterChangedListener listener;

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            try {
                // A host that does not implement the listener leaves it null, so taps then do
                // nothing and the dialog stays open.
                listener = (OnFilterChangedListener) activity;
            } catch (ClassCastException e) {
                listener = null;
            }
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // The view is inflated without a parent because the AlertDialog supplies the container
            // through setView.
            View root = getActivity().getLayoutInflater().inflate(R.layout.dialog_filter, null);
            listView = (ListView) root.findViewById(R.id.filterList);
            // display needs listView, so it has to run after the lookup above.
            display();
            builder.setView(root);
            return builder.create();
        }

        public void display() {
            final String[] names = getArguments().getStringArray("names");
            final String[] values = getArguments().getStringArray("values");
            final int code = getArguments().getInt("code");
            ArrayAdapter<String> filterAdapter = new ArrayAdapter<String>(
                    getActivity(),
                    android.R.layout.simple_list_item_1,
                    names
            );
            listView.setAdapter(filterAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (listener != null) {
                        Bundle bundle = new Bundle();
                        bundle.clear();
                        bundle.putString("name", (String) parent.getAdapter().getItem(position));
                        // Taking values at the same position relies on names and values being
                        // aligned by appendValueToFront.
                        bundle.putString("value", values[position]);
                        if (code == INT_FILTER_EXPERIENCE_CODE) {
                            listener.onExperienceSelected(bundle);
                        } else {
                            listener.onDegreeSelected(bundle);
                        }
                        // The dialog is dismissed only after the listener has received the choice.
                        getDialog().dismiss();
                    }
                }
            });
        }
    }
}
