/*
 * Byte-array helpers for the upload path: a hex MD5 digest, hex rendering, GZIP compression and
 * decompression, and packing an 8-byte upload header. Null input is logged and comes back as null.
 * A missing MD5 algorithm is the exception: it becomes a RuntimeException. A GZIP failure is
 * caught and also ends as null. getUploadMetaInfo relies on getUploadId to build the first int of
 * the header.
 */
package com.baidu.yi.sdk.ubc.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Byte[]相关的工具包
 *
 */
public class BytesUtil {
    private static final String TAG = BytesUtil.class.getSimpleName();

    /**
     * 计算数据块的md5摘要
     */
    public static String toMD5(byte[] datas) {
        String ret;
        if (datas == null) {
            Logger.e(TAG, "parameter is null");
            ret = null;
        } else {
            try {
                MessageDigest hash = MessageDigest.getInstance("MD5");
                hash.reset();
                hash.update(datas);
                byte[] digest = hash.digest();
                // With an empty separator the 16-byte digest becomes 32 lowercase hex characters.
                ret = toHexString(digest, "");

            } catch (NoSuchAlgorithmException e) {
                Logger.w(TAG, "toMD5(): " + e);
                throw new RuntimeException(e);
            }
        }
        return ret;
    }

    /**
     * 将数据块转成16进制字符串
     *
     * @param separator 分隔符
     */
    public static String toHexString(byte[] b, String separator) {
        String ret;
        if (b != null) {
            StringBuilder sb = new StringBuilder();
            for (byte value : b) {
                // %02x on a signed byte still prints two digits, because a negative byte is
                // formatted as its unsigned 8-bit value (e.g. -1 gives "ff"); the separator
                // follows every byte, the last one included.
                sb.append(String.format("%02x", value)).append(separator);
            }
            ret = sb.toString();
        } else {
            ret = null;
            Logger.e(TAG, "parameter is null");
        }
        return ret;
    }

    /**
     * 压缩GZIP
     */
    public static byte[] gzip(byte[] data) {
        byte[] b = null;
        if (data == null) {
            Logger.e(TAG, "parameter is null");
        } else {
            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                GZIPOutputStream gzip = new GZIPOutputStream(bos);
                gzip.write(data);
                // finish writes the GZIP trailer before the bytes are taken from bos; if any
                // exception occurs, b stays null.
                gzip.finish();
                gzip.close();
                b = bos.toByteArray();
                bos.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return b;
    }

    /**
     * 解压GZIP
     */
    public static byte[] gunzip(InputStream is) {
        byte[] b = null;
        if (is == null) {
            Logger.e(TAG, "parameter is null");
        } else {
            GZIPInputStream in = null;
            try {
                in = new GZIPInputStream(is);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];

                // Reads until end of stream. Closing in also closes is, on success or IOException.
                // Returns null on null input or IOException.
                while (true) {
                    int count = in.read(buffer);
                    if (count == -1) {
                        break;
                    }
                    out.write(buffer, 0, count);
                }
                b = out.toByteArray();
                in.close();
                out.close();
            } catch (IOException e) {
                Logger.d(TAG, "IOException:" + e.getMessage());
                try {
                    (in != null ? in : is).close();
                } catch (IOException e1) {
                }
            }
        }
        return b;
    }

    public static int getUploadId(int appId, int metricId) {
        // App id 4096 returns the metric id unchanged; any other app id is ORed with bit 30 and
        // the metric id, e.g. appId 1 and metricId 2 give 0x40000003.
        return appId != 4096 ? (appId | 0x40000000 | metricId) : metricId;
    }

    public static byte[] getUploadMetaInfo(int appid, long metricId, int dataLen) {
        // Eight bytes hold two ints, the upload id and then the data length, written in the
        // platform's native byte order instead of ByteBuffer's default big-endian.
        ByteBuffer info = ByteBuffer.allocate(8);
        info.order(ByteOrder.nativeOrder());
        // Casting metricId to int drops its upper 32 bits before the id is combined.
        info.putInt(BytesUtil.getUploadId(appid, (int) metricId));
        info.putInt(dataLen);
        return info.array();
    }
}
