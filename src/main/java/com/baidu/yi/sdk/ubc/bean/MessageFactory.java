package com.baidu.yi.sdk.ubc.bean;

import com.baidu.yi.sdk.ubc.parser.ProfileManager;
import com.baidu.yi.sdk.ubc.parser.XmlParser;

import org.w3c.dom.Node;

/**
 * The messages exchanged with the UBC server.
 */
public class MessageFactory {

    /**
     * @return the answer's first ResponseType: 4 = upload again, 6 = all uploaded, -1 when absent
     */
    public static int parseUploadDataResponse(XmlParser parser) {
        Node type = parser.getNodeByTagName("ResponseType");
        return null == type ? -1 : Integer.parseInt(type.getTextContent());
    }

    /**
     * The check-in request, e.g.
     * &lt;Request&gt;&lt;Header&gt;&lt;VerDTD&gt;1.0&lt;/VerDTD&gt;&lt;/Header&gt;&lt;Body&gt;&lt;ProfileVersion&gt;0&lt;/ProfileVersion&gt;&lt;/Body&gt;&lt;/Request&gt;
     *
     * @param profileVersion the app's stored profile version (pv)
     */
    public static byte[] createCheckinRequest(int profileVersion) {
        String tag = ProfileManager.VER_DTD_TAG;
        return ("<Request><Header><" + tag + ">" + ProfileManager.VER_DTD_VAL + "</" + tag
                + "></Header><Body><ProfileVersion>" + profileVersion
                + "</ProfileVersion></Body></Request>").getBytes();
    }
}
