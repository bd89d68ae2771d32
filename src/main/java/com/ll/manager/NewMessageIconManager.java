package com.ll.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.ll.App;
import com.ll.push.PushMessageReceiver;

import de.greenrobot.event.EventBus;

public class NewMessageIconManager {

    public static class ForceLogoutEvent {

    }

    private boolean replyArrived;

    private static NewMessageIconManager sInstance;

    public static NewMessageIconManager getInstance() {
        if (sInstance == null) {
            sInstance = new NewMessageIconManager();
        }
        return sInstance;
    }

    public static class NewMessageIconUpdateEvent {

    }

    public NewMessageIconManager() {
        EventBus.getDefault().register(this);
    }

    public void onEvent(PushMessageReceiver.PushMessage msg) {
        if ("POSITION_OFFERED".equals(msg.getType())) {
            setNewPositionOffered(true);
        } else if ("POSITION_ACCEPT".equals(msg.getType())) {
            setNewPositionAccepted(true);
        } else if ("POSITION_INTERVIEW".equals(msg.getType())) {
            setNewPositionInterviewed(true);
        } else if ("REPLY_ARRIVED".equals(msg.getType())) {
            setReplyArrived(true);
        } else if ("USER_LOGOUT".equals(msg.getType())) {
            forceQuit(true);
        } else if ("USER_APPLY".equals(msg.getType())) {
            setNewPositionApplyedByUser(true);
        } else if ("USER_ACCEPT".equals(msg.getType())) {
            setNewPositionAcceptedByUser(true);
        }
    }

    public void forceQuit(boolean value) {
        notifyObserversLogout();
    }

    private SharedPreferences getPref() {
        return getContext().getSharedPreferences("new_message_icon", Context.MODE_PRIVATE);
    }

    public void setNewPositionAccepted(boolean value) {
        getPref().edit().putBoolean("newPositionAccepted", value).commit();
        notifyObservers();
    }

    public boolean getNewPositionAccepted() {
        return getPref().getBoolean("newPositionAccepted", false);
    }

    public void setNewPositionInterviewed(boolean value) {
        getPref().edit().putBoolean("newPositionInterviewed", value).commit();
        notifyObservers();
    }

    public boolean getNewPositionInterviewed() {
        return getPref().getBoolean("newPositionInterviewed", false);
    }

    public boolean getNewPositionOffered() {
        return getPref().getBoolean("newPositionOffered", false);
    }

    public void setNewPositionOffered(boolean value) {
        getPref().edit().putBoolean("newPositionOffered", value).commit();
        notifyObservers();
    }

    public boolean getNewPositionApplyedByUser() {
        return getPref().getBoolean("newPositionApplyedByUser", false);
    }

    public void setNewPositionApplyedByUser(boolean value) {
        getPref().edit().putBoolean("newPositionApplyedByUser", value).commit();
        notifyObservers();
    }

    public boolean getNewPositionAccepedByUser() {
        return getPref().getBoolean("newPositionAcceptedByUser", false);
    }

    public void setNewPositionAcceptedByUser(boolean value) {
        getPref().edit().putBoolean("newPositionAcceptedByUser", value).commit();
        notifyObservers();
    }

    public void clearAll() {
        getPref().edit().clear().commit();
        notifyObservers();
    }

    private void notifyObservers() {
        EventBus.getDefault().postSticky(new NewMessageIconUpdateEvent());
    }

    private void notifyObserversLogout() {
        EventBus.getDefault().postSticky(new ForceLogoutEvent());
    }

    public Context getContext() {
        return App.getInstance();
    }

    public void setReplyArrived(boolean replyArrived) {
        getPref().edit().putBoolean("newReplyArrived", replyArrived).commit();
        notifyObservers();
    }

    public boolean isReplyArrived() {
        return getPref().getBoolean("newReplyArrived", false);
    }

}
