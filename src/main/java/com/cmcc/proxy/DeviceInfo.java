/*
 * Collects device identifiers and network state for requests, each getter routing its read through
 * read(), which turns a null result or any Throwable into an empty string. phone, wifi and cell
 * fetch the system services that most getters use, while getCpuId and getMacAddress read
 * /proc/cpuinfo and the wlan0 interface directly. isNetworkConnected is the one method that writes
 * shared state: the static DexLoader.networkType.
 */
package com.cmcc.proxy;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.cmcc.sso.dex.DexLoader;

import java.io.BufferedReader;
import java.io.FileReader;
import java.net.NetworkInterface;
import java.util.concurrent.Callable;

/**
 * Reads of the phone for the device info of a request. A value that can't be read, for want of
 * hardware or permission, is an empty string: none of these throws.
 */
public final class DeviceInfo {
    /**
     * Catching Throwable, not just Exception, means a missing permission, a failed cast or a null
     * service all end as "" too; non-string values go through String.valueOf, so getCellId's int
     * comes back as text such as "4321".
     */
    private static String read(final Callable<Object> reader) {
        try {
            final Object value = reader.call();
            return value == null ? "" : String.valueOf(value);
        } catch (Throwable e) {
            return "";
        }
    }

    private static TelephonyManager phone(final Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    private static WifiManager wifi(final Context context) {
        // Takes the Wi-Fi service from the application context, so the manager is not tied to a
        // shorter-lived context such as an Activity.
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    private static GsmCellLocation cell(final Context context) {
        // The cast throws ClassCastException when the location is not a GSM one, and a null
        // location makes getCid or getLac throw; read() turns both into "".
        return (GsmCellLocation) phone(context).getCellLocation();
    }

    /** The "Serial" line of /proc/cpuinfo. */
    public static String getCpuId() {
        return read(() -> {
            try (BufferedReader in = new BufferedReader(new FileReader("/proc/cpuinfo"))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    if (line.startsWith("Serial")) {
                        // Keeps the text after the first colon, trimmed, so "Serial : abc123"
                        // gives "abc123"; with no colon indexOf is -1 and the whole line is kept.
                        return line.substring(line.indexOf(':') + 1).trim();
                    }
                }
            }
            // No Serial line at all yields null, which read() maps to "".
            return null;
        });
    }

    public static String getImei(final Context context) {
        return read(() -> phone(context).getDeviceId());
    }

    public static String getMacAddress() {
        return read(() -> {
            final StringBuilder sb = new StringBuilder();
            // getByName returns null when no wlan0 interface exists, and getHardwareAddress can
            // return null; either makes the loop throw, giving "".
            for (final byte b : NetworkInterface.getByName("wlan0").getHardwareAddress()) {
                // Each byte becomes two lower-case hex digits, with a colon before every byte but
                // the first: bytes 0x0A and 0xFF give "0a:ff".
                sb.append(sb.length() > 0 ? ":" : "").append(String.format("%02x", b));
            }
            // Returns the builder itself, which read() turns into a String; an empty address gives
            // "".
            return sb;
        });
    }

    public static String getSimSerial(final Context context) {
        return read(() -> phone(context).getSimSerialNumber());
    }

    public static String getCellId(final Context context) {
        return read(() -> cell(context).getCid());
    }

    public static String getLac(final Context context) {
        return read(() -> cell(context).getLac());
    }

    public static String getMnc(final Context context) {
        // Drops the first three characters, the country code, of the operator code, so "12345"
        // gives "45"; a string shorter than three characters throws and gives "".
        return read(() -> phone(context).getNetworkOperator().substring(3));
    }

    public static String getWifiMac(final Context context) {
        return read(() -> wifi(context).getConnectionInfo().getMacAddress());
    }

    public static String getImsi(final Context context) {
        return read(() -> phone(context).getSubscriberId());
    }

    public static String getWifiSsid(final Context context) {
        return read(() -> wifi(context).getConnectionInfo().getSSID());
    }

    public static String getPhoneId(final Context context) {
        return read(() -> Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
    }

    /**
     * True when the active network is connected; sets DexLoader.networkType to "WLAN" on Wi-Fi,
     * else to "WWAN".
     */
    public static boolean isNetworkConnected(final Context context) {
        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null NetworkInfo means no active network and is reported as not connected.
        final NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return false;
        }
        // Only a connected network updates networkType, so going offline leaves the last value in
        // place; every non-Wi-Fi type counts as "WWAN".
        DexLoader.networkType = info.getType() == ConnectivityManager.TYPE_WIFI ? "WLAN" : "WWAN";
        return true;
    }
}
