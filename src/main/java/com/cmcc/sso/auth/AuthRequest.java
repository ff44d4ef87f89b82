/*
 * Builds, signs and sends an authentication request for one service type, then turns the server's
 * reply into a result Bundle for an AuthCallback. authenticate merges the subclass's prepareParams
 * output with common parameters into one header string, then sendRequest picks the URL, may wait
 * on a per-user lock kept in preferences, attaches a signature and device data, and hands
 * everything to HttpRequest. Connection-style failure codes pass through handleResultCode, which
 * can swap between domain and IP addresses and resend before reporting. handleKsResponse checks a
 * successful key reply, stores session data through SessionStore and reports its fields.
 */
package com.cmcc.sso.auth;

import android.content.Context;
import android.net.Network;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.cmcc.proxy.DeviceInfo;
import com.cmcc.sso.util.CryptoHelper;
import com.cmcc.sso.util.EncodeUtil;
import com.cmcc.sso.util.HttpCallback2;
import com.cmcc.sso.util.HttpRequest;
import com.cmcc.sso.util.Logger2;
import com.cmcc.sso.util.PrefsUtil;
import com.cmcc.sso.dex.DexLoader;
import com.cmcc.sso.dex.SdkInfo;
import com.cmcc.sso.dex.ServerConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public abstract class AuthRequest {
    protected Context context;
    protected String mServiceType;
    private String mUrl;
    /**
     * Filled first by the subclass in prepareParams, then extended by authenticate; it must be
     * non-empty by the time authenticate checks it.
     */
    protected Map mParams;
    private String mAuthHeaderName;
    /**
     * Header value assembled in authenticate and both signed and sent by sendRequest, so
     * authenticate must run before any send.
     */
    private String mParamString;
    private String mAppId;
    /**
     * Set once a request has gone out on the domain address, so handleResultCode falls back to it
     * at most once per instance.
     */
    private boolean mDomainBakTried;
    /**
     * Set once a request has gone out on the IP address; together with mDomainBakTried it limits
     * fallback to one try of each.
     */
    private boolean mIpBakTried;
    protected AuthCallback mCallback;
    private int subId;
    private Network network;
    /**
     * Keys the authn lock and the btid lookup, and is overwritten by the username returned in a
     * key response.
     */
    protected String userName;
    private String traceId;

    /**
     * Passed to every HttpRequest this instance sends, including resends after a fallback.
     */
    private HttpCallback2 requestCallback;

    /**
     * Uses the default header name and the auth URL from ServerConfig.
     */
    public AuthRequest(final Context context, final String serviceType, final String appId, final String traceId) {
        this.mParams = new HashMap();
        this.mAuthHeaderName = "Authorization";
        this.requestCallback = new ResultHandler(this);
        this.mUrl = ServerConfig.getAuthUrl(context);
        this.context = context;
        this.mServiceType = serviceType;
        this.mAppId = appId;
        this.traceId = traceId;
    }

    /**
     * Lets the caller supply both the target URL and the header name that carries the parameter
     * string.
     */
    public AuthRequest(final Context context, final String serviceType, final String url, final String authHeaderName, final String appId, final String traceId) {
        this.mParams = new HashMap();
        this.requestCallback = new ResultHandler(this);
        this.context = context;
        this.mServiceType = serviceType;
        this.mUrl = url;
        this.mAuthHeaderName = authHeaderName;
        this.mAppId = appId;
        this.traceId = traceId;
    }

    /**
     * Skips the scheme token before the first space, splits the rest on commas and keeps items
     * shaped key="value", with all quotes stripped from the value. Example: GBA BTID="b1",sqn="7"
     * gives {BTID=b1, sqn=7}. An item with no key before =" is dropped. Returns null for empty
     * input or an empty remainder, and may return an empty map.
     */
    protected static Map parseAuthParams(final String s) {
        Map hashMap = null;
        if (!TextUtils.isEmpty(s)) {
            final String substring = s.substring(1 + s.indexOf(" "));
            if (!TextUtils.isEmpty(substring)) {
                hashMap = new HashMap();
                final String[] split = substring.split(",");
                for (int i = 0; i < split.length; ++i) {
                    final String item = split[i];
                    if (item.contains("=")) {
                        final int index = item.indexOf("=\"");
                        if (index > 0) {
                            final String key = item.substring(0, index);
                            final String value = item.substring(index + 2).replace("\"", "");
                            hashMap.put(key, value);
                        }
                    }
                }
            }
        }
        return hashMap;
    }

    private void sendRequest() {
        // The signature covers the exact bytes of mParamString, so that string must not change
        // after this point.
        final String signature = CryptoHelper.getInstance(this.context).sign(this.mParamString.getBytes());
        if("WP".equals(this.mServiceType)) {
            if(ServerConfig.useForwardServer(this.context)) {
                this.mUrl = "https://www.sso-portal.example/openapi/NorthForwardServlet";
            } else {
                this.mUrl = ServerConfig.getWpUrl(this.context);
            }

           // Requests for this address are not sent; they are reported as 102221 through the
           // normal failure path.
           if(this.mUrl.contains("203.0.113.131")) {
               Logger2.debug("stoping trying ip request for WP...");
               this.handleResultCode(102221);
               return;
           }
        }

        // On this network type, non-WP requests go straight to the IP address and persist that
        // choice for later requests.
        if(DexLoader.networkType == "WLAN") {
            if(!"WP".equals(this.mServiceType)) {
                this.mUrl = this.mUrl.replace(DexLoader.domainAddress, DexLoader.ipAddress);
                PrefsUtil.putBoolean(this.context, "SP_USE_IP", true);
                this.mIpBakTried = true;
            }
        }

        final Map hashMap = new HashMap();
        String string = "";
        // Only the service types listed in requiresAuthnLock wait for the lock and send device
        // data; every other type sends an empty rcData.
        if (requiresAuthnLock(this.mServiceType)) {
            // wait up to 20 seconds for another process to release the authn lock
            String lock = PrefsUtil.getString(this.context, "authnLock" + this.userName, "");
            // The loop sleeps at most 20 times: i runs from 1 to 21, and the break fires once i
            // reaches 21.
            int i = 1;
            while(!TextUtils.isEmpty(lock)) {
                final int next = i + 1;
                if(i > 20) {
                    break;
                }
                Logger2.debug("get authn lock failed..., count: " + next);

                try {
                    Thread.sleep(1000L);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                lock = PrefsUtil.getString(this.context, "authnLock" + this.userName, "");
                i = next;
            }
            if(!TextUtils.isEmpty(lock)) {
                Logger2.warn("waiting for authn lock failed, force authn starting...");
            } else {
                Logger2.info("getting authn lock success...");
            }
            // Claims the lock under this package name, whether the wait ended with the lock free
            // or timed out.
            PrefsUtil.putString(this.context, "authnLock" + this.userName, this.context.getPackageName());
            string = buildDeviceInfo().toString();
        }
        hashMap.put(this.mAuthHeaderName, this.mParamString);
        hashMap.put("signature", signature);
        hashMap.put("rcData", string);
        Logger2.debug(mAuthHeaderName + " : " + mParamString);
        Logger2.debug("signature : " + signature);
        // Marks whichever address this request is about to use as tried, so a later failure
        // switches to the other one.
        if (!PrefsUtil.getBoolean(this.context, "SP_USE_IP", false)) {
            mDomainBakTried = true;
        } else {
            mIpBakTried = true;
        }
        HttpRequest asyncRequester = new HttpRequest(this.mUrl, hashMap, null, this.requestCallback);
        // WP always goes through sendSecure; every other type uses plain send on the same network.
        if (mServiceType.equals("WP")) {
            asyncRequester.sendSecure(network);
        } else {
            asyncRequester.send(network);
        }
    }

    /**
     * Constant-first equals makes this safe for a null type, such as a missing auth scheme.
     */
    private static boolean isSimBasedType(final String type) {
        return "GBA".equals(type) || "HS".equals(type) || "WP".equals(type);
    }

    /**
     * Each value is concatenated with "", so a null reading becomes the text "null". An exception
     * stops filling the object, and the fields added so far are still returned.
     */
    private JSONObject buildDeviceInfo() {
        final JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("os", "AndroidV" + Build.VERSION.SDK_INT);
            jsonObject.put("dev_model", Build.MODEL + "");
            jsonObject.put("cpuid", DeviceInfo.getCpuId() + "");
            jsonObject.put("imei", DeviceInfo.getImei(this.context) + "");
            jsonObject.put("dev_mac", DeviceInfo.getMacAddress() + "");
            jsonObject.put("sim_num", DeviceInfo.getSimSerial(this.context) + "");
            jsonObject.put("cell_id", DeviceInfo.getCellId(this.context) + "");
            jsonObject.put("lac", DeviceInfo.getLac(this.context) + "");
            jsonObject.put("mnc", DeviceInfo.getMnc(this.context) + "");
            jsonObject.put("wifi_mac", DeviceInfo.getWifiMac(this.context) + "");
            jsonObject.put("imsi", DeviceInfo.getImsi(this.context) + "");
            jsonObject.put("wifi_ssid", EncodeUtil.encode((DeviceInfo.getWifiSsid(this.context) + "").getBytes()));
            jsonObject.put("loc_info", "");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Called with mServiceType, which authenticate has already checked for null.
     */
    private static boolean requiresAuthnLock(final String type) {
        return type.equals("WP") || type.equals("HS") || type.equals("UP") || type.equals("DUP") || type.equals("GBA") || type.equals("UPD_KS");
    }

    /**
     * Must put at least one entry into mParams, otherwise authenticate throws.
     */
    protected abstract void prepareParams();

    /**
     * Receives a response as a map; handleResponseCode and handleKsResponse are the shared ways to
     * turn such a map into a callback result.
     */
    protected abstract void onResponse(final Map response);

    /**
     * The SIM slot index used for btid lookups and for saving the key in handleKsResponse.
     */
    protected final void setSubId(final int subId) {
        this.subId = subId;
    }

    /**
     * The network handed to HttpRequest for every send from this instance.
     */
    protected final void setNetwork(final Network network) {
        this.network = network;
    }

    /**
     * A null callback is ignored.
     */
    protected final void notifyCallback(final Bundle bundle) {
        if (this.mCallback != null) {
            this.mCallback.onResult(bundle);
        }
    }

    /**
     * Decides whether a successful key response is accepted; returning false reports 103117.
     */
    protected abstract boolean verifyKsResponse(final String userId, final String nonce, final long lifetime, final String btid, final long sqn, final String authHeader, final String mac);

    /**
     * Used only for UPD_KS. This base version returns false, so UPD_KS replies fail with 103117
     * unless a subclass overrides it.
     */
    protected boolean verifyKsResponseWithType(final String userId, final String nonce, final long lifetime, final String btid, final long sqn, final String authHeader, final String mac, final String authType) {
        return false;
    }

    /**
     * For the three failure codes it may resend and return without calling back, so the retried
     * request reports the result. Trace: starting on the domain, the first failure switches to IP
     * and resends; a second failure finds both addresses tried, resets SP_USE_IP to false and
     * reports the code.
     */
    protected final void handleResultCode(final int n) {
        if ((n == 102102 || n == 102221 || n == 102222)) {
            Logger2.warn("access " + this.mUrl + " failed, 102102");
            if(DexLoader.isForwardModeEnabled()) {
                // In forward mode, a failed WP request to the forward host is retried once on the
                // backup port via a fresh WP URL.
                if(this.mServiceType.equals("WP") && this.mUrl.contains("www.sso-portal.example")) {
                    Logger2.warn("northwind wp request failed, trying to use 8080");
                    ServerConfig.switchToBackupPort(this.context);
                    this.mUrl = ServerConfig.getWpUrl(this.context);
                    this.sendRequest();
                    return;
                }
                ServerConfig.useForwardServer(this.context);
            }

            // Fallback runs only when IP fallback is on and ipAddress is a non-empty string
            // starting with "http".
            if(DexLoader.ipFallbackEnabled && !TextUtils.isEmpty(DexLoader.ipAddress) && DexLoader.ipAddress.startsWith("http")) {
                final boolean useIp = PrefsUtil.getBoolean(this.context, "SP_USE_IP", false);
                if(!useIp && !this.mIpBakTried && !this.mServiceType.equals("WP")) {
                    Logger2.info("trying to use ip address");
                    this.mIpBakTried = true;
                    PrefsUtil.putBoolean(this.context, "SP_USE_IP", true);
                    this.mUrl = this.mUrl.replace(DexLoader.domainAddress, DexLoader.ipAddress);
                    this.sendRequest();
                    return;
                }
                if(useIp && !this.mDomainBakTried) {
                    Logger2.info("trying to use domain address");
                    this.mDomainBakTried = true;
                    PrefsUtil.putBoolean(this.context, "SP_USE_IP", false);
                    this.mUrl = this.mUrl.replace(DexLoader.ipAddress, DexLoader.domainAddress);
                    this.sendRequest();
                    return;
                }
                // Both addresses have failed, so the persisted flag goes back to the domain for
                // the next request, and the code is then reported.
                if(this.mDomainBakTried && this.mIpBakTried) {
                    Logger2.info("reset to domain address");
                    PrefsUtil.putBoolean(this.context, "SP_USE_IP", false);
                }
            }
        }
        // Every other code, and any failure code left after fallback, reaches the callback under
        // the "resultCode" key.
        if (this.mCallback != null) {
            final Bundle bundle = new Bundle();
            bundle.putInt("resultCode", n);
            this.mCallback.onResult(bundle);
        }
    }

    /**
     * A missing resultCode is reported as 102222, and 103203 is passed on as 103108; any other
     * code is passed through unchanged.
     */
    protected final void handleResponseCode(final Map map) {
        if (!map.containsKey("resultCode")) {
            this.handleResultCode(102222);
            return;
        }
        final int resultCode = Integer.valueOf((String) map.get("resultCode"));
        Logger2.debug("resultCode=" + resultCode);
        if (103203 == resultCode) {
            this.handleResultCode(103108);
            return;
        }
        this.handleResultCode(resultCode);
    }

    protected final void handleKsResponse(final Map map) {
        if (!map.containsKey("resultCode")) {
            this.handleResultCode(102222);
            return;
        }
        final int resultCode = Integer.valueOf((String) map.get("resultCode"));
        Logger2.debug("resultCode=" + resultCode);
        if (103000 != resultCode) {
            // A failed UPD_KS drops the stored key for the current user, except when the code is
            // 103200.
            if ("UPD_KS".equals(this.mServiceType) && 103200 != resultCode) {
                SessionStore.removeKs(this.context, SessionStore.getKsId(this.context, this.userName));
            }
            if (103203 == resultCode) {
                this.handleResultCode(103108);
                return;
            }
            this.handleResultCode(resultCode);
            return;
        }
        final String mac = (String) map.get("mac");
        if (TextUtils.isEmpty(mac)) {
            Logger2.debug("ks http response no mac info.");
            this.handleResultCode(103117);
            return;
        }
        // The key material arrives in this header; authType is its scheme, so GBA BTID="..." gives
        // "GBA".
        final String authHeader = (String) map.get("WWW-Authenticate");
        String authType;
        if (TextUtils.isEmpty(authHeader)) {
            authType = null;
        } else {
            authType = authHeader.substring(0, authHeader.indexOf(" "));
        }
        final Map authParams = parseAuthParams(authHeader);
        if (authParams == null) {
            Logger2.debug("ks http response no authenticate info.");
            this.handleResultCode(103117);
            return;
        }
        String btid = null;
        String password = null;
        long lifetime = 0L;
        long sqn = 0L;
        String openid = null;
        // Stays "NULL" when the reply has no operator entry.
        String operator = "NULL";
        String msisdn = null;
        String passid = null;
        String nonce = null;
        String email = null;
        for (final String name : (Set<String>) authParams.keySet()) {
            final String value = (String) authParams.get(name);
            Logger2.debug("name :" + name);
            if ("Nonce".equals(name)) {
                nonce = value;
            } else if ("BTID".equals(name)) {
                btid = value;
            } else if ("lifetime".equals(name)) {
                lifetime = Long.valueOf(value);
            } else if ("sqn".equals(name)) {
                sqn = Long.valueOf(value);
            } else if ("username".equals(name)) {
                this.userName = value;
            } else if ("spassword".equals(name)) {
                // The password is decrypted when possible; if decryption yields nothing, the raw
                // value is reported instead.
                if (!TextUtils.isEmpty(value)) {
                    password = CryptoHelper.getInstance(this.context).decrypt(value);
                    if (TextUtils.isEmpty(password)) {
                        Logger2.error("decrypt sip password failed");
                        password = value;
                    }
                }
            } else if ("passid".equals(name)) {
                passid = value;
            } else if ("msisdn".equals(name)) {
                msisdn = value;
            }
            else if ("email".equals(name)) {
                email = value;
            }
            else if ("operator".equals(name)) {
                operator = value;
            }
            else if ("openid".equals(name)) {
                openid = value;
            }
        }
        // WP replies carry username, msisdn and email encrypted, so they are decrypted before
        // being stored or reported.
        if (this.mServiceType.equals("WP")) {
            if (!TextUtils.isEmpty(this.userName)) {
                this.userName = CryptoHelper.getInstance(this.context).decrypt(this.userName);
            }
            if (!TextUtils.isEmpty(msisdn)) {
                msisdn = CryptoHelper.getInstance(this.context).decrypt(msisdn);
            }
            if (!TextUtils.isEmpty(email)) {
                email = CryptoHelper.getInstance(this.context).decrypt(email);
            }
        }
        if("UPD_KS".equals(this.mServiceType)) {
            if(!this.verifyKsResponseWithType(passid, nonce, lifetime, btid, sqn, authHeader, mac, authType)) {
                this.handleResultCode(103117);
                return;
            }
        } else {
            if (!this.verifyKsResponse(passid, nonce, lifetime, btid, sqn, authHeader, mac)) {
                this.handleResultCode(103117);
                return;
            }
            this.verifyKsResponse(this.userName, nonce, lifetime, btid, sqn, authHeader, mac);
        }

        SessionStore.saveUserInfo(this.context, passid, msisdn, email, operator, openid);
        // SIM-based services, or UPD_KS replies whose auth scheme is SIM-based, also store the key
        // with no user, per subId. That is the entry authenticate later reads for HS, WP and GBA.
        if(isSimBasedType(this.mServiceType) || "UPD_KS".equals(this.mServiceType) && isSimBasedType(authType)) {
            SessionStore.saveKs(this.context, null, null, btid, sqn, this.subId);
        }
        // The key is always stored under the returned username and passid as well.
        SessionStore.saveKs(this.context, this.userName, passid, btid, sqn, this.subId);
        SessionStore.saveLoginType(this.context, this.userName, authType, isSimBasedType(authType));
        Logger2.debug("make ks successfully, sqn = " + sqn);
        Logger2.debug("resultCode = " + resultCode + ", uname = " + this.userName + ", passid = " + passid + ", sqn = " + sqn);
        // Success is always reported as 103000, together with the parsed identity fields and the
        // decrypted password.
        if (this.mCallback != null) {
            final Bundle bundle = new Bundle();
            bundle.putInt("resultCode", 103000);
            bundle.putString("username", this.userName);
            bundle.putLong("sqn", sqn);
            bundle.putString("passid", passid);
            bundle.putString("password", password);
            bundle.putString("msisdn", msisdn);
            bundle.putString("email", email);
            bundle.putString("authntype", authType);
            bundle.putString("operator", operator);
            bundle.putString("openid", openid);
            this.mCallback.onResult(bundle);
        }
    }

    /**
     * Reports 102101 without building a request when there is no network connection.
     */
    public void authenticate(final AuthCallback mCallback) {
        this.mCallback = mCallback;
        if (!DeviceInfo.isNetworkConnected(this.context)) {
            this.handleResultCode(102101);
            return;
        }
        this.prepareParams();
        if (this.mServiceType == null || this.mParams == null || this.mParams.isEmpty()) {
            throw new RuntimeException("mUrl or mParams must not be null or empty");
        }
        final StringBuilder sb = new StringBuilder();
        // NV requests carry bare parameters with no scheme prefix.
        if (!this.mServiceType.equals("NV")) {
            sb.append(this.mServiceType + " ");
        }
        if (!this.mParams.containsKey("appid")) {
            this.mParams.put("appid", this.mAppId);
        }
        if (this.mServiceType.equals("WP") || this.mServiceType.equals("HS") || this.mServiceType.equals("UP") || this.mServiceType.equals("DUP") || this.mServiceType.equals("GBA") || this.mServiceType.equals("QAP") || this.mServiceType.equals("UPD_KS")) {
            this.mParams.put("sipPwdEncFlag", "1");
        }
        if (this.mServiceType.equals("WP")) {
            this.mParams.put("httpsFlag", "1");
        }
        String btid = null;
        // HS, WP and GBA reuse the device-level btid; UP and DUP reuse the one stored for this
        // user. The btid is added only when one is found.
        if ("HS".equals(this.mServiceType) || "WP".equals(this.mServiceType) || "GBA".equals(this.mServiceType)) {
            btid = SessionStore.getBtid(this.context, null, null, this.subId);
        }
        else if ("UP".equals(this.mServiceType) || "DUP".equals(this.mServiceType)) {
            btid = SessionStore.getBtid(this.context, this.userName, null, this.subId);
        }
        if (btid != null) {
            this.mParams.put("btid", btid);
        }
        this.mParams.put("apptype", "3");
        this.mParams.put("traceid", traceId);
        this.mParams.put("Phone_ID", DeviceInfo.getPhoneId(this.context));
        this.mParams.put("clientversion", "1.0");
        this.mParams.put("sdkversion", SdkInfo.VERSION);
        // HashMap gives no fixed order, so the order of pairs in the header can vary. Example:
        // {appid=A} with type UP yields UP appid="A", and the substring below drops the trailing
        // comma.
        for (final Map.Entry entry : (Set<Map.Entry>) this.mParams.entrySet()) {
            final String s = (String) entry.getKey();
            final String s2 = (String) entry.getValue();
            sb.append(s).append("=\"").append(s2).append("\",");
        }
        this.mParamString = new String(sb).substring(0, sb.length() - 1);
        this.sendRequest();
    }
}
