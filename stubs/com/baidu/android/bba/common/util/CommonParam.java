// Stand-in for the device-id library's com.baidu.android.bba.common.util.CommonParam: only
// getCUID, which Transport sends (Base64) as the ci parameter.
package com.baidu.android.bba.common.util;

import android.content.Context;
import android.provider.Settings;

import com.baidu.yi.sdk.ubc.util.BytesUtil;

public class CommonParam {

    /**
     * Hex MD5 of Settings.Secure.ANDROID_ID; a missing id counts as "".
     */
    public static String getCUID(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return BytesUtil.toMD5((androidId == null ? "" : androidId).getBytes());
    }
}
