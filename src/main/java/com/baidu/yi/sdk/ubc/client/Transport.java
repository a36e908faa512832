/*
 * Sends device and app data to a remote server over HTTPS POST and turns each reply into a
 * RawResponse carrying a numeric status and, on success, an unzipped body. The single instance is
 * created through getInstance, and both public calls build the target URL from the caller's base
 * URL plus a query string made from per-app and device values. doPost then labels the body by
 * mode, runs it through an HttpClient built afresh for every request, and interprets the result.
 * That client loads an embedded BKS keystore and uses it both to trust the server and to present a
 * client key on port 443 or an overriding system property.
 */
package com.baidu.yi.sdk.ubc.client;

import android.content.Context;
import android.os.Build;
import android.os.SystemProperties;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;

import com.baidu.android.bba.common.util.CommonParam;
import com.baidu.yi.sdk.ubc.bean.AppManager;
import com.baidu.yi.sdk.ubc.bean.RawResponse;
import com.baidu.yi.sdk.ubc.sysmetric.util.CryptHelper;
import com.baidu.yi.sdk.ubc.util.BytesUtil;
import com.baidu.yi.sdk.ubc.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.KeyStore;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class Transport {

	private final static String TAG = Transport.class.getSimpleName();

	private static final String SERVER_KEYSTORE_PASSWORD = "KEYSTORE_PASSWORD_PLACEHOLDER";
	/**
	 * The keystore format must match the Base64 data below, since KeyStore.getInstance and load in
	 * getHttpClient use this type to parse it.
	 */
	private static final String SERVER_KEYSTORE_TYPE = "BKS";
	/**
	 * A Base64-encoded BKS keystore, decoded and loaded again on every getHttpClient call and used
	 * there as both key store and trust store.
	 */
	private static final String SERVER_KEYSTORE_DATA = "AAAAAQAAABRwZ0mtfVWyWYbccv+RTnoaG+ClOwAAB3YBAAtodHRwc3NlcnZlcgAAATRadagdAAAAAAAFWC41MDkAAAOuMIIDqjCCAxOgAwIBAgIBAjANBgkqhkiG9w0BAQQFADCBkjELMAkGA1UEBhMCQ04xEDAOBgNVBAgTB2NodW5sZWkxEDAOBgNVBAcTB2NodW5sZWkxEjAQBgNVBAoTCWJhaWR1IEluYzETMBEGA1UECxMKQ0hVTkxFSSBDQTEXMBUGA1UEAxMOYzJkbS5iYWlkdS5jb20xHTAbBgkqhkiG9w0BCQEWDmMyZG1AYmFpZHUuY29tMB4XDTExMTIyMDA2MjMxOVoXDTIxMTIxNzA2MjMxOVowgYAxCzAJBgNVBAYTAkNOMRAwDgYDVQQIEwdjaHVubGVpMRIwEAYDVQQKEwliYWlkdSBJbmMxEzARBgNVBAsTCkNIVU5MRUkgQ0ExFzAVBgNVBAMTDmMyZG0uYmFpZHUuY29tMR0wGwYJKoZIhvcNAQkBFg5jMmRtQGJhaWR1LmNvbTCBnzANBgkqhkiG9w0BAQEFAAOBjQAwgYkCgYEA2NQEplYLYvjeD4bPCGOeKAX6rIND20sdT/h0XycNmkkmzroqEJa9DQFQ55f+7MvCRB9vAj8VA4I2BbjqOuu+Ot7phl4fNVsvebAX32x1Wyt991929QdCda1M/YrrlPmJ4IsdNFPfDfpQeCsZ5bUAH3rebJSNkrsNwhD/n0TfcdkCAwEAAaOCAR4wggEaMAkGA1UdEwQCMAAwLAYJYIZIAYb4QgENBB8WHU9wZW5TU0wgR2VuZXJhdGVkIENlcnRpZmljYXRlMB0GA1UdDgQWBBSAa4TUDh171lE8K2EnAMB5ERhe3zCBvwYDVR0jBIG3MIG0gBSweFqcaqwFKjyJAQhJqW7kzXFoZ6GBmKSBlTCBkjELMAkGA1UEBhMCQ04xEDAOBgNVBAgTB2NodW5sZWkxEDAOBgNVBAcTB2NodW5sZWkxEjAQBgNVBAoTCWJhaWR1IEluYzETMBEGA1UECxMKQ0hVTkxFSSBDQTEXMBUGA1UEAxMOYzJkbS5iYWlkdS5jb20xHTAbBgkqhkiG9w0BCQEWDmMyZG1AYmFpZHUuY29tggEAMA0GCSqGSIb3DQEBBAUAA4GBAEjJqrpvGbvIJFQ5cW9ttgDGCfs62DQ4FSZ1VDZPvD1ip9LkTgK7E+xQb7KXLumQ8RSD7ipt57CmqQlNhM9sgkI65YgrRyA8VLmw3ZyT7BD2P5OgCPWI7zww16zvMVEdwvzTN3eX00WVBChrxa7xPiFsaIe0UH4G//IQZXRM27y+AQAIY2FzZXJ2ZXIAAAE0WnU4jwAAAAAABVguNTA5AAADkzCCA48wggL4oAMCAQICAQAwDQYJKoZIhvcNAQEEBQAwgZIxCzAJBgNVBAYTAkNOMRAwDgYDVQQIEwdjaHVubGVpMRAwDgYDVQQHEwdjaHVubGVpMRIwEAYDVQQKEwliYWlkdSBJbmMxEzARBgNVBAsTCkNIVU5MRUkgQ0ExFzAVBgNVBAMTDmMyZG0uYmFpZHUuY29tMR0wGwYJKoZIhvcNAQkBFg5jMmRtQGJhaWR1LmNvbTAeFw0xMTEyMjAwNjEwNTZaFw0yMTEyMTcwNjEwNTZaMIGSMQswCQYDVQQGEwJDTjEQMA4GA1UECBMHY2h1bmxlaTEQMA4GA1UEBxMHY2h1bmxlaTESMBAGA1UEChMJYmFpZHUgSW5jMRMwEQYDVQQLEwpDSFVOTEVJIENBMRcwFQYDVQQDEw5jMmRtLmJhaWR1LmNvbTEdMBsGCSqGSIb3DQEJARYOYzJkbUBiYWlkdS5jb20wgZ8wDQYJKoZIhvcNAQEBBQADgY0AMIGJAoGBAMGt0CR8bRVLwV467adx1iH98JQzvxBKiyg/g3m3P0Jmb5qt6Zm0Ti2KoVaL+o3FFEJrcOXj7p4Pc9u0SS+YXYe29sZCTWQL/n7Ruu2GzA7EnP/CAPNsbkzroBxSOAA9q5f34ECxaCtr/nWKSC3sHsFtt5/Pdhn2dmtCa1FVWMp9AgMBAAGjgfIwge8wHQYDVR0OBBYEFLB4WpxqrAUqPIkBCEmpbuTNcWhnMIG/BgNVHSMEgbcwgbSAFLB4WpxqrAUqPIkBCEmpbuTNcWhnoYGYpIGVMIGSMQswCQYDVQQGEwJDTjEQMA4GA1UECBMHY2h1bmxlaTEQMA4GA1UEBxMHY2h1bmxlaTESMBAGA1UEChMJYmFpZHUgSW5jMRMwEQYDVQQLEwpDSFVOTEVJIENBMRcwFQYDVQQDEw5jMmRtLmJhaWR1LmNvbTEdMBsGCSqGSIb3DQEJARYOYzJkbUBiYWlkdS5jb22CAQAwDAYDVR0TBAUwAwEB/zANBgkqhkiG9w0BAQQFAAOBgQBR6KHxuL5yl+5iXGF75oq/DEtRz7V4RxLwXCHvpQq9wyXKh5yLDARpvLzxhHCPPy6iXNfuAnl433cLQvj2iekOkiNib1+RX87VhqEmog+ncaWIjJjyGE9a0jfe5T1uZ2FpDUCyqIEghJuVbFOsVaWD/LNabq8mL+nHqbkXncwLRQEACWJhaWR1YzJkbQAAATRadm9zAAAAAAAFWC41MDkAAANNMIIDSTCCArKgAwIBAgIBATANBgkqhkiG9w0BAQQFADCBkjELMAkGA1UEBhMCQ04xEDAOBgNVBAgTB2NodW5sZWkxEDAOBgNVBAcTB2NodW5sZWkxEjAQBgNVBAoTCWJhaWR1IEluYzETMBEGA1UECxMKQ0hVTkxFSSBDQTEXMBUGA1UEAxMOYzJkbS5iYWlkdS5jb20xHTAbBgkqhkiG9w0BCQEWDmMyZG1AYmFpZHUuY29tMB4XDTExMTIyMDA2MTIyOVoXDTIxMTIxNzA2MTIyOVowZDELMAkGA1UEBhMCQ04xEDAOBgNVBAgTB2NodW5sZWkxEjAQBgNVBAoTCWJhaWR1IEluYzETMBEGA1UECxMKQ0hVTkxFSSBDQTEaMBgGA1UEAxMRYzJkbS5jbGllbnQuYmFpZHUwXDANBgkqhkiG9w0BAQEFAANLADBIAkEAvy6/XVh6hRVkdeiY6vG5iKrF6IYquwMVSETOnQoEApjbXpsI0CxbreNQwgE1RShE0TSClk9Mr3cEBJ07Vp+RGwIDAQABo4IBHjCCARowCQYDVR0TBAIwADAsBglghkgBhvhCAQ0EHxYdT3BlblNTTCBHZW5lcmF0ZWQgQ2VydGlmaWNhdGUwHQYDVR0OBBYEFITusi0YSe/msYHGUlOMr65cDjfLMIG/BgNVHSMEgbcwgbSAFLB4WpxqrAUqPIkBCEmpbuTNcWhnoYGYpIGVMIGSMQswCQYDVQQGEwJDTjEQMA4GA1UECBMHY2h1bmxlaTEQMA4GA1UEBxMHY2h1bmxlaTESMBAGA1UEChMJYmFpZHUgSW5jMRMwEQYDVQQLEwpDSFVOTEVJIENBMRcwFQYDVQQDEw5jMmRtLmJhaWR1LmNvbTEdMBsGCSqGSIb3DQEJARYOYzJkbUBiYWlkdS5jb22CAQAwDQYJKoZIhvcNAQEEBQADgYEAV73JrRMofE/F6KbV8WVdo2ph/h9agm5UScRZ3JfQsh95JTh4vUOyyAlp/RbWE695tEwweVP/tP/IQA+gMYn+yGBVi4BDBRCcvbsN2cYErHWK1iPvpXEtg4N1d0+nFQQ6w47VZatWiQ7WSkr0c6tDnMxtPIKqJ+QdaAp9SUNCBcYEAAxiZGMyZG1jbGllbnQAAAE0WmRB6wAAAAIABVguNTA5AAADTTCCA0kwggKyoAMCAQICAQEwDQYJKoZIhvcNAQEEBQAwgZIxCzAJBgNVBAYTAkNOMRAwDgYDVQQIEwdjaHVubGVpMRAwDgYDVQQHEwdjaHVubGVpMRIwEAYDVQQKEwliYWlkdSBJbmMxEzARBgNVBAsTCkNIVU5MRUkgQ0ExFzAVBgNVBAMTDmMyZG0uYmFpZHUuY29tMR0wGwYJKoZIhvcNAQkBFg5jMmRtQGJhaWR1LmNvbTAeFw0xMTEyMjAwNjEzNTNaFw0yMTEyMTcwNjEzNTNaMGQxCzAJBgNVBAYTAkNOMRAwDgYDVQQIEwdjaHVubGVpMRIwEAYDVQQKEwliYWlkdSBJbmMxEzARBgNVBAsTCkNIVU5MRUkgQ0ExGjAYBgNVBAMTEWMyZG0uY2xpZW50LmJhaWR1MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAIRRIdwWpFSrjPqRzEoDlMCKCX2lqSriY9vGqn30t1BC4/o72UbhTTpRK7482uAqQDY7e2H3qXA9akLDuaAvy98CAwEAAaOCAR4wggEaMAkGA1UdEwQCMAAwLAYJYIZIAYb4QgENBB8WHU9wZW5TU0wgR2VuZXJhdGVkIENlcnRpZmljYXRlMB0GA1UdDgQWBBSKGumS3lxyx7dJxfSIS5hFchXZ3zCBvwYDVR0jBIG3MIG0gBSweFqcaqwFKjyJAQhJqW7kzXFoZ6GBmKSBlTCBkjELMAkGA1UEBhMCQ04xEDAOBgNVBAgTB2NodW5sZWkxEDAOBgNVBAcTB2NodW5sZWkxEjAQBgNVBAoTCWJhaWR1IEluYzETMBEGA1UECxMKQ0hVTkxFSSBDQTEXMBUGA1UEAxMOYzJkbS5iYWlkdS5jb20xHTAbBgkqhkiG9w0BCQEWDmMyZG1AYmFpZHUuY29tggEAMA0GCSqGSIb3DQEBBAUAA4GBAIePlCQnvFs7cv+DZAcDjyQDdEt3ByOSAY9kdqw7db1zJk7W+8g/GA0+i4GCat+Hah5O+VhgT3q0UbNEKi+gYprYkiC0vph2UOa/gtihizbXr+j/kgYdqZulpR/RO0XZ3kesQzNDaxPpTnPWVBmBN1RqteunR0eKFZFuvKVYKv9vAAVYLjUwOQAAA5MwggOPMIIC+KADAgECAgEAMA0GCSqGSIb3DQEBBAUAMIGSMQswCQYDVQQGEwJDTjEQMA4GA1UECBMHY2h1bmxlaTEQMA4GA1UEBxMHY2h1bmxlaTESMBAGA1UEChMJYmFpZHUgSW5jMRMwEQYDVQQLEwpDSFVOTEVJIENBMRcwFQYDVQQDEw5jMmRtLmJhaWR1LmNvbTEdMBsGCSqGSIb3DQEJARYOYzJkbUBiYWlkdS5jb20wHhcNMTExMjIwMDYxMDU2WhcNMjExMjE3MDYxMDU2WjCBkjELMAkGA1UEBhMCQ04xEDAOBgNVBAgTB2NodW5sZWkxEDAOBgNVBAcTB2NodW5sZWkxEjAQBgNVBAoTCWJhaWR1IEluYzETMBEGA1UECxMKQ0hVTkxFSSBDQTEXMBUGA1UEAxMOYzJkbS5iYWlkdS5jb20xHTAbBgkqhkiG9w0BCQEWDmMyZG1AYmFpZHUuY29tMIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDBrdAkfG0VS8FeOu2ncdYh/fCUM78QSosoP4N5tz9CZm+aremZtE4tiqFWi/qNxRRCa3Dl4+6eD3PbtEkvmF2HtvbGQk1kC/5+0brthswOxJz/wgDzbG5M66AcUjgAPauX9+BAsWgra/51ikgt7B7Bbbefz3YZ9nZrQmtRVVjKfQIDAQABo4HyMIHvMB0GA1UdDgQWBBSweFqcaqwFKjyJAQhJqW7kzXFoZzCBvwYDVR0jBIG3MIG0gBSweFqcaqwFKjyJAQhJqW7kzXFoZ6GBmKSBlTCBkjELMAkGA1UEBhMCQ04xEDAOBgNVBAgTB2NodW5sZWkxEDAOBgNVBAcTB2NodW5sZWkxEjAQBgNVBAoTCWJhaWR1IEluYzETMBEGA1UECxMKQ0hVTkxFSSBDQTEXMBUGA1UEAxMOYzJkbS5iYWlkdS5jb20xHTAbBgkqhkiG9w0BCQEWDmMyZG1AYmFpZHUuY29tggEAMAwGA1UdEwQFMAMBAf8wDQYJKoZIhvcNAQEEBQADgYEAUeih8bi+cpfuYlxhe+aKvwxLUc+1eEcS8Fwh76UKvcMlyoeciwwEaby88YRwjz8uolzX7gJ5eN93C0L49onpDpIjYm9fkV/O1YahJqIPp3GliIyY8hhPWtI33uU9bmdhaQ1AsqiBIISblWxTrFWlg/yzWm6vJi/px6m5F53MC0UAAAGMAAAAFHRORHnsBqosd3B0EcO8MdRgOcxOAAAEjFsfolIvZqWwnqryDga9VGvzFdQ4mG9sSv89nwPtTjIfl4KcRz5FEW/6VI6XQOoLcWZDjrmDqXXkDMjtoOScZnRJiuRts5NMnUnuEPJ+qRxBi+pzKOFd/hfRrgEOxS+5YBkcBn8qNU48/EoEFTmi7UlTDdEuWHRMTujVFJE7WL0HrRTK/Tq5mQJQeip4s5sWeBKQuOAZjkrdnqBlFOJiXiVKnbwm7cGYCIv/9PvJ3dyznuj4KNfvJIg3vq++02bCTZmjsGzZ+5dM0HblrzNJQA6WZRb1LvkZ91g7cdn/GDSEZ6pn2BaEcPX6HzXOekcisZhV3/4nsxlm4cIcD+Ff2ifA8BV8W0uZU977/m+P2gBB7CbAXBQBHEc9ADWwu4ObF472L1ZlZBCIm/CO4xlMxTtU4mGNHApHXKpbtfvaPNIgthJ1wghlf6qSo0syL5LhzRcMKACHX4j8Rg2MQsd8z6+77iaqIq2KJgJ/M77C8fxAABvNyEUtXSJBtztDj+3SR2/UtNmO";
	/**
	 * Modes picked by the public calls: uploads send binary, requests send text; the only effect
	 * is the Content-Type header set in setPostHeaderEntity.
	 */
	private static final int MODE_BINARY = 1;
	private static final int MODE_TEXT = 2;

	private static Transport _INSTANCE = null;

	private Context mContext;

	/**
	 * Private so that instances come only from getInstance; the stored context is later used for
	 * the telephony service and AppManager lookups.
	 */
	private Transport(Context context) {
		Logger.d(TAG, "Transport instance created");
		mContext = context;
	}

	/**
	 * The first call with a non-null context creates the instance. Later calls ignore their
	 * argument and return it. If the first call passes null, the error is logged, null is
	 * returned, and the next call tries again.
	 */
	public static synchronized Transport getInstance(Context context) {
		if (_INSTANCE == null) {
			if (null == context) {
				Logger.e(TAG, "context is null");
			} else {
				_INSTANCE = new Transport(context);
			}
		}
		return _INSTANCE;
	}

	/**
	 * Posts a text request to the URL with the app's query appended. Transport failures come back
	 * as status codes in the RawResponse rather than as exceptions.
	 */
	public RawResponse postRequest_sync(int appid, String url, byte[] data) {
		RawResponse resp = null;

		String finalUrl = url + getBaiduUrl(appid);
		Logger.d(TAG, "Checkin URL:" + finalUrl);

		resp = doPost(finalUrl, data, MODE_TEXT);

		return resp;
	}

	/**
	 * When uploading is allowed, appends single-chunk parameters after the query string. For 1024
	 * bytes and md5 "abc" the URL ends with
	 * "&TotalChunk=1&CurrentChunk=1&CurrentLength=1024&MD5=abc". data must be non-null because its
	 * length is read. When uploading is not allowed, no network call is made and status 511 is
	 * returned.
	 */
	public RawResponse postData_sync(int appid, String url, byte[] data, boolean bCanUpload, String md5) {
		RawResponse resp = null;
		if (bCanUpload) {
			String uploadParam = String.format("&TotalChunk=1&CurrentChunk=1&CurrentLength=%d&MD5=%s", data.length, md5);
			String finalUrl = url + getBaiduUrl(appid) + uploadParam;
			Logger.d(TAG, "UploadData URL:" + finalUrl);
			resp = doPost(finalUrl, data, MODE_BINARY);
		} else {
			Logger.d(TAG, "Net flow threshold is reached");
			resp = new RawResponse(511);
		}
		return resp;
	}

	/**
	 * Both public calls pass through here, so every network outcome is reduced to a RawResponse.
	 * Protocol errors give 259 and I/O errors give 260, while HTTP-level results are decided by
	 * parsePostResponse.
	 */
	private RawResponse doPost(String postUrl, byte[] data, int mode) {
		RawResponse result = null;
		HttpPost postRequest = new HttpPost(postUrl);
		// Headers and body must be set before execute, because the request object is sent as it
		// stands.
		setPostHeaderEntity(postRequest, data, mode);
		Logger.d(TAG, "HTTP POST request sent, waiting for response...");
		try {
			// A new client, and so a freshly loaded keystore, is built for each post, with no
			// connection reuse across calls.
			HttpClient httpclient = getHttpClient();
			HttpResponse postResponse = httpclient.execute(postRequest);
			result = parsePostResponse(postResponse);

		} catch (ClientProtocolException e) {
			Logger.e(TAG, "ClientProtocolException occurred, retry");
			result = new RawResponse(259);
		} catch (IOException e) {
			Logger.e(TAG, "IOException occurred, retry");
			result = new RawResponse(260);
		}
		return result;
	}

	/**
	 * The body bytes are wrapped unchanged; only the declared content type differs between the two
	 * modes.
	 */
	private void setPostHeaderEntity(HttpPost postRequest, byte[] data, int writeMode) {
		if (MODE_BINARY == writeMode) {
			postRequest.addHeader("Content-Type", "application/octet-stream");
			Logger.d(TAG, "Write out(binary data)...");
		} else {
			postRequest.addHeader("Content-Type", "text/plain");
			Logger.d(TAG, "Write out(gunzip)...");
		}
		ByteArrayEntity byEntity = new ByteArrayEntity(data);
		postRequest.setEntity(byEntity);
	}

	/**
	 * Only HTTP 200 is treated as success, and any other code becomes status 511. A 200 body must
	 * be gzip: BytesUtil.gunzip returning null gives 261, and a missing content stream gives 260.
	 * A null response leaves the RawResponse as its no-argument constructor made it.
	 */
	private RawResponse parsePostResponse(HttpResponse response) throws IllegalStateException, IOException {
		RawResponse result = new RawResponse();
		if (null != response) {

			int httpResponeCode = response.getStatusLine().getStatusCode();
			Logger.d(TAG, "Return Http Status Code is: " + httpResponeCode);
			if (HttpStatus.SC_OK != httpResponeCode) {
				result.setStatus(511);
			} else {
				InputStream inputstream = response.getEntity().getContent();
				if (null != inputstream) {
					byte[] content = BytesUtil.gunzip(inputstream);
					if (null != content) {
						// The stream is closed only after it has been fully unzipped, and on this
						// path only.
						inputstream.close();
						// Status 0 marks success, and only then is the unzipped body stored as the
						// response XML.
						result.setStatus(0);
						result.setRespXml(content);
					} else {
						Logger.e(TAG, "not gzip format");
						result.setStatus(261);
					}
				} else {
					Logger.e(TAG, "cannot get response body");
					result.setStatus(260);
				}
			}
		}

		return result;
	}

	/**
	 * Connect and read timeouts are each 5000 ms, so a stalled server makes the post fail through
	 * IOException (status 260) after about 5 seconds.
	 */
	private HttpClient getHttpClient() {
		HttpClient httpclient = null;

		// The HTTPS port can be overridden through this system property; otherwise the standard
		// 443 is used.
		int port = SystemProperties.getInt("com.baidu.yi.sdk.ubc.port", 443);

		HttpParams parameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(parameters, 5000);
		HttpConnectionParams.setSoTimeout(parameters, 5000);
		HttpConnectionParams.setSocketBufferSize(parameters, 8192);

		// Follow redirects
		HttpClientParams.setRedirecting(parameters, true);
		// If any keystore step throws, the message is logged and the client is returned without
		// the custom https scheme. If the client constructor itself throws, null is returned.
		try {
			httpclient = new DefaultHttpClient(parameters);
			KeyStore localTrustStore = KeyStore.getInstance(SERVER_KEYSTORE_TYPE);
			ByteArrayInputStream stream = new ByteArrayInputStream(Base64.decode(SERVER_KEYSTORE_DATA, Base64.DEFAULT));
			localTrustStore.load(stream, SERVER_KEYSTORE_PASSWORD.toCharArray());
			// The same store and password serve as the client key material and the trusted
			// certificates, so server trust rests on the certificates inside the embedded
			// keystore.
			SSLSocketFactory socketfactory = new SSLSocketFactory(localTrustStore, SERVER_KEYSTORE_PASSWORD, localTrustStore);
			socketfactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

			// Registering under "https" replaces the client's default scheme, so every https URL
			// goes through this socket factory and port.
			Scheme sch_https = new Scheme("https", socketfactory, port);
			((DefaultHttpClient) httpclient).getConnectionManager().getSchemeRegistry().register(sch_https);
		} catch (Exception e) {
			Logger.e(TAG, e.getMessage());
		}
		return httpclient;
	}

	/**
	 * Builds the query string. The app's stored UID is used, or the device ID if that is empty; it
	 * is reversed and URL-encoded, so uid "12345" gives "uid=bd_54321". When both are empty the
	 * uid parameter is left out and the result starts "?&osver=".
	 */
	private String getBaiduUrl(int appid) {
		TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		String uid = AppManager.getInstance(mContext).getAppUID(appid);
		String imei = tm.getDeviceId();
		if (TextUtils.isEmpty(uid)) {
			uid = imei;
		}
		StringBuilder sb = new StringBuilder("?");

		if (!TextUtils.isEmpty(uid)) {
			StringBuilder reverseUid = new StringBuilder(uid);
			String encodedUid = getEncodedURL(reverseUid.reverse().toString());
			sb.append("uid=bd_").append(encodedUid);
		}

		// getEncodedURL turns an empty or null build value into "unknown", so osver and model are
		// always present.
		sb.append("&osver=").append(getEncodedURL(Build.VERSION.INCREMENTAL));
		sb.append("&model=").append(getEncodedURL(Build.MODEL));
		sb.append("&appid=").append(appid);
		sb.append("&enc=").append("0");
		// The raw device ID goes out only as CryptHelper.getEncId output; when the device ID is
		// empty, the i parameter is left out.
		if (!TextUtils.isEmpty(imei)) {
			sb.append("&i=" + CryptHelper.getEncId(imei));
		}
		sb.append("&ci=" + CryptHelper.getEncId(CommonParam.getCUID(mContext)));

		String channel = AppManager.getInstance(mContext).getAppChannel(appid);
		// Apps with no stored channel are reported as channel "1".
		if (TextUtils.isEmpty(channel)) {
			channel = "1";
		}
		sb.append("&channel=").append(channel);

		// appver is the last parameter of the query
		sb.append("&appver=").append(AppManager.getInstance(mContext).getAppVersion(appid));

		return sb.toString();
	}

	/**
	 * Returns "unknown" for null or empty text. The UTF-8 exception is left uncaught-for in
	 * practice because UTF-8 is always supported, which keeps "unknown" as the fallback.
	 */
	private String getEncodedURL(String text) {
		String encodedURL = "unknown";
		if (null != text && !text.isEmpty()) {
			try {
				encodedURL = URLEncoder.encode(text, "UTF-8");
			} catch (UnsupportedEncodingException e) {
			}
		}
		return encodedURL;
	}

}
