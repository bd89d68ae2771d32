/*
 * Shows an enterprise user's talent list in a pull-to-refresh list, filtered by two tabs. The left
 * tab picks one of the company's approved positions, and the right tab picks a status type: "1",
 * "2", "3" or the recommended-talent type "6". A tab click opens FilterDialogFragment, which
 * reports the choice by calling this fragment's onActivityResult directly; that method rewrites
 * the shared params, the empty-view texts and the adapter, then calls fetchData. Types other than
 * "6" go through the base class request and JobAdapter, while "6" builds its own search request,
 * listener and talents adapter from the loaded positions. Clicking an item stores it in
 * currentItem so that sticky EventBus events from the resume detail screen can update that row
 * afterwards.
 */
package com.ll.ui.enterprise.tab.talents;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ll.R;
import com.ll.manager.NewMessageIconManager;
import com.ll.model.Apply;
import com.ll.response.PositionResponse;
import com.ll.ui.adapters.BaseArrayAdapter;
import com.ll.ui.adapters.JobAdapter;
import com.ll.ui.controllers.EmptyViewController;
import com.ll.ui.enterprise.NewPositionActivity;
import com.ll.ui.enterprise.tab.talents.resume.ResumeDetailActivity;
import com.ll.ui.enterprise.tab.talents.views.JobView;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.soldavio.model.Position;
import com.soldavio.model.User;
import com.soldavio.request.BaseListener;
import com.soldavio.request.BaseRequest;
import com.soldavio.request.SimpleRequest;
import com.soldavio.response.BaseResponse;
import com.soldavio.response.UserResponse;
import com.soldavio.storage.UserStorage;
import com.soldavio.widget.TitleController;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

/**
 * The inherited fields params, positions, adapter, page, leftTab, rightTab and emptyViewController
 * are read and written by the request, listener, dialog and result code below. The type field
 * selects which of the two list modes is active.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class TalentsListFragment extends BaseTalentsFragment
{
    private static final String TAG = "TalentsListFragment";

    /**
     * 筛选职位
     */
    private static final int INT_FILTER_POSITION_CODE = 1;

    /**
     * 筛选状态
     */
    private static final int INT_FILTER_STATUS_CODE = 2;

    // The tab labels are static, so a label chosen in onActivityResult outlives this instance and
    // is applied by findViews in any later instance within the same process.
    private static String leftTabText = "招聘中的职位";

    private static String rightTabText = "收到的申请";

    // Empty-view texts returned by the EmptyViewController getters. onActivityResult overwrites
    // them for each filter, and because they are static the last choice carries over to new
    // instances.
    private static String title = "还没有招聘中的职位";
    private static String subTitle = "您需要先去";
    private static String buttonText = "发布职位";
    // Current status type. "6" switches request, listener and adapter to the talent-search mode;
    // any other value uses the base class request with a "type" param and JobAdapter. It starts as
    // "1", matching configDefaultParams.
    private String type = "1";
    // Title and category of the position picked in the left filter. Both null means the "不限"
    // placeholder was picked (or nothing yet), in which case the type-6 request sends the titles
    // and categories of every loaded position instead.
    private String positionTitle = null;
    private String positionCategory = null;

    /**
     * 记录当前点击的item
     */
    private Object currentItem;

    /**
     * 加载职位列表是否完毕
     */
    private boolean loadPositionsOver = false;

    // The title bar's left button opens interview management and its right button opens talent
    // search; both take the hosting activity as context.
    @Override
    protected void prepareTitleController()
    {
        titleController = new TitleController(getActivity(), findView(R.id.subTitleBar));

        titleController.setTitleLeft("面试管理", new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                InterviewManageActivity.actionInterviewManage(getActivity());
            }
        });

        titleController.setTitleText("橄榄公社");
        titleController.setTitleRight("搜人才", new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                SearchTalentsActivity.actionSearchTalents(getActivity());
            }
        });

    }

    // Saves the current tab labels so onActivityCreated can restore them after recreation. It
    // returns early when findViews has not yet assigned the tabs, which avoids dereferencing null
    // views.
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (this.leftTab == null || this.rightTab == null)
        {
            return;
        }

        String leftTabText = leftTab.getText() == null ? "" : leftTab.getText().toString().trim();
        String rightTabText = rightTab.getText() == null ? "" : rightTab.getText().toString().trim();

        outState.putString("leftTabText", leftTabText);
        outState.putString("rightTabText", rightTabText);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        // The empty view reads its texts from the static fields through these getters. Its button
        // opens position publishing with an empty argument, and it starts hidden.
        emptyViewController = new EmptyViewController(findView(R.id
                .emptyFragment))
        {
            @Override
            public String getTitle()
            {
                return TalentsListFragment.title;
            }

            @Override
            public String getSubTitle()
            {
                return TalentsListFragment.subTitle;
            }

            @Override
            public String getButtonText()
            {
                return TalentsListFragment.buttonText;
            }

            @Override
            public void performNext()
            {
                NewPositionActivity.actionNewPosition(getActivity(), "");
            }
        };
        emptyViewController.show(false);

        // Restoring the saved labels assumes findViews has already assigned leftTab and rightTab;
        // this happens before control passes to the base class.
        if (savedInstanceState != null)
        {
            leftTab.setText(savedInstanceState.getString("leftTabText"));
            rightTab.setText(savedInstanceState.getString("rightTabText"));
        }

        super.onActivityCreated(savedInstanceState);

    }

    // Adds a down arrow to the end (right) slot of each tab while keeping the other three compound
    // drawables. The same Drawable instance is shared by both tabs.
    @Override
    protected void findViews()
    {
        leftTab = findView(R.id.leftTab);
        rightTab = findView(R.id.rightTab);
        imageViewNewMessageRightTab=findView(R.id.imageViewNewMessageRightTab);

        Resources res = getResources();
        Drawable arrow = res.getDrawable(R.drawable.arrow_down);
        // Bounds must be set by hand because setCompoundDrawables draws with the drawable's
        // existing bounds, unlike the WithIntrinsicBounds variant.
        arrow.setBounds(0, 0, arrow.getIntrinsicWidth(), arrow.getIntrinsicHeight());

        leftTab.setText(leftTabText);
        rightTab.setText(rightTabText);

        // Converts 10dp to pixels for the current screen density; at density 2.0 this gives 20 px,
        // truncated by the int cast.
        leftTab.setCompoundDrawablePadding((int)TypedValue.applyDimension(TypedValue
                .COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()));

        rightTab.setCompoundDrawablePadding((int)TypedValue.applyDimension(TypedValue
                .COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()));

        leftTab.setCompoundDrawables(leftTab.getCompoundDrawables()[0],
                leftTab.getCompoundDrawables()[1], arrow, leftTab.getCompoundDrawables()[3]);

        rightTab.setCompoundDrawables(rightTab.getCompoundDrawables()[0],
                rightTab.getCompoundDrawables()[1], arrow, rightTab
                        .getCompoundDrawables()[3]);

        leftTab.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The position dialog lists the positions field, so it only opens after
                // loadPositions has succeeded. Before that, or when no company is stored, clicks
                // do nothing.
                if (loadPositionsOver)
                {
                    showDialog(INT_FILTER_POSITION_CODE);
                }
            }
        });

        rightTab.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Opening the status dialog also hides the new-message dot on the right tab. The
                // per-status dots inside the dialog are cleared only when an entry is picked.
                showDialog(INT_FILTER_STATUS_CODE);
                imageViewNewMessageRightTab.setVisibility(View.GONE);
            }
        });

    }

    @Override
    protected void configDefaultParams()
    {
        // The default list query is type "1", matching the initial value of the type field.
        params.put("type", "1");
    }

    @Override
    protected BaseArrayAdapter createAdapter()
    {
        // Application lists use JobAdapter with the talents row tag, while type "6" rows are users
        // and need the talents adapter; the type-6 listener calls this lazily when adapter is
        // null.
        if (!type.equals("6"))
        {
            return new JobAdapter(getContext(), JobView.TAG_TALENTS);
        }
        else
        {
            return new SearchTalentsActivity.TalentsAdapter(getContext());
        }

    }

    /**
     * 加载发布的职位列表
     */
    @Override
    protected void loadPositions()
    {
        // Reset first so the left tab stays inert while a reload is in flight.
        loadPositionsOver = false;
        HashMap<String, String> params = new HashMap<String, String>();
        // Without a stored company nothing is requested, and loadPositionsOver stays false.
        if (UserStorage.get().getCompany() != null)
        {
            params.put("company_id", UserStorage.get().getCompany()._id);
            params.put("page", "1");
            // Fetches a single page of up to 200 approved positions; no further pages are
            // requested.
            params.put("pageSize", "200");
            params.put("position_status", "CHECK_SUCCESS");
            // Builds the placeholder "不限" entry with an empty id and null title and category, kept
            // at index 0. Choosing it in the dialog clears the position filter. Elsewhere,
            // positions.size() > 1 therefore means at least one real position was loaded.
            Position position = new Position();
            position.position_name = "不限";
            position._id = "";
            position.position_title = null;
            position.position_category = null;
            // Clearing before adding the placeholder keeps repeated loads from duplicating
            // entries; until the response arrives the list holds only the placeholder.
            positions.clear();
            positions.add(0, position);
            getSpiceManager().execute(new PositionsRequest(params), new BaseListener<PositionResponse>()
            {
                @Override
                protected void onSuccess(PositionResponse positionResponse)
                {
                    super.onSuccess(positionResponse);
                    // Set even when positions is null, so the left tab can open with just the
                    // placeholder. List data is requested through loadData only when positions
                    // actually came back.
                    loadPositionsOver = true;
                    if (positionResponse.positions != null)
                    {
                        positions.addAll(Arrays.asList(positionResponse.positions));
                        Log.d(TAG, "positions num: " + positions.size());
                        loadData();
                    }
                }

                @Override
                public void onFail(String errorMessage)
                {
                    super.onFail(errorMessage);
                }

                @Override
                public void onFinish(PositionResponse positionResponse, SpiceException e)
                {
                    super.onFinish(positionResponse, e);
                }
            });
        }
    }

    // Typed request whose response is parsed as PositionResponse. It is static, so it holds no
    // reference to the fragment.
    public static class PositionsRequest extends BaseRequest<PositionResponse>
    {
        public PositionsRequest(HashMap<String, String> params)
        {
            super(PositionResponse.class);
            setParam(params);
        }

        public String getUrl()
        {
            return "/company/positions";
        }
    }

    @Override
    protected BaseRequest createRequest()
    {
        // For type "6" a fresh params map is built on each call, so the filters held in the shared
        // params field (type, position_id) are not sent. It pages by 10 using the inherited page
        // counter. For other types, the current type is written into the shared params before the
        // base class builds the request.
        BaseRequest request;
        if (type.equals("6"))
        {
            HashMap<String, String> params = new HashMap<>();
            params.put("page", String.valueOf(page));
            params.put("pageSize", "10");
            // With no single position chosen, every loaded position's title and category are sent
            // comma-joined, placeholder included. StringUtils.join writes null entries as empty
            // strings, so [null, "Java", "PHP"] becomes ",Java,PHP".
            if (positionTitle == null && positionCategory == null)
            {
                ArrayList<String> titles = new ArrayList<>();
                ArrayList<String> categorys = new ArrayList<>();
                if (positions != null && positions.size() > 0)
                {
                    for (Position item : positions)
                    {
                        titles.add(item.position_title);
                        categorys.add(item.position_category);
                    }
                }
                if (!titles.isEmpty())
                {
                    params.put("position_title", StringUtils.join(titles.toArray(), ","));
                }
                if (!categorys.isEmpty())
                {
                    params.put("position_category", StringUtils.join(categorys.toArray(), ","));
                }
            }
            else
            {
                // A chosen position may carry only one of title or category; a null one is left
                // out of the query.
                if (positionTitle != null)
                {
                    params.put("position_title", positionTitle);
                }
                if (positionCategory != null)
                {
                    params.put("position_category", positionCategory);
                }
            }

            // Type-6 results come back as UserResponse from the company user search, not as
            // applications.
            request = new SimpleRequest("/company/search_user", params, UserResponse.class);
        }
        else
        {
            // Written on every call because onActivityResult may have changed type since the last
            // request.
            this.params.put("type", type);
            request = super.createRequest();
        }
        return request;
    }

    @Override
    protected BaseListener createListener()
    {
        // The type-6 listener fills the list with users. It creates and binds the adapter itself
        // because onActivityResult leaves adapter null when switching to type "6".
        if (type.equals("6"))
        {
            return new BaseListener<UserResponse>()
            {
                @Override
                protected void onSuccess(UserResponse userResponse)
                {
                    super.onSuccess(userResponse);
                    if (adapter == null)
                    {
                        adapter = createAdapter();
                        getPullToRefreshListView().setAdapter(adapter);
                    }

                    // The first page replaces the rows and later pages append; for example, page 3
                    // adds up to 10 more users after the first 20.
                    if (page == 1)
                    {
                        adapter.refill(userResponse.users);
                    }
                    else
                    {
                        adapter.appendAll(userResponse.users);
                    }
                    // This listener only ever hides the empty view; nothing here shows it for an
                    // empty result.
                    if (adapter.getCount() != 0)
                    {
                        emptyViewController.show(false);
                    }
                }

                @Override
                public void onFinish(UserResponse userResponse, SpiceException e)
                {
                    super.onFinish(userResponse, e);
                    getTitleController().setProgress(100);
                    // A failed or missing response rolls the page counter back so the next
                    // load-more retries the same page; for example, a failure on page 3 sets page
                    // to 2 in both the field and params. Page 1 is never decremented.
                    if ((userResponse == null || !userResponse.isSuccess()) && page > 1)
                    {
                        params.put("page", String.valueOf(--page));
                    }
                    // Runs on success and failure alike, after the progress bar is set to full.
                    loadDataFinish();
                }
            };
        }
        else
        {
            return super.createListener();
        }
    }

    // Applies an action taken on the detail screen to the row last opened through onItemClick.
    // currentItem must be an Apply here or the cast throws. Every branch removes the sticky event
    // so it is not delivered again.
    public void onEvent(ResumeDetailActivity.ResumeDetailEventHandle event)
    {
        // Deleted and accepted applications both leave this list. A refused one stays, but its
        // status becomes "REFUSED" and the rows are redrawn.
        if ("delete".equals(event.action))
        {
            adapter.remove((Apply) currentItem);
            EventBus.getDefault().removeStickyEvent(event);
        }
        else if ("accept".equals(event.action))
        {
            adapter.remove((Apply) currentItem);
            EventBus.getDefault().removeStickyEvent(event);
        }
        else if ("refuse".equals(event.action))
        {
            ((Apply) currentItem).status = "REFUSED";
            adapter.notifyDataSetChanged();
            EventBus.getDefault().removeStickyEvent(event);
        }
        else
        {
            EventBus.getDefault().removeStickyEvent(event);
        }
    }

    // Mirrors the interviewed flag chosen on the detail screen into the clicked Apply: 1 for yes,
    // 0 for no, followed by a redraw. Unknown actions only drop the event.
    public void onEvent(ResumeDetailActivity.ResumeDetailEventHasInterviewed event)
    {
        if ("hasInterviewedYes".equals(event.action))
        {
            ((Apply) currentItem).has_interviewed = 1;
            adapter.notifyDataSetChanged();
            EventBus.getDefault().removeStickyEvent(event);
        }
        else if ("hasInterviewedNo".equals(event.action))
        {
            ((Apply) currentItem).has_interviewed = 0;
            adapter.notifyDataSetChanged();
            EventBus.getDefault().removeStickyEvent(event);
        }
        else
        {
            EventBus.getDefault().removeStickyEvent(event);
        }
    }

    // Same pattern as the interviewed handler, but for the has_called flag: 1 for yes, 0 for no,
    // and unknown actions are only dropped.
    public void onEvent(ResumeDetailActivity.ResumeDetailEventHasCalled event)
    {
        if ("hasCalledYes".equals(event.action))
        {
            ((Apply) currentItem).has_called = 1;
            adapter.notifyDataSetChanged();
            EventBus.getDefault().removeStickyEvent(event);
        }
        else if ("hasCalledNo".equals(event.action))
        {
            ((Apply) currentItem).has_called = 0;
            adapter.notifyDataSetChanged();
            EventBus.getDefault().removeStickyEvent(event);
        }
        else
        {
            EventBus.getDefault().removeStickyEvent(event);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Receives choices from FilterDialogFragment.sendResult, with requestCode and resultCode
        // both equal to the filter code passed to showDialog. Any result restarts paging at page
        // 1, and data must carry the "bundle" extra that sendResult builds.
        super.onActivityResult(requestCode, resultCode, data);
        page = 1;
        params.put("page", "1");
        if (requestCode == INT_FILTER_POSITION_CODE)
        {
            Bundle bundle = data.getBundleExtra("bundle");
            String positionId = bundle.getString("position_id");
            positionTitle = bundle.getString("position_title");
            positionCategory = bundle.getString("position_category");
            String tab_name = bundle.getString("tab_name");

            Log.d(TAG, "onActivityResult, positionId = " + positionId);

            // The static label is updated too, so a recreated fragment shows the same position
            // name in findViews.
            leftTabText = tab_name;
            leftTab.setText(tab_name);

            // An empty id comes from the "不限" placeholder and removes the position filter; for
            // example, picking it after a real position drops position_id from params.
            if (!positionId.equals(""))
            {
                params.put("position_id", positionId);
            }
            else
            {
                if (params.containsKey("position_id"))
                    params.remove("position_id");
            }

            // Old rows are cleared before the new query runs, so results from the previous filter
            // are not shown meanwhile.
            if (adapter != null)
                adapter.clear();

            // More than one entry means at least one real position exists besides the placeholder,
            // so the empty view offers talent search. Otherwise it asks the user to publish a
            // position first.
            if (positions.size() > 1)
            {
                title = "还没有收到求职者的申请";
                subTitle = "您可以先去";
                buttonText = "搜人才";
                emptyViewController.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        SearchTalentsActivity.actionSearchTalents(getContext());
                    }
                });
            }
            else
            {
                title = "还没有招聘中的职位";
                subTitle = "您需要先去";
                buttonText = "发布职位";
                emptyViewController.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        NewPositionActivity.actionNewPosition(getActivity(), "");
                    }
                });
            }

            // The texts are pushed to the existing controller explicitly, in addition to being
            // kept in the static fields its getters return.
            emptyViewController.setTitle(title);
            emptyViewController.setSubTitle(subTitle);
            emptyViewController.setButtonText(buttonText);

            // Reruns the list query with the updated position filter and page 1.
            fetchData();
        }
        else
        {
            // Status branch: the chosen type decides the request, the listener and which adapter
            // class shows the rows.
            Bundle bundle = data.getBundleExtra("bundle");
            type = bundle.getString("type");
            String tab_name = bundle.getString("tab_name");

            Log.d(TAG, "onActivityResult, type = " + type);

            rightTabText = tab_name;
            rightTab.setText(tab_name);

            // The old adapter is discarded because JobAdapter and the talents adapter hold
            // different row types.
            if (adapter != null)
            {
                adapter.clear();
                adapter = null;
            }

            // For type "6", adapter stays null and the type-6 listener creates a talents adapter
            // on its first success. Other types get a new JobAdapter that is told the type.
            if (!type.equals("6"))
            {
                adapter = createAdapter();
                getPullToRefreshListView().setAdapter(adapter);

                ((JobAdapter) adapter).setType(type);

            }

            // Each known type gets its own empty-view title when real positions exist, and all of
            // them fall back to the publish-position prompt when only the placeholder is loaded. A
            // type outside "1", "2", "3" and "6" keeps the previous texts.
            if (type.equals("1"))
            {
                if (positions.size() > 1)
                {
                    title = "还没有收到求职者的申请";
                    subTitle = "您可以先去";
                    buttonText = "搜人才";
                    emptyViewController.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            SearchTalentsActivity.actionSearchTalents(getContext());
                        }
                    });
                }
                else
                {
                    title = "还没有招聘中的职位";
                    subTitle = "您需要先去";
                    buttonText = "发布职位";
                    emptyViewController.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            NewPositionActivity.actionNewPosition(getActivity(), "");
                        }
                    });
                }
            }
            else if (type.equals("2"))
            {
                if (positions.size() > 1)
                {
                    title = "还没有发出过邀请";
                    subTitle = "您可以先去";
                    buttonText = "搜人才";
                    emptyViewController.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            SearchTalentsActivity.actionSearchTalents(getContext());
                        }
                    });
                }
                else
                {
                    title = "还没有招聘中的职位";
                    subTitle = "您需要先去";
                    buttonText = "发布职位";
                    emptyViewController.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            NewPositionActivity.actionNewPosition(getActivity(), "");
                        }
                    });
                }
            }
            else if (type.equals("3"))
            {
                if (positions.size() > 1)
                {
                    title = "还没有双方确认的人才";
                    subTitle = "您可以先去";
                    buttonText = "搜人才";
                    emptyViewController.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            SearchTalentsActivity.actionSearchTalents(getContext());
                        }
                    });
                }
                else
                {
                    title = "还没有招聘中的职位";
                    subTitle = "您需要先去";
                    buttonText = "发布职位";
                    emptyViewController.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            NewPositionActivity.actionNewPosition(getActivity(), "");
                        }
                    });
                }
            }
            else if (type.equals("6"))
            {
                if (positions.size() > 1)
                {
                    title = "暂时没有找到符合的人才";
                    subTitle = "您可以先去";
                    buttonText = "搜人才";
                    emptyViewController.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            SearchTalentsActivity.actionSearchTalents(getContext());
                        }
                    });
                }
                else
                {
                    title = "还没有招聘中的职位";
                    subTitle = "您需要先去";
                    buttonText = "发布职位";
                    emptyViewController.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            NewPositionActivity.actionNewPosition(getActivity(), "");
                        }
                    });
                }
            }

            emptyViewController.setTitle(title);
            emptyViewController.setSubTitle(subTitle);
            emptyViewController.setButtonText(buttonText);

            // Reruns the query with the new type; for type "6" this goes through the search
            // request built in createRequest.
            fetchData();
        }
    }

    // The code becomes the dialog's target request code. That code both decides which list the
    // dialog shows and is passed back into onActivityResult.
    private void showDialog(int code)
    {
        DialogFragment newFragment = new FilterDialogFragment();
        newFragment.setTargetFragment(this, code);
        newFragment.show(getActivity().getSupportFragmentManager(), "FilterDialogFragment");
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
    {
        // The clicked item is kept so the EventBus handlers know which row to update after the
        // detail screen reports back.
        currentItem = adapterView.getItemAtPosition(position);
        if (currentItem instanceof Apply)
        {
            Apply apply = (Apply) (currentItem);
            // Unread applications are marked read on the server in the background, and locally at
            // once without waiting for the response, so the row redraws as read even if that
            // request fails.
            if (apply.is_read == 0)
            {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("apply_id", apply._id);
                getSpiceManager().execute(new SimpleRequest("/company/read_apply", params, BaseResponse.class), new BaseListener<BaseResponse>()
                {
                    @Override
                    protected void onSuccess(BaseResponse baseResponse)
                    {
                        super.onSuccess(baseResponse);
                    }

                    @Override
                    public void onFail(String errorMessage)
                    {
                        super.onFail(errorMessage);
                    }
                });
                apply.is_read = 1;
                adapter.notifyDataSetChanged();
            }
            // The whole Apply is serialized into the bundle for the detail screen, whereas a User
            // is opened by id only.
            Bundle bundle = new Bundle();
            bundle.putSerializable("apply", apply);
            ResumeDetailActivity.actionDetail(getActivity(), bundle);
        }
        else if (currentItem instanceof User)
        {
            // 跳转到简历详情
            User selectUser = (User) (currentItem);
            ResumeDetailActivity.actionDetail(getActivity(), selectUser._id);
        }
    }

    @Override
    protected int getLayoutResource()
    {
        return R.layout.com_tab_pull_list_layout;
    }

    @Override
    protected void bindAdapter()
    {
        // Attaches the current adapter to the list; unbindAdapter detaches it without discarding
        // the adapter field.
        getPullToRefreshListView().setAdapter(adapter);
    }

    @Override
    protected void unbindAdapter()
    {
        getPullToRefreshListView().setAdapter(null);
    }

    // One dialog class serves both filters. Which list it shows depends on the target request code
    // set by showDialog, and its result goes straight to the target fragment.
    public static class FilterDialogFragment extends DialogFragment
    {

        private ListView listView;

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View choseTypeView = inflater.inflate(R.layout.dialog_filter, null);
            listView = (ListView) choseTypeView.findViewById(R.id.filterList);
            display();
            builder.setView(choseTypeView);
            return builder.create();
        }

        public void display()
        {
            if (getTargetRequestCode() == INT_FILTER_POSITION_CODE)
            {
                // The adapter wraps the target fragment's positions list itself, so the rows are
                // whatever loadPositions has put there, each displayed through Position's
                // toString.
                ArrayAdapter<Position> positionAdapter = new ArrayAdapter<Position>(getActivity(), android.R.layout.simple_list_item_1, ((TalentsListFragment) getTargetFragment()).positions);
                listView.setAdapter(positionAdapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
                {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
                    {
                        Position item = (Position) (adapterView.getAdapter().getItem(position));
                        Bundle bundle = new Bundle();
                        bundle.putString("position_id", item._id);
                        bundle.putString("position_title", item.position_title);
                        bundle.putString("position_category", item.position_category);
                        // The placeholder maps back to the default left tab label; other positions
                        // use their own name as the tab label.
                        bundle.putString("tab_name", item.position_name.equals("不限") ? "招聘中的职位" : item.position_name);
                        sendResult(bundle, INT_FILTER_POSITION_CODE);
                        getDialog().dismiss();
                    }
                });
            }
            else
            {
                // Four fixed status entries. Their codes are the type values read by
                // onActivityResult and createRequest, and their labels become the right tab text.
                ArrayList<ApplyStatus> listItem = new ArrayList<>();
                listItem.add(new ApplyStatus("1", "收到的申请"));
                listItem.add(new ApplyStatus("2", "发出的邀请"));
                listItem.add(new ApplyStatus("3", "双方已确认"));
                listItem.add(new ApplyStatus("6", "推荐人才"));
                ArrayAdapter<ApplyStatus> applyStatusAdapter = new ArrayAdapter<ApplyStatus>(getActivity(), R.layout.my_custumer_spinner_item_1, listItem)
                {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent)
                    {
                        // Inflates a fresh row on every call rather than reusing convertView. The
                        // new-message dot is shown only for types "1" and "3" when the matching
                        // NewMessageIconManager flag is set.
                        ApplyStatus applyStatusItem = getItem(position);
                        LinearLayout linearLayout = new LinearLayout(getContext());
                        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(getContext().LAYOUT_INFLATER_SERVICE);
                        inflater.inflate(R.layout.my_custumer_spinner_item_1, linearLayout, true);
                        TextView textView = (TextView) linearLayout.findViewById(R.id.textView_in_item);
                        ImageView imageView_new_message = (ImageView) linearLayout.findViewById(R.id.ic_new_message_in_item);
                        textView.setText(applyStatusItem.content);
                        if("1".equals(applyStatusItem.type))
                        {
                            if(NewMessageIconManager.getInstance().getNewPositionApplyedByUser())
                            {
                                imageView_new_message.setVisibility(View.VISIBLE);
                            }
                        }
                        else if("3".equals(applyStatusItem.type))
                        {
                            if(NewMessageIconManager.getInstance().getNewPositionAccepedByUser())
                            {
                                imageView_new_message.setVisibility(View.VISIBLE);
                            }
                        }
                        return linearLayout;
                    }
                };
                listView.setAdapter(applyStatusAdapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
                {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
                    {
                        ApplyStatus item = (ApplyStatus) (adapterView.getAdapter().getItem(position));
                        // Picking an entry hides its dot and clears the matching manager flag, so
                        // the dot stays hidden the next time the dialog opens.
                        view.findViewById(R.id.ic_new_message_in_item).setVisibility(View.GONE);
                        if("1".equals(item.type))
                        {
                            if(NewMessageIconManager.getInstance().getNewPositionApplyedByUser())
                            {
                                NewMessageIconManager.getInstance().setNewPositionApplyedByUser(false);
                            }
                        }
                        else if("3".equals(item.type))
                        {
                            if(NewMessageIconManager.getInstance().getNewPositionAccepedByUser())
                            {
                                NewMessageIconManager.getInstance().setNewPositionAcceptedByUser(false);
                            }
                        }
                        Bundle bundle = new Bundle();
                        bundle.putString("type", item.type);
                        bundle.putString("tab_name", item.content);
                        sendResult(bundle, INT_FILTER_STATUS_CODE);
                        getDialog().dismiss();
                    }
                });
            }
        }

        /**
         * Calls the target fragment's onActivityResult directly, with the target request code as
         * requestCode and the given code as resultCode; nothing passes through the activity.
         */
        private void sendResult(Bundle bundle, int resultCode)
        {
            Intent intent = new Intent();
            intent.putExtra("bundle", bundle);
            getTargetFragment().onActivityResult(getTargetRequestCode(), resultCode, intent);
        }

    }

    // Pairs a status type code with its display label. toString returns the label, which is what
    // ArrayAdapter uses for an item's text.
    public static class ApplyStatus
    {
        public String type;
        public String content;

        public ApplyStatus(String _type, String _content)
        {
            type = _type;
            content = _content;
        }

        public String toString()
        {
            return content;
        }
    }

}
