/*
 * Plain holder for one exit ad returned by Store and shown by ExitAds.
 */
package com.brinonix.sjztk;

public class Ads {
    public String des;
    public String image;
    public String packageName;
    public String title;
    public String url;
}
