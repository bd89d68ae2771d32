/*
 * Shows a paged, filterable list of job positions, loaded through the spice request manager, with
 * one adapter, saved scroll state and next-page counter per request type in tabStates. Each filter
 * (salary, region, degree, experience, keyword) is held twice: as tags on the criteria TextViews
 * and the search box, which createRequestFromState reads to build request parameters, and in the
 * criteria fields, which findViewsForSubTab copies back onto recreated views. Tapping a criterion
 * opens a FilterFragment overlay; picking a row updates both copies and calls reloadData. Pulling
 * the list either way, reaching the last row, and EventBus events for keyword, city, login and
 * message badges also start loads. onActivityCreated must run loadTabState before any reloadData,
 * because reloadData reads the TabState for the current type.
 */
package com.ll.ui.tab.work;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ll.R;
import com.ll.manager.BaseLocationManager;
import com.ll.manager.NewMessageIconManager;
import com.ll.model.FriendUser;
import com.ll.model.Mapper;
import com.ll.model.WorkPosition;
import com.ll.model.WorkPositionApplies;
import com.ll.request.WorkPositionRequest;
import com.ll.response.WorkPositionSearchResponse;
import com.ll.storage.City3Storage;
import com.ll.ui.LoginActivity;
import com.ll.ui.adapters.BaseArrayAdapter;
import com.ll.ui.adapters.WorkPositionArrayAdapter;
import com.ll.ui.controllers.EmptyViewController;
import com.ll.ui.frameworks.ActionBarAware;
import com.ll.ui.frameworks.StickyEventFragment;
import com.ll.ui.tab.setting.profile.ChooseTitleWebActivity;
import com.ll.ui.views.OnSearchListener;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.soldavio.model.User;
import com.soldavio.request.BaseListener;
import com.soldavio.request.BaseRequest;
import com.soldavio.storage.UserStorage;
import com.soldavio.widget.TitleController;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Acts as its own listener for sub-tab clicks, list row taps and both pull directions of the
 * refresh list.
 */
public class WorkPositionFragment extends StickyEventFragment implements View.OnClickListener, AdapterView.OnItemClickListener,
		PullToRefreshBase.OnRefreshListener2<ListView> {

	private static final String TAG = WorkPositionFragment.class.getSimpleName();

	/**
	 * Adapter currently bound to the list; loadTabState swaps it for the TabState adapter of the
	 * active type.
	 */
	private BaseArrayAdapter adapter;
	private PullToRefreshListView pullListView;

	/**
	 * True while a page request is in flight; it stops last-row scrolling and sub-tab clicks from
	 * starting overlapping loads.
	 */
	private boolean busy;
	private long lastStop = System.currentTimeMillis(); // wall-clock; creation counts as the last stop
	private int waitingRequest;

	/**
	 * The filter overlay currently or last shown in filterFrameLayout; each criterion click
	 * replaces it, and onStop removes it.
	 */
	private Fragment filterFragment;
	private TitleController titleController;
	private EmptyViewController emptyViewController;

	/**
	 * Replaced by the located city in onActivityCreated and by the chosen city in
	 * onEvent(CitySelectedEvent); used to look up province and city ids.
	 */
	private String cityName = "北京";
	private boolean isAtFront;

	private String title;
	/**
	 * Filled by WorkPositionListener when a response carries applies, and read by onItemClick for
	 * the OFFERED type to pass the apply id on.
	 */
	private HashMap<String, String> positionIdToApplyIdMap = new HashMap<>();

	/**
	 * Selects which TabState and which request type every load, response and row tap uses.
	 */
	private WorkPositionRequest.RequestType type = WorkPositionRequest.RequestType.SEARCH;

	private TextView textViewCriteriaDegree;
	private TextView textViewCriteriaExperience;
	private TextView textViewCriteriaRegion;
	private EditText searchBox;
	private TextView textViewCriteriaSalary;

	/**
	 * One TabState per request type, created lazily by loadTabState so that switching back to a
	 * type reuses its rows without a new request.
	 */
	private Map<WorkPositionRequest.RequestType, TabState> tabStates = new HashMap<WorkPositionRequest.RequestType, TabState>();

	ChooseTitleWebActivity.Selection[] criteriaTitleValue = null;

	/**
	 * Last chosen filter values, kept in fields so findViewsForSubTab can put them back on the
	 * views after the view hierarchy is rebuilt. A null value means no filter, and the matching
	 * view is then not restored.
	 */
	private String criteriaSalaryName = null;
	private String criteriaSalaryValue = null;
	private String criteriaRegionName = null;
	private int criteriaRegionValue = 0;
	private String criteriaRegionValueProvince = null;
	private String criteriaRegionValueCity = null;
	private String criteriaRegionValueRegion = null;
	private String criteriaDegreeName = null;
	private String criteriaDegreeValue = null;
	private String criteriaExperienceName = null;
	private String criteriaExperienceValue = null;
	private String criteriaKeywordValue = null;
	private static final int REQ_CHOOSE_TITLE = 3;

	/**
	 * Copies the array into a list and inserts v at index 0, so ["a","b"] with "全部" gives
	 * ["全部","a","b"]; the filter lists use this to add an "all" row in front.
	 */
	public static String[] prepend(String[] arr, String v) {
		final ArrayList<String> arrayList = new ArrayList<String>(Arrays.asList(arr));
		arrayList.add(0, v);
		return arrayList.toArray(new String[arrayList.size()]);
	}

	/**
	 * Loads a string-array resource and prepends one entry to it. This shifts the indexes by one,
	 * so list row k maps to resource index k-1.
	 */
	private static String[] prepend(Context context, int stringArrayResId, String prependString) {
		String[] strings = context.getResources().getStringArray(stringArrayResId);
		return prepend(strings, prependString);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(getLayoutResource(), container, false);
		setContentView(view);
		ButterKnife.inject(this, view);

		pullListView = findView(R.id.refreshListView);
		pullListView.setOnRefreshListener(this);
		pullListView.getRefreshableView().setDivider(null);
		pullListView.setMode(PullToRefreshBase.Mode.BOTH); // 上滑加载更多
		pullListView.setOnItemClickListener(this);
		pullListView.getRefreshableView().setSelector(new ColorDrawable(Color.TRANSPARENT));
		// Reaching the last row fetches the next page unless a load is already running.
		pullListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

			@Override
			public void onLastItemVisible() {
				if (!busy) {
					loadData();
				}
			}
		});

		// Only a placeholder; loadTabState in onActivityCreated replaces it with the adapter of
		// the active TabState.
		if (adapter == null) {
			adapter = createArrayAdapter();
		}

		findViewsForSubTab(savedInstanceState);

		Bundle arguments = getArguments();
		if (arguments != null) {
			final String typeNameString = arguments.getString("type");
			title = arguments.getString("title");

			// When a type argument is supplied, the fragment is embedded elsewhere and its own
			// title bar is hidden.
			if (typeNameString != null) {
				findView(R.id.titleBar).setVisibility(View.GONE);
			}
		}

		return view;
	}

	/**
	 * Subclasses may override this to inflate another layout, which must still contain the view
	 * ids looked up in onCreateView and findViewsForSubTab.
	 */
	protected int getLayoutResource() {
		return R.layout.ll_work_fragment;
	}

	@Override
	public void onDestroyView() {
		// Detaches the adapter from the list before the view goes away; the TabState keeps the
		// adapter, so its rows survive until the view is rebuilt.
		unbindAdapter();
		saveHistoryPositionForCurrentTab();
		super.onDestroyView();
	}

	/**
	 * 保存状态位置
	 */
	private void saveHistoryPositionForCurrentTab() {
		// Stores the ListView's scroll state in the active TabState, where restoreHistoryPosition
		// reapplies it when loadTabState runs again.
		if (tabStates.containsKey(type)) {
			TabState tabsState = tabStates.get(type);
			tabsState.listState = getPullListView().getRefreshableView().onSaveInstanceState();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		titleController = new TitleController(getActivity(), findView(R.id.subTitleBar));
		titleController.setFakeSearchView(new OnSearchListener() {

			@Override
			public void onSearch(String query) {
			}

			@Override
			public void onJump() {
				SearchActivity.actionSearch(getActivity());
			}

			@Override
			public void onClearSearch() {
				// Posting an empty sticky keyword makes onEvent(String) clear the keyword tag and
				// reload; TextUtils.isEmpty then leaves the keyword parameter out of the request.
				EventBus.getDefault().postSticky("");
			}
		});

		titleController.setTitleLeft(0, null);
		titleController.setTitleLeftWithRightDrawable(BaseLocationManager.getInstance().getCurrentCitySync(), new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CityListActivity.actionSelectCity(getActivity());
			}
		});
		// Presets the region tags from the located city, so the first request already filters by
		// its province and city ids.
		cityName = BaseLocationManager.getInstance().getCurrentCitySync().getCity();
		FriendUser.ExpectedLocation expectedLocation = City3Storage.get().getExpectedLocation(cityName);
		if (expectedLocation != null) {
			criteriaRegionValueProvince = expectedLocation.province_id;
			criteriaRegionValueCity = expectedLocation.city_id;

			textViewCriteriaRegion.setTag(R.id.gridview, expectedLocation.province_id);
			textViewCriteriaRegion.setTag(R.id.hint, expectedLocation.city_id);
		}

		getTitleController().setTitleRight(R.drawable.ic_title_notify, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Without a valid personal login the notify button leads to login; otherwise it
				// clears the three position badges before opening the user's work list.
				if (!UserStorage.get().isPersonalUserLoginValid()) {
					LoginActivity.actionLogin(getActivity(), getActivity().getIntent());
				} else {
					getTitleController().showTitleBtnRightNewMessage(false);
					NewMessageIconManager.getInstance().setNewPositionAccepted(false);
					NewMessageIconManager.getInstance().setNewPositionOffered(false);
					NewMessageIconManager.getInstance().setNewPositionInterviewed(false);
					MyWorkActivity.actionMyWork(getActivity());
				}
			}
		});

		// The empty view has no button and no subtitle; populateEmptyUI shows it only when the
		// active adapter holds no rows.
		emptyViewController = new EmptyViewController(findView(R.id.emptyFragment)) {

			@Override
			public String getTitle() {
				return "哎呀，没有搜索结果，换个条件试试吧";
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
			}

		};
		emptyViewController.setFriendlyIcon(R.drawable.empty_view_icon);

		// Creates the first TabState and starts the first page request, so reloadData can rely on
		// tabStates holding the current type.
		loadTabState(type);
	}

	@Override
	public void onStart() {
		super.onStart();
		isAtFront = true;
		// If the user data was updated after the last stop, lastStop becomes 1, so now - 1 is far
		// above five minutes and the check below forces a reload. A lastStop of 0 means a reload
		// already happened since the last stop.
		if (UserStorage.getLastUpdateTime() > lastStop) {
			lastStop = 1;
		}
		// wall-clock time, as the profile screens stamp UserStorage's update time
		long now = System.currentTimeMillis();
		// reload when the fragment has been stopped for more than five minutes
		if (lastStop != 0 && now - lastStop > 300000L) {
			// Passes false so the old rows stay visible; onSuccess clears them when the new first
			// page arrives.
			reloadData(false);
			lastStop = 0;
		}

		// Installs the same search callbacks as onActivityCreated again on every start.
		getTitleController().setFakeSearchView(new OnSearchListener() {

			@Override
			public void onSearch(String query) {
			}

			@Override
			public void onJump() {
				SearchActivity.actionSearch(getActivity());
			}

			@Override
			public void onClearSearch() {
				EventBus.getDefault().postSticky("");
			}
		});
	}

	@Override
	public void onStop() {
		isAtFront = false;
		if (filterFragment != null) {
			// commitAllowingStateLoss is used because onStop may follow onSaveInstanceState, and a
			// plain commit at that point throws IllegalStateException.
			getFragmentManager().beginTransaction().remove(filterFragment).commitAllowingStateLoss();
		}
		lastStop = System.currentTimeMillis();
		// Ends any pull-to-refresh animation left running when the fragment leaves the screen.
		onLoadFinish();
		super.onStop();
	}

	/**
	 * Restarts the current type from page 1. With clearTabState true, the rows and saved scroll
	 * position are dropped at once; with false, they stay visible until onSuccess clears them on
	 * receiving page 1. Requires a TabState for type to exist already.
	 */
	void reloadData(boolean clearTabState) {
		TabState tabState = tabStates.get(type);
		tabState.page = 1;
		if (clearTabState) {
			tabState.tabAdapter.clear();
			tabState.listState = null;
		}
		loadData();
	}

	/**
	 * Sets busy before building the request. When createRequestFromState returns null (location
	 * services off), busy is reset and the refresh indicator stopped here, because no listener
	 * will do it.
	 */
	protected void loadData() {
		busy = true;
		BaseRequest request = createRequestFromState();
		if (request != null) {
			hideEmptyView();
			getSpiceManager().execute(request, createRequestListenerForState());
		} else {
			busy = false;
			onLoadFinish();
		}
	}

	/**
	 * Subclasses may return another listener, but it must clear busy and call onLoadFinish the way
	 * WorkPositionListener does.
	 */
	protected BaseListener createRequestListenerForState() {
		return new WorkPositionListener(this);
	}

	private class WorkPositionListener extends BaseListener<WorkPositionSearchResponse> {
		/**
		 * Captures type when the request is made, so the response is written into the TabState of
		 * the type that requested it.
		 */
		private final WorkPositionRequest.RequestType responseType;

		public WorkPositionListener(ActionBarAware activity) {
			super(activity);
			responseType = type;
		}

		@Override
		protected void onSuccess(WorkPositionSearchResponse response) {
			busy = false;
			TabState tabState = tabStates.get(responseType);
			// A response to page 1 (page is reset to 1 by reloadData) replaces the old rows
			// instead of appending to them.
			if (tabState.page <= 1) {
				tabState.tabAdapter.clear();
				tabState.listState = null;
			}
			if (response.positions != null && response.positions.length != 0) {
				tabState.tabAdapter.appendAll(response.positions);
				// page always holds the next page to request, e.g. page 1 answered with rows makes
				// it 2, and the next loadData asks for page 2.
				tabState.page++;
			} else if (response.applies != null && response.applies.length != 0) {
				// Apply records are turned into positions for display, and each
				// positionId-to-applyId pair is recorded for onItemClick.
				WorkPosition[] data = WorkPositionApplies.convertApplyToWorkPosition(response.applies, new Mapper() {
					@Override
					public void map(String positionId, String applyId) {
						positionIdToApplyIdMap.put(positionId, applyId);
					}
				});
				tabState.tabAdapter.appendAll(data);
				tabState.page++;
			} else {
				// An empty later page only reports that there is no more data; an empty first page
				// clears the list so the empty view can show.
				if (tabState.page != 1) {
					toast(getString(R.string.no_more_data));
				} else {
					tabState.tabAdapter.clear();
					tabState.listState = null;
				}
			}
			populateEmptyUI(tabState);
		}

		@Override
		public void onFinish(WorkPositionSearchResponse response, SpiceException e) {
			// Clears busy and stops the refresh animation in the listener's onFinish callback.
			busy = false;
			onLoadFinish();
		}
	}

	/**
	 * Tag keys on the criteria views: R.id.content holds the chosen value; on the region view,
	 * R.id.gridview, R.id.hint and R.id.home hold the province, city and area ids. Saved view
	 * state is restored first, and fields are copied only onto views whose value tag is still
	 * empty.
	 */
	private void findViewsForSubTab(Bundle savedInstanceState) {
		textViewCriteriaSalary = findView(R.id.textViewCriteriaSalary);
		textViewCriteriaRegion = findView(R.id.textViewCriteriaRegion);
		textViewCriteriaDegree = findView(R.id.textViewCriteriaDegree);
		textViewCriteriaExperience = findView(R.id.textViewCriteriaExperience);
		searchBox = findView(R.id.subTitleBar).findViewById(R.id.searchView).findViewById(R.id.searchBox);

		if (savedInstanceState != null) {
			textViewCriteriaSalary.onRestoreInstanceState(savedInstanceState.getParcelable("textViewCriteriaSalary"));
			textViewCriteriaRegion.onRestoreInstanceState(savedInstanceState.getParcelable("textViewCriteriaRegion"));
			textViewCriteriaDegree.onRestoreInstanceState(savedInstanceState.getParcelable("textViewCriteriaDegree"));
			textViewCriteriaExperience.onRestoreInstanceState(savedInstanceState.getParcelable("textViewCriteriaExperience"));
			searchBox.onRestoreInstanceState(savedInstanceState.getParcelable("searchBox"));
		}

		if (searchBox.getTag(R.id.content) == null && criteriaKeywordValue != null) {
			searchBox.setTag(R.id.content, criteriaKeywordValue);
		}

		if (textViewCriteriaSalary.getTag(R.id.content) == null && criteriaSalaryValue != null) {
			textViewCriteriaSalary.setText(criteriaSalaryName);
			textViewCriteriaSalary.setTag(R.id.content, criteriaSalaryValue);
		}

		if (textViewCriteriaDegree.getTag(R.id.content) == null && criteriaDegreeValue != null) {
			textViewCriteriaDegree.setText(criteriaDegreeName);
			textViewCriteriaDegree.setTag(R.id.content, criteriaDegreeValue);
		}

		if (textViewCriteriaExperience.getTag(R.id.content) == null && criteriaExperienceValue != null) {
			textViewCriteriaExperience.setText(criteriaExperienceName);
			textViewCriteriaExperience.setTag(R.id.content, criteriaExperienceValue);
		}

		// With no chosen district but a known city, only the province and city tags are set, so
		// requests still cover the whole city.
		if (textViewCriteriaRegion.getTag(R.id.content) == null) {
			if (criteriaRegionName != null) {
				textViewCriteriaRegion.setText(criteriaRegionName);
				textViewCriteriaRegion.setTag(R.id.content, criteriaRegionValue);
				textViewCriteriaRegion.setTag(R.id.gridview, criteriaRegionValueProvince);
				textViewCriteriaRegion.setTag(R.id.hint, criteriaRegionValueCity);
				textViewCriteriaRegion.setTag(R.id.home, criteriaRegionValueRegion);
			} else if (criteriaRegionValueCity != null) {
				textViewCriteriaRegion.setTag(R.id.gridview, criteriaRegionValueProvince);
				textViewCriteriaRegion.setTag(R.id.hint, criteriaRegionValueCity);
			}
		}
	}

	/**
	 * Builds one Selection per expected work of the stored user, with the title used as both name
	 * and short name; it returns an empty array when there is no user or no expected works.
	 */
	private ChooseTitleWebActivity.Selection[] loadExpectedWorks() {
		final ChooseTitleWebActivity.Selection[] defaultResult;
		final User user = UserStorage.get().loadUser();

		if (user == null || user.expected_works == null || user.expected_works.length <= 0) {
			defaultResult = new ChooseTitleWebActivity.Selection[0];
		} else {
			defaultResult = new ChooseTitleWebActivity.Selection[user.expected_works.length];
			int i = 0;
			for (FriendUser.ExpectedWork expectedWork : user.expected_works) {
				final ChooseTitleWebActivity.Selection selection = new ChooseTitleWebActivity.Selection();
				selection.id = expectedWork.title_id;
				selection.name = expectedWork.title;
				selection.short_name = expectedWork.title;
				defaultResult[i++] = selection;
			}
		}
		return defaultResult;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (textViewCriteriaSalary != null) {
			outState.putParcelable("textViewCriteriaSalary", textViewCriteriaSalary.onSaveInstanceState());
		}
		if (textViewCriteriaRegion != null) {
			outState.putParcelable("textViewCriteriaRegion", textViewCriteriaRegion.onSaveInstanceState());
		}
		if (textViewCriteriaDegree != null) {
			outState.putParcelable("textViewCriteriaDegree", textViewCriteriaDegree.onSaveInstanceState());
		}
		if (textViewCriteriaExperience != null) {
			outState.putParcelable("textViewCriteriaExperience", textViewCriteriaExperience.onSaveInstanceState());
		}

		if (searchBox != null) {
			outState.putParcelable("searchBox", searchBox.onSaveInstanceState());
		}
	}

	@Override
	public void onClick(View v) {
		// Clicks arriving through this listener are ignored while a load is running.
		if (!busy) {
			onClickSubTab(v);
		}
	}

	/**
	 * ButterKnife wires these view ids to this method when inject runs in onCreateView.
	 */
	@OnClick({ R.id.titleBtnRight, R.id.textViewCriteriaRegion, R.id.textViewCriteriaDegree, R.id.textViewCriteriaExperience,
			R.id.textViewCriteriaSalary })
	public void onClickSubTab(final View v) {
		final Context context = v.getContext();

		final FragmentManager fm = getFragmentManager();
		final FragmentTransaction transaction = fm.beginTransaction();

		switch (v.getId()) {
		case R.id.titleBtnRight:
			if (!UserStorage.get().isLoginValid()) {
				LoginActivity.actionLogin(getActivity(), getActivity().getIntent());
			} else {
				WorkPositionApplyListActivity.actionMyPosition(getContext());
			}
			break;
		case R.id.textViewCriteriaSalary:
			// Removes any open overlay before building a new one for this criterion.
			if (filterFragment != null) {
				getFragmentManager().beginTransaction().remove(filterFragment).commit();
			}
			final String[] salarys = prepend(getContext(), R.array.salary_names, "全部");

			filterFragment = new FilterFragment(new ViewFactory() {

				@Override
				public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
					View view = inflater.inflate(R.layout.ll_work_filter_fragment, container, false);

					// Touches that reach the overlay's root view, outside the list rows, dismiss
					// it and are consumed.
					view.setOnTouchListener(new View.OnTouchListener() {

						@Override
						public boolean onTouch(View v, MotionEvent event) {
							getFragmentManager().beginTransaction().remove(filterFragment).commit();
							return true;
						}
					});

					ListView listView = (ListView) view.findViewById(R.id.listViewFilter);
					ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, salarys) {
						@Override
						public View getView(int position, View convertView, ViewGroup parent) {
							// A fresh row layout is built on every call, without reusing
							// convertView, and the row of the current choice gets a grey
							// background.
							LinearLayout layout = new LinearLayout(getContext());
							TextView text1 = new TextView(getContext());
							text1.setPadding(25, 0, 0, 0);
							text1.setText(getItem(position));
							text1.setTextSize(14);
							layout.addView(text1);
							LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							inflater.inflate(android.R.layout.simple_list_item_1, layout, true);


							// With no salary chosen, the "all" row 0 is highlighted; otherwise the
							// tag value is parsed as a row index, e.g. value "3" highlights row 3.
							if (textViewCriteriaSalary.getTag(R.id.content) == null) {
								if (position == 0) {
									layout.setBackgroundColor(getResources().getColor(R.color.btn_bg_grey));
								}
							} else {
								final int selectedValue = Integer.parseInt((String) textViewCriteriaSalary.getTag(R.id.content));
								if (selectedValue == position) {
									layout.setBackgroundColor(getResources().getColor(R.color.btn_bg_grey));
								}
							}

							return layout;
						}
					};
					listView.setAdapter(arrayAdapter);

					listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

							// Row 0 is the prepended "all" entry; row k maps to resource index
							// k-1, e.g. row 2 gives salary_names[1] and salary_values[1].
							if (position != 0) {
								String salaryName = context.getResources().getStringArray(R.array.salary_names)[position - 1];
								String salaryValue = context.getResources().getStringArray(R.array.salary_values)[position - 1];
								textViewCriteriaSalary.setText(salaryName);
								textViewCriteriaSalary.setTag(R.id.content, salaryValue);

								criteriaSalaryName = salaryName;
								criteriaSalaryValue = salaryValue;
							} else {
								textViewCriteriaSalary.setText("薪资");
								textViewCriteriaSalary.setTag(R.id.content, null);

								// The value becomes null while the label resets to the default
								// text, so findViewsForSubTab will not restore a salary filter.
								criteriaSalaryName = "薪资";
								criteriaSalaryValue = null;
							}

							// The overlay is removed before reloading so the list is visible while
							// the new page loads.
							getFragmentManager().beginTransaction().remove(filterFragment).commit();
							reloadData(false);
						}
					});

					return view;
				}
			});
			transaction.replace(R.id.filterFrameLayout, filterFragment);
			transaction.commit();

			break;

		case R.id.textViewCriteriaRegion:
			final FriendUser.ExpectedLocation expectedLocation = City3Storage.get().getExpectedLocation(cityName);
			// District choices need a city known to City3Storage; otherwise only a toast is shown.
			if (expectedLocation == null) {
				super.toast("请先选择有效城市吧");
			} else {
				// first holds the area names and second the area ids, both indexed by list row.
				Pair<String[], String[]> pair = City3Storage.get().listAreaByCityId(expectedLocation.city_id);
				final String[] areaNames = pair.first;
				final String[] areaValues = pair.second;

				// Without area data no overlay is shown.
				if (areaNames == null || areaValues == null) {
					super.toast("没有找到城市的详细区域呀");
				} else {
					filterFragment = new FilterFragment(new ViewFactory() {

						@Override
						public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
							View view = inflater.inflate(R.layout.ll_work_filter_fragment, container, false);

							view.setOnTouchListener(new View.OnTouchListener() {

								@Override
								public boolean onTouch(View v, MotionEvent event) {
									getFragmentManager().beginTransaction().remove(filterFragment).commit();
									return true;
								}
							});

							ListView listView = (ListView) view.findViewById(R.id.listViewFilter);
							ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1,
									areaNames) {
								@Override
								public View getView(int position, View convertView, ViewGroup parent) {
									LinearLayout layout = new LinearLayout(getContext());
									TextView text1 = new TextView(getContext());
									text1.setPadding(25, 0, 0, 0);
									text1.setText(getItem(position));
									text1.setTextSize(14);
									layout.addView(text1);
									LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
									inflater.inflate(android.R.layout.simple_list_item_1, layout, true);

									// With no district chosen the first row is highlighted.
									if (textViewCriteriaRegion.getTag(R.id.content) == null) {
										if (position == 0) {
											layout.setBackgroundColor(getResources().getColor(R.color.btn_bg_grey));
										}
									} else {
										if (textViewCriteriaRegion.getTag(R.id.content) == Integer.valueOf(position)) {
											layout.setBackgroundColor(getResources().getColor(R.color.btn_bg_grey));
										}
									}
									return layout;
								}
							};
							listView.setAdapter(arrayAdapter);

							listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

								@Override
								public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
									// The region view stores the row index as an Integer under
									// R.id.content; the request reads the area id from R.id.home
									// instead.
									textViewCriteriaRegion.setText(areaNames[position]);
									textViewCriteriaRegion.setTag(R.id.content, position);
									textViewCriteriaRegion.setTag(R.id.gridview, expectedLocation.province_id);
									textViewCriteriaRegion.setTag(R.id.hint, expectedLocation.city_id);

									criteriaRegionName = areaNames[position];
									criteriaRegionValue = position;
									criteriaRegionValueProvince = expectedLocation.province_id;
									criteriaRegionValueCity = expectedLocation.city_id;

									// Row 0 stands for the whole city, so no area id is stored and
									// the request covers the whole city.
									if (position != 0) {
										textViewCriteriaRegion.setTag(R.id.home, areaValues[position]);
										criteriaRegionValueRegion = areaValues[position];
									} else {
										textViewCriteriaRegion.setTag(R.id.home, null);
										criteriaRegionValueRegion = null;
									}

									getFragmentManager().beginTransaction().remove(filterFragment).commit();

									reloadData(false);
								}
							});

							return view;
						}
					});
					transaction.replace(R.id.filterFrameLayout, filterFragment);
					transaction.commit();
				}
			}
			break;

		case R.id.textViewCriteriaDegree:
			if (filterFragment != null) {
				getFragmentManager().beginTransaction().remove(filterFragment).commit();
			}
			final String[] degrees = prepend(getContext(), R.array.education_names, "全部");

			filterFragment = new FilterFragment(new ViewFactory() {

				@Override
				public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
					View view = inflater.inflate(R.layout.ll_work_filter_fragment, container, false);

					view.setOnTouchListener(new View.OnTouchListener() {

						@Override
						public boolean onTouch(View v, MotionEvent event) {
							getFragmentManager().beginTransaction().remove(filterFragment).commit();
							return true;
						}
					});

					ListView listView = (ListView) view.findViewById(R.id.listViewFilter);
					ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, degrees) {
						@Override
						public View getView(int position, View convertView, ViewGroup parent) {
							LinearLayout layout = new LinearLayout(getContext());
							TextView text1 = new TextView(getContext());
							text1.setPadding(25, 0, 0, 0);
							text1.setText(getItem(position));
							text1.setTextSize(14);
							layout.addView(text1);
							LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							inflater.inflate(android.R.layout.simple_list_item_1, layout, true);

							// Highlights: no value gives row 0, value "-1" gives row 1, otherwise
							// the parsed value plus one, e.g. value "2" highlights row 3.
							if (textViewCriteriaDegree.getTag(R.id.content) == null) {
								if (position == 0) {
									layout.setBackgroundColor(getResources().getColor(R.color.btn_bg_grey));
								}
							} else if ("-1".equals(textViewCriteriaDegree.getTag(R.id.content))) {
								if (position == 1) {
									layout.setBackgroundColor(getResources().getColor(R.color.btn_bg_grey));
								}
							} else {
								if (Integer.parseInt((String) textViewCriteriaDegree.getTag(R.id.content)) == position - 1) {
									layout.setBackgroundColor(getResources().getColor(R.color.btn_bg_grey));
								}
							}
							return layout;
						}
					};
					listView.setAdapter(arrayAdapter);

					listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


							// Row k selects education_names[k-1] and education_values[k-1]; row 0
							// clears the degree filter.
							if (position != 0) {
								String degreeName = context.getResources().getStringArray(R.array.education_names)[position - 1];
								String degreeValue = context.getResources().getStringArray(R.array.education_values)[position - 1];
								textViewCriteriaDegree.setText(degreeName);
								textViewCriteriaDegree.setTag(R.id.content, degreeValue);

								criteriaDegreeName = degreeName;
								criteriaDegreeValue = degreeValue;
							} else {
								textViewCriteriaDegree.setText("学历");
								textViewCriteriaDegree.setTag(R.id.content, null);

								criteriaDegreeName = "学历";
								criteriaDegreeValue = null;
							}

							getFragmentManager().beginTransaction().remove(filterFragment).commit();
							reloadData(false);
						}
					});

					return view;
				}
			});
			transaction.replace(R.id.filterFrameLayout, filterFragment);
			transaction.commit();
			break;

		case R.id.textViewCriteriaExperience:
			if (filterFragment != null) {
				getFragmentManager().beginTransaction().remove(filterFragment).commit();
			}
			final String[] experiences = prepend(getContext(), R.array.work_experience_names, "全部");

			filterFragment = new FilterFragment(new ViewFactory() {

				@Override
				public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
					View view = inflater.inflate(R.layout.ll_work_filter_fragment, container, false);

					view.setOnTouchListener(new View.OnTouchListener() {

						@Override
						public boolean onTouch(View v, MotionEvent event) {
							getFragmentManager().beginTransaction().remove(filterFragment).commit();
							return true;
						}
					});

					ListView listView = (ListView) view.findViewById(R.id.listViewFilter);
					ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1,
							experiences) {
						@Override
						public View getView(int position, View convertView, ViewGroup parent) {
							LinearLayout layout = new LinearLayout(getContext());
							TextView text1 = new TextView(getContext());
							text1.setPadding(25, 0, 0, 0);
							text1.setText(getItem(position));
							text1.setTextSize(14);
							layout.addView(text1);
							LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							inflater.inflate(android.R.layout.simple_list_item_1, layout, true);

							// Same highlight rule as for degree: no value gives row 0, "-1" gives
							// row 1, and value n gives row n+1.
							if (textViewCriteriaExperience.getTag(R.id.content) == null) {
								if (position == 0) {
									layout.setBackgroundColor(getResources().getColor(R.color.btn_bg_grey));
								}
							} else if ("-1".equals(textViewCriteriaExperience.getTag(R.id.content))) {
								if (position == 1) {
									layout.setBackgroundColor(getResources().getColor(R.color.btn_bg_grey));
								}
							} else {
								if (Integer.parseInt((String) textViewCriteriaExperience.getTag(R.id.content)) == position - 1) {
									layout.setBackgroundColor(getResources().getColor(R.color.btn_bg_grey));
								}
							}
							return layout;
						}
					};
					listView.setAdapter(arrayAdapter);

					listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

							// Row k selects work_experience_names[k-1] and
							// work_experience_values[k-1]; row 0 clears the experience filter.
							if (position != 0) {
								String experienceName = context.getResources().getStringArray(R.array.work_experience_names)[position - 1];
								String experienceValue = context.getResources().getStringArray(R.array.work_experience_values)[position - 1];
								textViewCriteriaExperience.setText(experienceName);
								textViewCriteriaExperience.setTag(R.id.content, experienceValue);

								criteriaExperienceName = experienceName;
								criteriaExperienceValue = experienceValue;
							} else {
								textViewCriteriaExperience.setText("经验");
								textViewCriteriaExperience.setTag(R.id.content, null);

								criteriaExperienceName = "经验";
								criteriaExperienceValue = null;
							}

							getFragmentManager().beginTransaction().remove(filterFragment).commit();
							reloadData(false);
						}
					});

					return view;
				}
			});
			transaction.replace(R.id.filterFrameLayout, filterFragment);
			transaction.commit();
			break;
		}
	}

	/**
	 * The overlay of a filter list. The support library adds only public static fragment classes, so
	 * each filter hands its view over as a factory.
	 */
	public static class FilterFragment extends Fragment {
		/**
		 * Null when the fragment is rebuilt through the no-argument constructor; onCreateView then
		 * returns no view.
		 */
		private final ViewFactory factory;

		public FilterFragment() {
			this(null);
		}

		FilterFragment(ViewFactory factory) {
			this.factory = factory;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			return factory == null ? null : factory.onCreateView(inflater, container, savedInstanceState);
		}
	}

	/**
	 * Supplies the overlay's view; each criterion passes an anonymous factory that builds its own
	 * filter list.
	 */
	interface ViewFactory {
		View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);
	}

	protected BaseRequest createRequestFromState() {
		final WorkPositionRequest.RequestType theType = type;
		WorkPositionRequest workPositionRequest = null;
		// With location services off, a dialog offers the location settings and null is returned,
		// so loadData makes no request.
		if (!BaseLocationManager.getInstance().isLocationOn()) {
			new AlertDialog.Builder(getActivity())
					.setMessage("您禁用了定位服务，需要开启之后才能找附近的工作")
					.setNegativeButton("取消", null)
					.setPositiveButton("去开启", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
						}
					})
					.show();
		} else {
			// Each non-empty tag becomes one parameter; a salary tag of "3" and a city tag give
			// {position_salary: "3", city_id: ...}, and empty tags are left out.
			int page = tabStates.get(theType).page;
			String salary = (String) textViewCriteriaSalary.getTag(R.id.content);
			String province_id = (String) textViewCriteriaRegion.getTag(R.id.gridview);
			String city_id = (String) textViewCriteriaRegion.getTag(R.id.hint);
			String area_id = (String) textViewCriteriaRegion.getTag(R.id.home);
			String keyword = (String) searchBox.getTag(R.id.content);
			String degree = (String) textViewCriteriaDegree.getTag(R.id.content);
			String experience = (String) textViewCriteriaExperience.getTag(R.id.content);
			HashMap<String, Object> param = new HashMap<String, Object>();
			if (!TextUtils.isEmpty(salary)) {
				param.put("position_salary", salary);
			}
			if (!TextUtils.isEmpty(province_id)) {
				param.put("province_id", province_id);
			}
			if (!TextUtils.isEmpty(city_id)) {
				param.put("city_id", city_id);
			}
			if (!TextUtils.isEmpty(area_id)) {
				param.put("area_id", area_id);
			}
			if (!TextUtils.isEmpty(keyword)) {
				param.put("keyword", keyword);
			}
			if (!TextUtils.isEmpty(degree)) {
				param.put("position_degree", degree);
			}
			if (!TextUtils.isEmpty(experience)) {
				param.put("position_year", experience);
			}
			workPositionRequest = new WorkPositionRequest(
					theType,
					page,
					UserStorage.get().getUserId(),
					param);
		}

		return workPositionRequest;
	}

	/**
	 * The first visit to a type creates a TabState with a new adapter at page 1 and loads data;
	 * later visits rebind the kept adapter and scroll position without a request.
	 */
	private void loadTabState(WorkPositionRequest.RequestType type) {
		boolean needLoad = true;
		TabState tabState;
		if (!tabStates.containsKey(type)) {
			tabState = new TabState();
			WorkPositionArrayAdapter tabAdapter = createArrayAdapter();
			adapter = tabAdapter;
			tabState.page = 1;
			tabState.tabAdapter = tabAdapter;
			tabStates.put(type, tabState);
		} else {
			tabState = tabStates.get(type);
			adapter = tabState.tabAdapter;
			needLoad = false;
		}

		bindAdapter();
		// Scroll state is restored after binding, because the list needs its adapter before it can
		// restore a position.
		restoreHistoryPosition(tabState);
		populateEmptyUI(tabState);
		if (needLoad) {
			loadData();
		}
	}

	private WorkPositionArrayAdapter createArrayAdapter() {
		return new WorkPositionArrayAdapter(getContext());
	}

	private void restoreHistoryPosition(TabState tabState) {
		if (tabState.listState != null) {
			getPullListView().getRefreshableView().onRestoreInstanceState(tabState.listState);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Rows that are not WorkPosition items (for example the pull-to-refresh header) are
		// ignored.
		final Object item = parent.getItemAtPosition(position);
		if (item instanceof WorkPosition) {
			WorkPosition workPosition = (WorkPosition)item;
			String positionId = workPosition._id;
			switch (type) {
				case OFFERED:
					String applyId = positionIdToApplyIdMap.get(positionId);
					// Offered positions open with their apply id, or an empty string when no id
					// was recorded.
					WorkDetailActivity.actionShowDetailAsOffered(getActivity(), positionId, workPosition, applyId == null ? "" : applyId);
					break;
				default:
					WorkDetailActivity.actionShowDetail(getActivity(), positionId, workPosition.position_name);
					break;
			}
		}
	}

	void onLoadFinish() {
		// Stops the pull-to-refresh animation; it runs after every finished or skipped load and in
		// onStop.
		pullListView.onRefreshComplete();
	}

	protected void bindAdapter() {
		pullListView.setAdapter(adapter);
	}

	protected void unbindAdapter() {
		pullListView.setAdapter(null);
	}

	public PullToRefreshListView getPullListView() {
		return pullListView;
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		reloadData(false);
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		loadData();
	}

	@Override
	public TitleController getTitleController() {
		return titleController;
	}

	/**
	 * Per-type list state: the adapter holding the loaded rows, the ListView's saved scroll state,
	 * and the next page number to request.
	 */
	private class TabState {
		public WorkPositionArrayAdapter tabAdapter;
		public Parcelable listState;
		public int page;
	}

	private void populateEmptyUI(TabState tabState) {
		emptyViewController.show(tabState.tabAdapter.isEmpty());
	}

	private void hideEmptyView() {
		emptyViewController.show(false);
	}

	public void onEvent(String keyword) {
		// Removing the sticky event keeps it from being delivered again on the next registration;
		// an empty keyword clears the search filter.
		EventBus.getDefault().removeStickyEvent(keyword);
		searchBox.setText(keyword);
		searchBox.setTag(R.id.content, keyword);

		criteriaKeywordValue = keyword;

		// Passes true so the rows of the old keyword disappear at once instead of staying visible
		// until the response arrives.
		reloadData(true);
	}

	public void onEvent(LoginActivity.LoginEvent loginEvent) {
		// After login, rewrites the stored criteria onto any views whose value tag is empty.
		findViewsForSubTab(null);
	}

	public void onEvent(NewMessageIconManager.NewMessageIconUpdateEvent event) {
		// The badge shows while any of the offered, accepted or interviewed flags is set.
		getTitleController().showTitleBtnRightNewMessage(
				NewMessageIconManager.getInstance().getNewPositionOffered()
						|| NewMessageIconManager.getInstance().getNewPositionAccepted()
						|| NewMessageIconManager.getInstance().getNewPositionInterviewed());
	}

	public void onEvent(CitySelectedEvent cityLocation) {
		EventBus.getDefault().removeStickyEvent(cityLocation);
		cityName = cityLocation.getLocation().getCity();
		Log.i(TAG, "选择城市: " + cityName);
		FriendUser.ExpectedLocation expectedLocation = City3Storage.get().getExpectedLocation(cityName);
		if (expectedLocation == null) {
			super.toast("没有找到城市啊");
		} else {
			// A new city resets the region to row 0, whole city, with the new province and city
			// ids, then reloads.
			textViewCriteriaRegion.setText("全城");
			textViewCriteriaRegion.setTag(R.id.content, 0);
			textViewCriteriaRegion.setTag(R.id.gridview, expectedLocation.province_id);
			textViewCriteriaRegion.setTag(R.id.hint, expectedLocation.city_id);
			textViewCriteriaRegion.setTag(R.id.home, null);

			reloadData(false);

			// Clearing the name makes findViewsForSubTab restore only the city-level tags, not a
			// district.
			criteriaRegionName = null;
			criteriaRegionValueProvince = expectedLocation.province_id;
			criteriaRegionValueCity = expectedLocation.city_id;

			getTitleController().setTitleLeftWithRightDrawable(cityLocation.getLocation(), new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					CityListActivity.actionSelectCity(getActivity());
				}
			});
		}
	}

	@Override
	protected void toast(String text, Object... args) {
		// Toasts are dropped while the fragment is stopped; isAtFront is true only between onStart
		// and onStop.
		if (isAtFront) {
			super.toast(text, args);
		}
	}

	/**
	 * Serializes the array to JSON with Jackson; it returns null when serialization throws
	 * IOException.
	 */
	public static String arrayToJson(Object[] array) {
		String jsonResult = null;
		final ObjectMapper mapper = new ObjectMapper();
		try {
			jsonResult = mapper.writeValueAsString(array);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return jsonResult;
	}

	@Override
	protected boolean isStickyAvailable() {
		// Returns true; the onEvent handlers for the keyword and the city remove their sticky
		// events themselves once handled.
		return true;
	}

}
