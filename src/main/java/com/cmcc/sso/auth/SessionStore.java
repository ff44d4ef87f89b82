package com.cmcc.sso.auth;

import android.content.Context;

import com.cmcc.sso.util.PrefsUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Key sets and sessions in preferences: one JSON record per user name, the null user name being
 * the unnamed slot. A record's preference key is its key-set id.
 */
public final class SessionStore {
    private static String key(final String userName) {
        return "session_" + (userName == null ? "" : userName);
    }

    private static JSONObject load(final Context context, final String key) {
        try {
            return new JSONObject(PrefsUtil.getString(context, key, "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private static void put(final Context context, final String key, final Object... pairs) {
        final JSONObject record = load(context, key);
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                record.put((String) pairs[i], pairs[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        PrefsUtil.putString(context, key, record.toString());
    }

    public static void saveKs(final Context context, final String userName, final String passid, final String btid, final long sqn, final int subId) {
        put(context, key(userName), "passid", passid, "btid", btid, "sqn", sqn, "subId", subId);
    }

    /**
     * The stored btid when the record's subId matches, and its passid too when one is given; else null.
     */
    public static String getBtid(final Context context, final String userName, final String passid, final int subId) {
        final JSONObject record = getSession(context, userName);
        if (!record.has("btid") || record.optInt("subId") != subId || passid != null && !passid.equals(record.optString("passid"))) {
            return null;
        }
        return record.optString("btid");
    }

    /**
     * The id of the user's key set, or null when none is stored.
     */
    public static String getKsId(final Context context, final String userName) {
        return getSession(context, userName).has("btid") ? key(userName) : null;
    }

    public static void removeKs(final Context context, final String ksId) {
        if (ksId != null) {
            put(context, ksId, "btid", null, "sqn", null, "passid", null);
        }
    }

    public static void saveUserInfo(final Context context, final String passid, final String msisdn, final String email, final String operator, final String openid) {
        put(context, "userinfo_" + passid, "msisdn", msisdn, "email", email, "operator", operator, "openid", openid);
    }

    /**
     * How the user last logged in, and whether that was by this phone's SIM.
     */
    public static void saveLoginType(final Context context, final String userName, final String loginType, final boolean isMasterPhone) {
        put(context, key(userName), "logintype", loginType, "isMasterPhone", isMasterPhone);
    }

    /**
     * The user's record, empty when there is none.
     */
    public static JSONObject getSession(final Context context, final String userName) {
        return load(context, key(userName));
    }

    public static long getCount(final Context context, final String userName) {
        return getSession(context, userName).optLong("count");
    }

    public static void saveCount(final Context context, final String userName, final long count) {
        put(context, key(userName), "count", count);
    }
}
