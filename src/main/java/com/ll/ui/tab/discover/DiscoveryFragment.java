/*
 * Shows the discover screen's entry buttons and routes each tap. The nearby, same-title and
 * same-hometown buttons open DiscoveryActivity with a bundle holding a FriendRequest type name and
 * a title. The event button opens EventActivity. The two remaining buttons open fixed URLs in
 * WebActivity. The title controller and button listeners are set up in onActivityCreated, after
 * onCreateView has set the content view.
 */
package com.ll.ui.tab.discover;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.ll.R;
import com.ll.request.FriendRequest;
import com.ll.ui.frameworks.BaseFragment;
import com.ll.ui.frameworks.WebActivity;
import com.soldavio.widget.TitleController;

public class DiscoveryFragment extends BaseFragment implements View.OnClickListener{

    private Button nearBy;
    private Button peer;
    private Button fellow;
    private Button event;
    private Button creditGame;
    private Button springFestivalParty;
    private TitleController titleController;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_discover,container,false);
        setContentView(view);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        prepareTitleController();
        findViews();
    }

    @Override
    public TitleController getTitleController() {
        // Returns null until onActivityCreated has run prepareTitleController.
        return titleController;
    }

    private void prepareTitleController() {
        // Bound to the layout's sub title bar rather than a main title bar.
        titleController = new TitleController(getActivity(),findView(R.id.subTitleBar));
        titleController.setTitleLeft(0,null);
        titleController.setTitleText("发现");
    }

    private void findViews(){
        nearBy = findView(R.id.nearBy);
        peer = findView(R.id.peer);
        fellow = findView(R.id.fellow);
        event = findView(R.id.event);
        creditGame = findView(R.id.creditGame);
        springFestivalParty = findView(R.id.springFestivalParty);

        // The fragment itself handles every click, with onClick branching on the view id.
        nearBy.setOnClickListener(this);
        peer.setOnClickListener(this);
        fellow.setOnClickListener(this);
        event.setOnClickListener(this);
        creditGame.setOnClickListener(this);
        springFestivalParty.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the three friend cases fill this bundle; the other cases launch screens that take
        // no bundle.
        Bundle b = new Bundle();
        switch (v.getId()){
            case R.id.nearBy:
                // The enum name becomes DiscoveryActivity's fragment tag and the FriendFragment
                // argument "type".
                b.putString("type", FriendRequest.RequestType.NEARBY.name());
                b.putString("title","附近");
                actionShowFriend(b);
                break;
            case R.id.peer:
                b.putString("type", FriendRequest.RequestType.SAME_TITLE.name());
                b.putString("title","同行");
                actionShowFriend(b);
                break;
            case R.id.fellow:
                b.putString("type", FriendRequest.RequestType.SAME_HOMETOWN.name());
                b.putString("title","老乡");
                actionShowFriend(b);
                break;
            case R.id.event:
                // Launched without arguments; EventActivity sets its own title.
                EventActivity.actionShow(getActivity());
                break;
            case R.id.creditGame:
                // Opened through the generic WebActivity, unlike activity pages, which use
                // ActivitiesWebActivity.
                WebActivity.actionViewUrl(getActivity(),"http://mobile.events.example/credit/draw_lottery","抽奖");
                break;
            case R.id.springFestivalParty:
                WebActivity.actionViewUrl(getActivity(),"http://mobile.events.example/activity/chunwan","打工春晚");
                break;
        }
    }

    private void actionShowFriend(Bundle data) {
        // The bundle travels as the "arg" extra, the key DiscoveryActivity reads for both title
        // and fragment setup.
        Intent it = new Intent(getActivity(), DiscoveryActivity.class);
        it.putExtra("arg",data);
        getActivity().startActivity(it);
    }
}
