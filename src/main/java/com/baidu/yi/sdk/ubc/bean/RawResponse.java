package com.baidu.yi.sdk.ubc.bean;

/**
 * Status of a post (0 = answered, the body gunzipped in respXml) and the answer.
 */
public class RawResponse {
    private int mStatus;
    private byte[] mRespXml;

    public RawResponse() {
    }

    public RawResponse(int status) {
        mStatus = status;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        mStatus = status;
    }

    public byte[] getRespXml() {
        return mRespXml;
    }

    public void setRespXml(byte[] respXml) {
        mRespXml = respXml;
    }
}
