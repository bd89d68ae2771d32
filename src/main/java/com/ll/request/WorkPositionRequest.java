/*
 * Builds a paged job position query for offered, recommended, search, nearby or favourite lists.
 * The caller's parameters are copied, then the page and optional user id are added, and the URL
 * path comes from RequestType. Before sending, loadDataFromNetwork adds coordinates: search and
 * nearby use the current location, and the other types send fixed default values.
 */
package com.ll.request;

import android.util.Pair;

import com.ll.manager.BaseLocationManager;
import com.ll.response.WorkPositionSearchResponse;
import com.soldavio.request.BaseRequest;

import java.util.HashMap;

public class WorkPositionRequest extends BaseRequest<WorkPositionSearchResponse> {
    public static enum RequestType {
        OFFERED, // 邀请
        RECOMMENDED, // 推荐
        SEARCH, // 查询
        NEARBY, // 周围
        FAVOURITE; // 收藏的职位

        /**
         * Each constant is matched by ordinal to its path; the final fallback returns the
         * constant's name.
         */
        public String toString() {
            if(ordinal() == OFFERED.ordinal()) {
                return "/position/offered";
            } else if(ordinal() == RECOMMENDED.ordinal()) {
                return "/position/recommended";
            } else if(ordinal() == SEARCH.ordinal()) {
                return "/position/search";
            } else if(ordinal() == NEARBY.ordinal()) {
                return "/position/nearby";
            } else if(ordinal() == FAVOURITE.ordinal()) {
                return "/favorite/position/list";
            }
            return super.toString();
        }
    }

    private final RequestType type;

    public WorkPositionRequest(RequestType type, Integer page, String userId, HashMap<String, Object> param) {
        super(WorkPositionSearchResponse.class);
        this.type = type;

        // Working on a copy keeps page, user_id and the coordinates out of the caller's map.
        HashMap<String, Object> requestParams = new HashMap<>(param);

        // A null page is put as a null value rather than left out.
        requestParams.put("page", page);
        if (userId != null) {
            requestParams.put("user_id", userId);
        }
        this.setParam(requestParams);
    }

    @Override
    public WorkPositionSearchResponse loadDataFromNetwork() throws Exception {
        if (this.getParam() instanceof HashMap) {
            HashMap<String, Object> param = (HashMap) this.getParam();
            try {
                Integer.parseInt(String.valueOf(param.get("page"))); // 无用, block,
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            // These fixed coordinates are what OFFERED, RECOMMENDED and FAVOURITE send.
            double latitude = 40.100741;
            double longitude = 116.303956;
            if (type == RequestType.SEARCH || type == RequestType.NEARBY) {
                Pair<Double, Double> pair = BaseLocationManager.getInstance().getCurrentLocationSync();
                latitude = pair.first;
                longitude = pair.second;
            }
            // Coordinates are sent as strings with eight decimals, for example 40.100741 becomes
            // "40.10074100".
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
