/*
 * Screen for managing interviews: the activity sets its title and hosts one PlaceHolderFragment,
 * which reuses the paged list from BaseTalentsFragment. Two tabs switch the request's type between
 * 4 and 5 and reload the list. Tapping an application opens its detail screen with the whole Apply
 * and keeps that item. The onEvent handlers then copy the interviewed or called answer from the
 * detail screen's events onto that Apply and redraw the list.
 */
package com.ll.ui.enterprise.tab.talents;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.ll.R;
import com.ll.model.Apply;
import com.ll.ui.adapters.JobAdapter;
import com.ll.ui.controllers.EmptyViewController;
import com.ll.ui.enterprise.tab.talents.resume.ResumeDetailActivity;
import com.ll.ui.enterprise.tab.talents.views.JobView;
import com.ll.ui.frameworks.BaseActivity;

import de.greenrobot.event.EventBus;

public class InterviewManageActivity extends BaseActivity {
    public InterviewManageActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prepareTitleBar();

        // Only added on a fresh start; after recreation the fragment manager restores the existing
        // fragment, so adding it again would duplicate it.
        if (savedInstanceState == null) {
            Fragment newFragment = new PlaceHolderFragment();
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(android.R.id.content, newFragment)
                    .commit();
        }
    }

    private void prepareTitleBar() {
        getTitleController().setTitleText("面试管理");
    }

    public static void actionInterviewManage(Context context) {
        Intent it = new Intent(context, InterviewManageActivity.class);
        context.startActivity(it);
    }

    public static class PlaceHolderFragment extends BaseTalentsFragment {
        /**
         * Last clicked list item, which the event handlers update.
         */
        private Object item;

        @Override
        public void onActivityCreated(@Nullable Bundle savedInstanceState) {
            // Assigned before super.onActivityCreated because the base class's first load already
            // uses emptyViewController.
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

                }
            };
            super.onActivityCreated(savedInstanceState);
        }

        @Override
        protected void prepareTitleController() {
            // Shares the hosting activity's title bar, so the base class's progress updates appear
            // there.
            titleController = ((BaseActivity) getActivity()).getTitleController();
        }

        @Override
        protected void loadPositions() {
        }

        @Override
        protected void findViews() {
            leftTab = findView(R.id.leftTab);
            rightTab = findView(R.id.rightTab);

            leftTab.setText("待面试");
            rightTab.setText("已过期");
            // The left tab starts selected, matching type 4 from configDefaultParams.
            leftTab.setSelected(true);
            rightTab.setSelected(false);

            leftTab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    leftTab.setSelected(true);
                    rightTab.setSelected(false);
                    // Each tab sets type and then reloads from page 1, replacing the list.
                    params.put("type", "4");
                    PlaceHolderFragment.this.reloadData();
                }
            });

            rightTab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    leftTab.setSelected(false);
                    rightTab.setSelected(true);
                    params.put("type", "5");
                    PlaceHolderFragment.this.reloadData();
                }
            });
        }

        @Override
        protected void configDefaultParams() {
            // The default type matches the left tab, which starts selected.
            params.put("type", "4");
        }

        @Override
        protected JobAdapter createAdapter() {
            return new JobAdapter(getContext(), JobView.TAG_INTERVIEW_MANAGE);
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Kept so that a later event from the detail screen can update this same row.
            item = parent.getItemAtPosition(position);
            if (item instanceof Apply) {
                Apply apply = (Apply) item;
                Bundle bundle = new Bundle();
                // Passes the whole Apply, whereas the base class passes only the user id.
                bundle.putSerializable("apply", apply);
                ResumeDetailActivity.actionDetail(getActivity(), bundle);
            }
        }

        /**
         * hasInterviewedYes sets has_interviewed to 1 and hasInterviewedNo sets it to 0, then the
         * list is redrawn; every branch removes the sticky event so it is not delivered again.
         */
        public void onEvent(ResumeDetailActivity.ResumeDetailEventHasInterviewed event) {
            if ("hasInterviewedYes".equals(event.action)) {
                ((Apply) item).has_interviewed = 1;
                adapter.notifyDataSetChanged();
                EventBus.getDefault().removeStickyEvent(event);
            } else if ("hasInterviewedNo".equals(event.action)) {
                ((Apply) item).has_interviewed = 0;
                adapter.notifyDataSetChanged();
                EventBus.getDefault().removeStickyEvent(event);
            } else {
                EventBus.getDefault().removeStickyEvent(event);
            }
        }

        /**
         * Same pattern for has_called, driven by hasCalledYes and hasCalledNo.
         */
        public void onEvent(ResumeDetailActivity.ResumeDetailEventHasCalled event) {
            if ("hasCalledYes".equals(event.action)) {
                ((Apply) item).has_called = 1;
                adapter.notifyDataSetChanged();
                EventBus.getDefault().removeStickyEvent(event);
            } else if ("hasCalledNo".equals(event.action)) {
                ((Apply) item).has_called = 0;
                adapter.notifyDataSetChanged();
                EventBus.getDefault().removeStickyEvent(event);
            } else {
                EventBus.getDefault().removeStickyEvent(event);
            }
        }
    }
}
