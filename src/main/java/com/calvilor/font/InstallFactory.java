/*
 * Picks the font installer to use on the current device. getInstaller reads the stored install
 * mode: the explicit types map straight to an installer, while auto or any unknown value detects
 * the device from the platform check, lowercased Build fields, installed theme-manager apps and a
 * system property. When detecting, Huawei wins over MIUI, MIUI over Samsung, and anything else
 * gets the generic root installer.
 */
package com.calvilor.font;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.util.Log;

import com.calvilor.gamecenter.utils.PackageUtils;
import com.calvilor.gamecenter.utils.Store;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

public class InstallFactory {
    /**
     * These codes are the values Store.getInstallModel is expected to return and are matched
     * directly in getInstaller's switch.
     */
    public static final int TYPE_AUTO = 0;
    public static final int TYPE_ROOT = 1;
    public static final int TYPE_SANSUNG = 2;
    public static final int TYPE_HUAWEI = 3;
    public static final int TYPE_XIAOMI = 4;

    @SuppressLint("DefaultLocale")
    private static String getBrand() {
        // Null Build fields become an empty string, so the contains/equals checks in getInstaller
        // never see null.
        return Build.BRAND == null ? "" : Build.BRAND.toLowerCase();
    }

    @SuppressLint("DefaultLocale")
    private static String getManufacturer() {
        return Build.MANUFACTURER == null ? "" : Build.MANUFACTURER
                .toLowerCase();
    }

    @SuppressLint("DefaultLocale")
    private static String getModel() {
        return Build.MODEL == null ? "" : Build.MODEL.toLowerCase();
    }

    @SuppressLint("DefaultLocale")
    private static String getDisplay() {
        return Build.DISPLAY == null ? "" : Build.DISPLAY.toLowerCase();
    }

    @SuppressLint("DefaultLocale")
    public static InstallFont getInstaller(Context ctx) {
        // Every branch below assigns f, so the method never returns null.
        InstallFont f = null;

        int installModel = Store.getInstallModel(ctx);
        switch (installModel) {
            case TYPE_ROOT:
                f = new NormalRootInstall();
                break;
            case TYPE_SANSUNG:
                f = new SamsungInstall();
                break;
            case TYPE_HUAWEI:
                f = new HuaweiInstall();
                break;
            case TYPE_XIAOMI:
                f = new MiuiInstall();
                break;
            // Any stored value other than the four explicit types falls into detection here as
            // well.
            case TYPE_AUTO:
            default:
                // The Yi platform check comes before any brand test, so such devices always get
                // the root installer.
                if (PackageUtils.isYiPlatform(ctx)) {
                    f = new NormalRootInstall();
                } else {
                    int sdk = Build.VERSION.SDK_INT;
                    String manufacturer = getManufacturer();
                    String model = getModel();
                    String brand = getBrand();
                    boolean isHuawei = manufacturer.contains("huawei")
                            || brand.equals("huawei");
                    PackageManager pm = ctx.getPackageManager();
                    // A name match alone is not enough: brand "huawei" without a launchable Huawei
                    // theme manager falls through to the MIUI and Samsung checks.
                    if (isHuawei) {
                        // 判断是否存在华为主题管理器
                        isHuawei = haveHwThemeManager(pm);
                    }

                    String display = getDisplay();
                    boolean isMIUI = display.contains("miui");
                    if (!isMIUI) {
                        // The model test is a substring match, so brand "xiaomi" with model "mi
                        // 2s" or "redmi note" counts as MIUI.
                        isMIUI = (brand.equals("xiaomi") && (model.contains("mi") || model
                                .contains("1s")));
                    }
                    // 再判断一次
                    if (!isMIUI) {
                        // This check may start a getprop process, so it runs only when the cheaper
                        // display and brand checks have failed.
                        isMIUI = isOtherMiuiRom(pm);
                    }

                    if (isHuawei) {
                        f = new HuaweiInstall();
                    } else if (isMIUI) {
                        f = new MiuiInstall();
                    } else if (manufacturer.contains("samsung") && sdk >= Build.VERSION_CODES.GINGERBREAD
                            && !model.contains("google") && !model.contains("nexus")) {
                        f = new SamsungInstall();
                    } else {
                        f = new NormalRootInstall();
                    }
                }

                break;
        }

        return f;

    }

    public static String getSystemProperty(String propName) {
        String line;
        BufferedReader input = null;
        try {
            // Only the first line that getprop prints is read and returned.
            Process p = Runtime.getRuntime().exec("getprop " + propName);
            input = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024);
            line = input.readLine();
            input.close();
        } catch (IOException ex) {
            Log.e("SystemProperty", "Unable to read sysprop " + propName, ex);
            // The finally block still runs before this null is returned, closing the reader if it
            // was opened.
            return null;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    Log.e("SystemProperty", "Exception while closing InputStream", e);
                }
            }
        }
        return line;
    }

    private static boolean isOtherMiuiRom(PackageManager pm) {
        // Both conditions must hold: the theme manager must be launchable and getprop must print a
        // line for the MIUI version property.
        if (isMiui(pm) && getSystemProperty("ro.miui.ui.version.name") != null) {
            return true;
        }
        return false;
    }

    private static boolean isMiui(PackageManager pm) {
        try {
            // 小米的主题管理器
            String miui_package_name = "com.android.thememanager";
            // 判断是否存在主题管理器
            Intent intent = pm.getLaunchIntentForPackage(miui_package_name);
            // Any exception from the lookup is ignored, so the method then reports false.
            if (intent != null) return true;

        } catch (Exception e) {
        }
        return false;
    }

    /**
     * 华为判断机制
     */
    private static boolean haveHwThemeManager(PackageManager pm) {
        try {
            // 华为的主题管理器
            String androidTheme = "com.huawei.android.thememanager";
            // 判断是否存在主题管理器
            Intent intent = pm.getLaunchIntentForPackage(androidTheme);
            if (intent != null) return true;

        } catch (Exception e) {
            // This fallback runs only when the launch-intent lookup throws. It asks for the named
            // theme activity instead and returns true if at least one activity resolves.
            Intent intent = new Intent();
            intent.setClassName("com.huawei.android.thememanager", "com.huawei.android.thememanager.HwThemeManagerActivity");
            List<ResolveInfo> infos = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

            if (infos == null || infos.size() <= 0) {
            } else {
                return true;
            }
        }
        return false;
    }
}
