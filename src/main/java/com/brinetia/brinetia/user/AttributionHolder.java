package com.brinetia.brinetia.user;

import com.brinetia.common.stringutils.JSONParser;
import com.brinetia.brinetia.io.BrinetiaParams;
import com.brinetia.brinetia.io.PrefUtils;

import org.json.JSONObject;

import java.util.Iterator;

/**
 * The install's referral (attribution) params, e.g. media source, campaign or the inviting
 * user, kept in the preferences and added to every login, signup and user/attribution request.
 */
public class AttributionHolder {
    private static final String REFERRAL_PARAMS_KEY = "referral_params";

    /**
     * Stores the params as they arrive; later ones replace earlier ones key by key.
     */
    public static void setReferralParams(JSONObject params) {
        if (params == null) return;
        JSONObject stored = getReferralParams();
        Iterator<String> keys = params.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                stored.put(key, JSONParser.parseJSONString(params, key));
            } catch (org.json.JSONException ignored) {
            }
        }
        PrefUtils.saveToPrefs(REFERRAL_PARAMS_KEY, stored.toString());
    }

    public static JSONObject getReferralParams() {
        JSONObject stored = JSONParser.parseJSONObjectFromString(PrefUtils.getFromPrefs(REFERRAL_PARAMS_KEY, null));
        return stored == null ? new JSONObject() : stored;
    }

    public static void addReferralParams(BrinetiaParams params) {
        JSONObject stored = getReferralParams();
        Iterator<String> keys = stored.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            params.put(key, JSONParser.parseJSONString(stored, key));
        }
    }
}
