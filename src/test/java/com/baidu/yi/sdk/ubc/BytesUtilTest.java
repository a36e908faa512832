/*
 * Checks how BytesUtil builds upload ids and the 8-byte header that precedes each uploaded record.
 */
package com.baidu.yi.sdk.ubc;

import static org.junit.Assert.assertEquals;

import com.baidu.yi.sdk.ubc.util.BytesUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;

/** The 8-byte record header: upload id, then length, in the platform's byte order. */
public class BytesUtilTest {

    @Test
    public void uploadIdOrsAppIdFlagAndMetricExceptForApp4096() {
        // Traced: 0x40000000 | 0x2000 | 5 gives 0x40002005.
        assertEquals(0x40002005, BytesUtil.getUploadId(0x2000, 5));
        assertEquals(0x40002001, BytesUtil.getUploadId(0x2001, 1));
        // For app id 4096 no flag or app id is added; the id is the bare metric.
        assertEquals(5, BytesUtil.getUploadId(4096, 5));
    }

    @Test
    public void headerIsUploadIdThenLengthInNativeOrder() {
        // The metric is the long 0x100000001, but the id read back is 0x40002001, so only its low
        // bits, 1, reach the header.
        byte[] header = BytesUtil.getUploadMetaInfo(0x2000, 0x100000001L, 9);
        assertEquals(8, header.length);
        // The header must be read in native order, since that is how it is written.
        ByteBuffer b = ByteBuffer.wrap(header).order(ByteOrder.nativeOrder());
        assertEquals(0x40002001, b.getInt());
        assertEquals(9, b.getInt());
    }
}
