package com.brinetia.brinetia.io;

import com.brinetia.common.stringutils.JSONParser;

import org.json.JSONObject;

/**
 * One reply of the backend, read from its envelope:
 * success {"data":{...}}; failure {"error":{"domain":"...","msg":"...","code":523},"data":{...}}
 * (data optional on failure). Both come with HTTP 200; any other status is a network failure.
 */
public class BrinetiaServerResponse {
    private final JSONObject serverResponse;
    private final JSONObject data;
    private final JSONObject error;

    public BrinetiaServerResponse(JSONObject raw) {
        this.serverResponse = raw == null ? new JSONObject() : raw;
        JSONObject data = JSONParser.parseJSONObject(raw, "data");
        this.data = data == null ? new JSONObject() : data;
        this.error = JSONParser.parseJSONObject(raw, "error");
    }

    public boolean isError() {
        return error != null;
    }

    /**
     * The whole reply, envelope included.
     */
    public JSONObject getServerResponse() {
        return serverResponse;
    }

    /**
     * Never null: an envelope without data gives an empty object.
     */
    public JSONObject getData() {
        return data;
    }

    public String getErrDomain() {
        return JSONParser.parseJSONString(error, "domain");
    }

    public String getErrMsg() {
        return JSONParser.parseJSONString(error, "msg");
    }

    public int getErrCode() {
        return JSONParser.parseJSONInteger(error, "code");
    }
}
