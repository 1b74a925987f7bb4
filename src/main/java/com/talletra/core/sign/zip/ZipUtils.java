/*
 * Little-endian helpers used around ZIP parsing.
 */
package com.talletra.core.sign.zip;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class ZipUtils {

    private static final int ZIP64_EOCD_LOCATOR_SIGNATURE = 0x07064b50;
    private static final int ZIP64_EOCD_LOCATOR_SIZE = 20;

    private ZipUtils() {
    }

    public static void setLittleEndian(ByteBuffer buffer) {
        buffer.order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * 在绝对位置 offset 读取无符号 32 位整数
     */
    public static long readUInt32(ByteBuffer buffer, int offset) {
        // The mask keeps the value unsigned, so ff ff ff ff gives 4294967295, not -1.
        return buffer.getInt(offset) & 0xffffffffL;
    }

    /**
     * EoCD 之前 20 字节处是否为 ZIP64 EoCD locator
     */
    public static boolean isZip64(RandomAccessFile f, long eocdOffset) throws IOException {
        final long locatorOffset = eocdOffset - ZIP64_EOCD_LOCATOR_SIZE;
        if (locatorOffset < 0) {
            return false;
        }
        f.seek(locatorOffset);
        // readInt is big-endian, so the bytes are reversed before comparing with the little-endian
        // signature.
        return Integer.reverseBytes(f.readInt()) == ZIP64_EOCD_LOCATOR_SIGNATURE;
    }
}
