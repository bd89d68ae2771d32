/*
 * Renders the current user's work experiences as rows in a LinearLayout and handles taps on them.
 * populateValues() reads the stored user, sorts current jobs first and adds clickable rows.
 * Tapping a row opens the experience editor; tapping its current/earlier label sends a delete
 * request, and on success the returned user is stored and the list rebuilt. populateValues(User)
 * draws a given user's entries with a different row layout and no click handling.
 */
package com.ll.ui.controllers;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ll.R;
import com.ll.model.FriendUser;
import com.ll.ui.frameworks.ActionBarAware;
import com.ll.ui.tab.setting.profile.AddExperienceActivity;
import com.soldavio.model.User;
import com.soldavio.request.BaseListener;
import com.soldavio.request.SimpleRequest;
import com.soldavio.response.UserResponse;
import com.soldavio.storage.UserStorage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;

public class ExperienceListController implements View.OnClickListener {

    private final LinearLayout list;
    private final Activity context;
    private final SpiceManagerProvider spiceManagerProvider;
    /**
     * Request code passed to the experience editor that is started for a tapped row.
     */
    private final static int REQ_ADD_EXPERIENCE = 5;
    private ActionBarAware actionBarAware;

    public ExperienceListController(Activity context, SpiceManagerProvider spiceManagerProvider, LinearLayout list) {
        // actionBarAware stays null when the activity does not implement ActionBarAware; it is
        // handed to the delete request's listener.
        if (context instanceof ActionBarAware)
            actionBarAware = (ActionBarAware) context;

        this.context = context;
        this.spiceManagerProvider = spiceManagerProvider;
        this.list = list;
    }

    /**
     * java.util.Observable only notifies observers after setChanged, so both overrides set it
     * first and every notifyObservers call reaches the registered observers.
     */
    private Observable observable = new Observable() {
        @Override
        public void notifyObservers() {
            setChanged();
            super.notifyObservers();
        }

        @Override
        public void notifyObservers(Object data) {
            setChanged();
            super.notifyObservers(data);
        }
    };

    public Observable getObservable() {
        return observable;
    }

    public void populateValues() {
        User user = UserStorage.get().loadUser();
        // With no stored user the existing rows are left untouched.
        if (user != null) {
            list.removeAllViews();
            List<FriendUser.WorkExperiences> workExperiencesList = new ArrayList<FriendUser.WorkExperiences>(Arrays.asList(user.work_experiences));
            // Sorts descending by is_current: an entry with 1 comes before one with 0, and
            // Collections.sort is stable, so equal entries keep their array order.
            Collections.sort(workExperiencesList, new Comparator<FriendUser.WorkExperiences>() {
                @Override
                public int compare(FriendUser.WorkExperiences lhs, FriendUser.WorkExperiences rhs) {
                    return rhs.is_current - lhs.is_current;
                }
            });
            for (FriendUser.WorkExperiences experience : workExperiencesList) {
                View view = LayoutInflater.from(context).inflate(R.layout.user_detail_list_item, list, false);
                TextView textViewCurrent = (TextView) view.findViewById(R.id.textViewCurrent);
                TextView textViewTitle = (TextView) view.findViewById(R.id.textViewTitle);
                TextView textViewExperience = (TextView) view.findViewById(R.id.textViewExperience);
                TextView textViewCompany = (TextView) view.findViewById(R.id.textViewCompany);
                // Both the row and its label carry the experience as tag and this as listener;
                // onClick tells them apart by view id.
                view.setOnClickListener(this);
                textViewCurrent.setOnClickListener(this);
                view.setTag(experience);
                textViewCurrent.setTag(experience);
                // A positive is_current shows the label 当前 (current), otherwise 之前 (earlier).
                textViewCurrent.setText(experience.is_current > 0 ? "当前" : "之前");
                textViewTitle.setText(experience.title);
                textViewExperience.setText(experience.year);
                textViewCompany.setText(experience.company);
                list.addView(view);
            }
        }


    }

    /**
     * Unlike populateValues(), takes the user directly and dereferences it without a null check,
     * sets no click listeners and appends 年 (year) to the year text.
     */
    public void populateValues(User user) {
        list.removeAllViews();
        List<FriendUser.WorkExperiences> workExperiencesList = new ArrayList<FriendUser.WorkExperiences>(Arrays.asList(user.work_experiences));
        Collections.sort(workExperiencesList, new Comparator<FriendUser.WorkExperiences>() {
            @Override
            public int compare(FriendUser.WorkExperiences lhs, FriendUser.WorkExperiences rhs) {
                return rhs.is_current - lhs.is_current;
            }
        });
        for (FriendUser.WorkExperiences experience : workExperiencesList) {
            View view = LayoutInflater.from(context).inflate(R.layout.user_detail_list_item_job, list, false);
            TextView textViewCurrent = (TextView) view.findViewById(R.id.textViewCurrent);
            TextView textViewTitle = (TextView) view.findViewById(R.id.textViewTitle);
            TextView textViewExperience = (TextView) view.findViewById(R.id.textViewExperience);
            TextView textViewCompany = (TextView) view.findViewById(R.id.textViewCompany);
            view.setTag(experience);
            textViewCurrent.setTag(experience);
            textViewCurrent.setText(experience.is_current > 0 ? "当前" : "之前");
            textViewTitle.setText(experience.title);
            textViewExperience.setText(experience.year + "年");
            textViewCompany.setText(experience.company);
            list.addView(view);
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Matches only a view whose id is textViewContainer, e.g. a row root carrying that id;
            // other ids fall through the switch.
            case R.id.textViewContainer:
                if (v.getTag() instanceof FriendUser.WorkExperiences) {
                    FriendUser.WorkExperiences tag = (FriendUser.WorkExperiences) v.getTag();
                    AddExperienceActivity.actionEditExperienceForResult(context, tag._id, REQ_ADD_EXPERIENCE);
                }
                break;
            case R.id.textViewCurrent:
                if (v.getTag() instanceof FriendUser.WorkExperiences) {
                    FriendUser.WorkExperiences tag = (FriendUser.WorkExperiences) v.getTag();
                    // The request names both the signed-in user id from UserStorage and the tapped
                    // experience's _id.
                    HashMap<String, String> param = new HashMap<String, String>();
                    param.put("user_id", UserStorage.get().getUserId());
                    param.put("experience_id", tag._id);
                    spiceManagerProvider.getSpiceManager().execute(new SimpleRequest("/user/delete_work_experience", param, UserResponse.class), new BaseListener<UserResponse>(actionBarAware) {
                        @Override
                        protected void onSuccess(UserResponse userResponse) {
                            // The stored user is replaced only when the response carries one, yet
                            // the list is rebuilt from storage either way.
                            if (userResponse.user != null)
                                UserStorage.get().saveUser(userResponse.user);
                            populateValues();
                        }
                    });
                }
                break;
        }
    }
}
