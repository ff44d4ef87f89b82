package com.cmcc.sso.util;

import android.content.Context;
import android.util.Base64;

import java.math.BigInteger;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs requests and decrypts server fields with the library's one shared secret key.
 */
public final class CryptoHelper {
    private static final byte[] KEY = "CmccSsoSharedKey".getBytes();
    private static CryptoHelper instance;

    public static synchronized CryptoHelper getInstance(final Context context) {
        if (instance == null) {
            instance = new CryptoHelper();
        }
        return instance;
    }

    /**
     * HMAC-SHA256 of data, as lower-case hex.
     */
    public String sign(final byte[] data) {
        try {
            final Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(KEY, "HmacSHA256"));
            return String.format("%064x", new BigInteger(1, mac.doFinal(data)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Base64 AES text back to plain text, or null when it can't be decrypted.
     */
    public String decrypt(final String text) {
        try {
            final Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"));
            return new String(cipher.doFinal(Base64.decode(text, Base64.DEFAULT)), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }
}
