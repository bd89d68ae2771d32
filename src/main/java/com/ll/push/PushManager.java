/*
 * Registers this device's push installation id with the server for the signed-in user. The single
 * instance subscribes itself to the EventBus when it is built. A login event stores the user or
 * business user id as unregistered and calls findAndRegister. That sends an update_device_token
 * request in the background for every id not yet marked, and marks an id true once the server
 * answers with success. A logout event clears the map, so the next login registers from scratch.
 */
package com.ll.push;

import android.os.AsyncTask;

import com.avos.avoscloud.AVInstallation;
import com.ll.App;
import com.ll.ui.LoginActivity;
import com.ll.ui.enterprise.ClientType;
import com.soldavio.network.NetworkService;
import com.soldavio.request.SimpleRequest;
import com.soldavio.response.BaseResponse;
import com.soldavio.storage.UserStorage;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PushManager {
    private static volatile PushManager pushManager;

    private SimpleRequest<BaseResponse> updateUserDeviceTokenRequest;
    private SimpleRequest<BaseResponse> updateBusinessUserDeviceTokenRequest;
    /**
     * Maps user id to whether the server has accepted this device's token for it; false means
     * registration is pending or failed.
     */
    private final ConcurrentHashMap<String, Boolean> registration = new ConcurrentHashMap<>();

    /**
     * Creates the instance on first call; because the constructor registers with the default
     * EventBus, the onEvent handlers only run once get has been called.
     */
    public static PushManager get() {
        if (pushManager == null) {
            pushManager = new PushManager();
        }

        return pushManager;
    }

    public PushManager() {
        EventBus.getDefault().register(this);
    }

    /**
     * Enterprise clients register the business user id, all others the plain user id; if the
     * stored login is not valid, nothing is registered.
     */
    public void onEvent(LoginActivity.LoginEvent event) {
        if (UserStorage.get().getClientType() == ClientType.ENTERPRISE) {
            if (UserStorage.get().isLoginValid()) {
                onLogin(UserStorage.get().getBussinessUserId());
            }
        } else {
            if (UserStorage.get().isLoginValid()) {
                onLogin(UserStorage.get().getUserId());
            }
        }
    }

    /**
     * Clears pending and done registrations only when storage confirms the login is gone.
     */
    public void onEvent(LoginActivity.LogoutEvent event) {
        if (!UserStorage.get().isLoginValid()) {
            onLogout();
        }
    }

    public void onLogin(String newUserId) {
        // Resets the id to false even if it was registered before, so each login sends the token
        // again.
        registration.put(newUserId, false);
        findAndRegister();
    }

    public void onLogout() {
        registration.clear();
    }

    /**
     * Walks every entry, so ids whose earlier registration failed and stayed false are retried
     * whenever another login calls this.
     */
    public void findAndRegister() {
        for (Map.Entry<String, Boolean> entry : registration.entrySet()) {
            if (!entry.getValue()) {
                registerForUserId(entry.getKey());
            }
        }
    }

    public void registerForUserId(final String userId) {
        // The installation is saved in the background and its id is read right away, so the id
        // sent is whatever the current installation holds at this point.
        AVInstallation.getCurrentInstallation().saveInBackground(); // 保存installation
        String installationId = AVInstallation.getCurrentInstallation().getInstallationId();

        HashMap<String, String> param = new HashMap<>();
        param.put("user_id", userId);
        param.put("device_token", installationId);
        param.put("device_type", "android");

        // The client type picks the company or user endpoint, and each request gets a fresh
        // RestTemplate.
        if (UserStorage.get().getClientType() == ClientType.ENTERPRISE) {
            updateBusinessUserDeviceTokenRequest = new SimpleRequest<>("/company/update_device_token", param, BaseResponse.class);
            updateBusinessUserDeviceTokenRequest.setRestTemplate(NetworkService.createNewRestTemplate());
        } else {
            updateUserDeviceTokenRequest = new SimpleRequest<>("/user/update_device_token", param, BaseResponse.class);
            updateUserDeviceTokenRequest.setRestTemplate(NetworkService.createNewRestTemplate());
        }
        // Copying the fields into final locals lets the background task keep the requests built by
        // this call, even if a later call replaces the fields first.
        final SimpleRequest<BaseResponse> businessRequest = updateBusinessUserDeviceTokenRequest;
        final SimpleRequest<BaseResponse> userRequest = updateUserDeviceTokenRequest;

        new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... params) {
                try {
                    BaseResponse response;
                    if (UserStorage.get().getClientType() == ClientType.ENTERPRISE) {
                        response = businessRequest.loadDataFromNetwork();
                    } else {
                        response = userRequest.loadDataFromNetwork();
                    }
                    // A non-success reply is turned into an exception, so network errors and
                    // server rejections both reach onPostExecute as an Exception.
                    if (!response.isSuccess()) throw new Exception("error");
                    else return null;
                } catch (Exception e) {
                    e.printStackTrace();
                    return e;
                }
            }

            @Override
            protected void onPostExecute(Object o) {
                // On failure the id stays false and is retried only by a later findAndRegister.
                if (o instanceof Exception) {
                    /**
                     * TODO:如果注册失败, 需要重试哪?
                     */
                } else {
                    registration.put(userId, true);// 标注已经注册过userid
                }
            }
        }.execute();

    }

    public void dismissNotifications() {
        PushMessageReceiver.dismissNotifications(App.getInstance());
    }
}
