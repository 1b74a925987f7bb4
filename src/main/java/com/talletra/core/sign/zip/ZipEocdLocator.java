/*
 * Finds two structures: the ZIP End of Central Directory record at the file tail, and the APK
 * Signing Block just before the central directory. locateEocd reads up to 65557 trailing bytes
 * once and scans them for a record whose comment reaches the file end. readBlock takes a central
 * directory offset, checks the block's footer magic and both size copies, then walks its
 * length-prefixed ID-value pairs. Both methods seek the shared RandomAccessFile, so its position
 * after either call depends on where it stopped reading.
 */
package com.talletra.core.sign.zip;

import android.util.Pair;

import com.talletra.core.sign.ApkSigConstants;
import com.talletra.core.sign.model.ChannelBlock;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public final class ZipEocdLocator {

    private static final int EOCD_SIGNATURE = 0x06054b50;
    /**
     * Size of an EoCD whose comment is empty.
     */
    private static final int EOCD_MIN_SIZE = 22;
    /**
     * The comment length field is an unsigned 16-bit value.
     */
    private static final int MAX_COMMENT_SIZE = 0xffff;
    // 签名块尾部: uint64 大小 + 16 字节 magic
    private static final int FOOTER_SIZE = 24;

    private ZipEocdLocator() {
    }

    /**
     * 从文件末尾向前查找 EoCD, 其注释须恰好延伸到文件末尾.
     *
     * @return EoCD(含注释, 小端, position 0) 及其在文件中的偏移
     * @throws ZipFormatException 找不到 EoCD, 即不是 ZIP
     */
    public static Pair<ByteBuffer, Long> locateEocd(RandomAccessFile f) throws IOException, ZipFormatException {
        final long fileSize = f.length();
        if (fileSize < EOCD_MIN_SIZE) {
            throw new ZipFormatException("Not a ZIP: " + fileSize + " bytes");
        }
        // Caps the comment so the tail never starts before byte 0; a 100-byte file allows at most
        // 78 comment bytes and reads the whole file.
        final int maxCommentSize = (int) Math.min(MAX_COMMENT_SIZE, fileSize - EOCD_MIN_SIZE);
        final byte[] tail = new byte[EOCD_MIN_SIZE + maxCommentSize];
        final long tailOffset = fileSize - tail.length;
        f.seek(tailOffset);
        f.readFully(tail);
        final ByteBuffer buffer = ByteBuffer.wrap(tail).order(ByteOrder.LITTLE_ENDIAN);
        // Starting at comment size 0 tries the candidate nearest the end first. A signature found
        // inside a comment is accepted only if its length field also matches.
        for (int commentSize = 0; commentSize <= maxCommentSize; commentSize++) {
            final int pos = tail.length - EOCD_MIN_SIZE - commentSize;
            // The mask makes the length unsigned, so a 40000-byte comment is not read as negative.
            if (buffer.getInt(pos) == EOCD_SIGNATURE
                    && (buffer.getShort(pos + 20) & 0xffff) == commentSize) {
                // The copy starts at the record, so callers get position 0 and offsets relative to
                // the EoCD.
                final ByteBuffer eocd = ByteBuffer.wrap(Arrays.copyOfRange(tail, pos, tail.length))
                        .order(ByteOrder.LITTLE_ENDIAN);
                return Pair.create(eocd, tailOffset + pos);
            }
        }
        throw new ZipFormatException("ZIP End of Central Directory record not found");
    }

    /**
     * 读取中央目录之前的 APK Signing Block 中 ID 为 id 的值.
     *
     * @return 该值的块, ID 不存在时 size 为 0
     * @throws ZipFormatException 没有签名块, 或其大小不符
     */
    public static ChannelBlock readBlock(RandomAccessFile f, long centralDirectoryOffset, int id)
            throws IOException, ZipFormatException {
        // The central directory offset must leave room for the 24-byte footer and the 8-byte
        // leading size.
        if (centralDirectoryOffset < FOOTER_SIZE + 8) {
            throw new ZipFormatException("APK too small for APK Signing Block");
        }
        final ByteBuffer footer = ByteBuffer.allocate(FOOTER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        f.seek(centralDirectoryOffset - FOOTER_SIZE);
        f.readFully(footer.array());
        if (!Arrays.equals(Arrays.copyOfRange(footer.array(), 8, FOOTER_SIZE), ApkSigConstants.magic)) {
            throw new ZipFormatException("No APK Signing Block before ZIP Central Directory");
        }
        final long blockSize = footer.getLong(0);
        // The size excludes the leading 8-byte size field; the upper bound keeps the block start
        // at or after byte 0.
        if (blockSize < FOOTER_SIZE || blockSize > centralDirectoryOffset - 8) {
            throw new ZipFormatException("APK Signing Block size out of range: " + blockSize);
        }
        final ByteBuffer block = ByteBuffer.allocate((int) blockSize + 8).order(ByteOrder.LITTLE_ENDIAN);
        f.seek(centralDirectoryOffset - blockSize - 8);
        f.readFully(block.array());
        if (block.getLong(0) != blockSize) {
            throw new ZipFormatException("APK Signing Block sizes in header and footer do not match");
        }

        final ChannelBlock channelBlock = new ChannelBlock();
        // Entries end where the footer begins.
        final int end = block.capacity() - FOOTER_SIZE;
        int pos = 8;
        while (pos < end) {
            // With fewer than 8 bytes left, -1 forces the range check below to fail.
            final long length = end - pos < 8 ? -1 : block.getLong(pos);
            pos += 8;
            // The length includes the 4-byte ID, so anything below 4 cannot be a valid entry.
            if (length < 4 || length > end - pos) {
                throw new ZipFormatException("APK Signing Block entry size out of range: " + length);
            }
            if (block.getInt(pos) == id) {
                // An entry of length 10 gives a 6-byte value.
                channelBlock.size = (int) length - 4;
                channelBlock.channel = new String(block.array(), pos + 4, channelBlock.size,
                        StandardCharsets.UTF_8);
                return channelBlock;
            }
            pos += (int) length;
        }
        // Reached when no entry matches the ID: size stays 0 and channel stays null, so isValid is
        // false.
        return channelBlock;
    }
}
