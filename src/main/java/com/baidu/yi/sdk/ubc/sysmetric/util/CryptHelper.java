package com.baidu.yi.sdk.ubc.sysmetric.util;

import android.util.Base64;

public class CryptHelper {

    /**
     * URL-safe Base64 of the id, not encrypted (the URL says enc=0).
     */
    public static String getEncId(String id) {
        return Base64.encodeToString(id.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
    }
}
