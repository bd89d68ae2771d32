/*
 * Builds a paged request that finds other users who are nearby, share the signed-in user's job
 * title, or share their hometown region. The type picks the URL path, and the last two types share
 * one search path and differ only in parameters. Title or region filters come from the locally
 * stored user when the request is built. loadDataFromNetwork adds the current coordinates just
 * before the base class sends the request.
 */
package com.ll.request;

import android.util.Pair;

import com.ll.manager.BaseLocationManager;
import com.ll.response.FriendResponse;
import com.soldavio.model.User;
import com.soldavio.request.BaseRequest;
import com.soldavio.storage.UserStorage;

import java.util.HashMap;

public class FriendRequest extends BaseRequest<FriendResponse> {
    /**
     * Each constant's toString returns its request path, which getUrl uses directly.
     */
    public static enum RequestType {
        NEARBY { // 附近的圈儿友
            public String toString() {
                return "/user/nearby";
            }
        },
        SAME_TITLE { // 同工种圈儿友.
            public String toString() {
                return "/user/search";
            }
        },
        SAME_HOMETOWN { // 同家乡圈儿友.
            public String toString() {
                return "/user/search";
            }
        };
    }

    private final RequestType type;

    public FriendRequest(RequestType type, Integer page, String userId) {
        super(FriendResponse.class);
        this.type = type;

        HashMap<String, Object> param = new HashMap<>();
        if (userId != null) {
            param.put("user_id", userId);
        }
        param.put("page", page);
        // Page size is fixed at 10 for every type.
        param.put("pageSize", 10);
        switch (type) {
            case NEARBY: {
                break;
            }
            case SAME_TITLE: {
                String title = null;
                User me = UserStorage.get().loadUser();
                if(me != null) {
                    title = me.title;
                }
                // The title key is sent even when no stored user exists, with a null value.
                param.put("title", title);
                break;
            }
            case SAME_HOMETOWN: {
                // Without a stored user, a hometown search sends only the page, page size and
                // optional user id.
                User me = UserStorage.get().loadUser();
                if(me != null) {
                    param.put("province_id", me.province_id);
                    param.put("city_id", me.city_id);
                    param.put("area_id", me.area_id);
                }
                break;
            }
        }
        this.setParam(param);
    }

    @Override
    public FriendResponse loadDataFromNetwork() throws Exception {
        // The constructor always sets a HashMap, so coordinates are added unless setParam replaced
        // it with something else.
        if (this.getParam() instanceof HashMap) {
            HashMap<String, Object> param = (HashMap) this.getParam();
            try {
                Integer.parseInt(String.valueOf(param.get("page"))); //无用, block
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            double latitude;
            double longitude;
            // The location is read on each send, so a reused request sends fresh coordinates; %.8f
            // turns 39.9 into "39.90000000".
            Pair<Double, Double> pair = BaseLocationManager.getInstance().getCurrentLocationSync();
            latitude = pair.first;
            longitude = pair.second;

            param.put("latitude", String.format("%.8f", latitude));
            param.put("longitude", String.format("%.8f", longitude));
        }
        return super.loadDataFromNetwork();
    }

    @Override
    public String getUrl() {
        return type.toString();
    }
}
