/*
 * Sends the caller's parameter map unchanged to /company/applies and parses the reply as an
 * ApplyResponse.
 */
package com.ll.request;

import com.ll.response.ApplyResponse;
import com.soldavio.request.BaseRequest;

import java.util.Map;

public class JobOffersRequest extends BaseRequest<ApplyResponse> {
    public JobOffersRequest(Map<String, String> param) {
        super(ApplyResponse.class);
        this.setParam(param);
    }

    @Override
    public String getUrl() {
        return "/company/applies";
    }
}
