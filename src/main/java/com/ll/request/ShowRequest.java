/*
 * Builds a paged timeline request for latest, hot or nearby posts. The path comes from
 * RequestType, and the parameters live in a Param object. For latest and nearby,
 * loadDataFromNetwork writes the current location into that object just before sending; hot sends
 * no coordinates.
 */
package com.ll.request;

import android.util.Pair;

import com.ll.manager.BaseLocationManager;
import com.soldavio.request.BaseRequest;
import com.soldavio.response.TimelineResponse;

public class ShowRequest extends BaseRequest<TimelineResponse> {
    public static class Param {
        public String page;
        public String latitude;
        public String longitude;
        public String user_id;

        /**
         * A null page becomes an empty string instead of the text "null".
         */
        Param(Integer page) {
            if (page == null) {
                this.page = "";
            } else {
                this.page = String.valueOf(page);
            }
        }
    }
    public static enum RequestType {
        LATEST { // 最新
            public String toString() {
                return "/timeline/latest";
            }
        }, HOT { // 最热
            public String toString() {
                return "/timeline/hot";
            }
        }, NEARBY { // 附近
            public String toString() {
                return "/timeline/nearby";
            }
        };
    }

    private final RequestType type;

    public ShowRequest(RequestType type, Integer page, String user_id) {
        super(TimelineResponse.class);
        this.type = type;
        Param param = new Param(page);
        if(user_id != null) {
            param.user_id = user_id;
        }
        this.setParam(param);
    }

    @Override
    public TimelineResponse loadDataFromNetwork() throws Exception {
        // Only LATEST and NEARBY fill in coordinates; for HOT, latitude and longitude stay null in
        // Param.
        if (this.type.equals(RequestType.NEARBY) || this.type.equals(RequestType.LATEST)) {
            Double latitude;
            Double longtitude;
            Pair<Double, Double> pair = BaseLocationManager.getInstance().getCurrentLocationSync();
            latitude = pair.first;
            longtitude = pair.second;


            ((Param) this.getParam()).latitude = String.format("%.8f", latitude);
            ((Param) this.getParam()).longitude = String.format("%.8f", longtitude);
        }

        return super.loadDataFromNetwork();
    }

    @Override
    public String getUrl() {
        // The path comes from the constant's toString, for example NEARBY gives
        // "/timeline/nearby".
        return type.toString();
    }
}
