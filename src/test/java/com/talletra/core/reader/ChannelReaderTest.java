/*
 * Builds small ZIP files and checks how ChannelFinder and ChannelReader take a channel from the
 * ZIP comment or an APK Signing Block, and how they detect signature modes. Format errors must
 * land in the result's error field instead of being thrown. The apk helper writes a ZIP with
 * java.util.zip, then splices a hand-built signing block before the central directory and moves
 * the EoCD's directory offset to match.
 */
package com.talletra.core.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.talletra.core.sign.model.ChannelBlock;
import com.talletra.core.sign.model.ChannelInfo;
import com.talletra.core.sign.model.ChannelResult;
import com.talletra.core.sign.zip.ZipFormatException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ChannelReaderTest {

    /**
     * Opaque IDs written into the signing block entries.
     */
    private static final int CHANNEL_ID = -2012129793;
    private static final int V2_ID = 1896449818;
    private static final String MANIFEST = "META-INF/MANIFEST.MF";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void findChannelReadsTheSigningBlockPair() throws IOException {
        // The channel pair follows another pair, so the reader must skip the first entry by its
        // length; the 6-byte value gives size 6.
        ChannelBlock block = ChannelFinder.findChannel(apk(null, new Object[] {V2_ID, "sig", CHANNEL_ID, "huawei"}), "pkg");
        assertNull(block.error);
        assertEquals(6, block.size);
        assertEquals("huawei", block.channel);
        assertEquals("pkg", block.packageName);
    }

    @Test
    public void findChannelWithoutSigningBlockSetsError() throws IOException {
        ChannelBlock block = ChannelFinder.findChannel(apk(null, null), "pkg");
        assertTrue(block.error instanceof ZipFormatException);
        assertFalse(block.isValid());
    }

    @Test
    public void readChannelBlockCountsChannelBytes() throws IOException {
        // The comment is 2 prefix bytes, 6 channel bytes, 2 length bytes and 8 magic bytes, 18 in
        // all; blockOffset is the 2-byte prefix.
        File apk = apk(commentChannel("ab", "华为"), null);
        ChannelInfo info = ChannelReader.readChannelBlock(apk, "pkg");
        assertNull(info.error);
        assertEquals("华为", info.comment);
        assertEquals(2, info.blockOffset);
        // The comment length field sits just before the comment: the file length minus 18 comment
        // bytes minus the field's own 2 bytes.
        assertEquals(apk.length() - 2 - 18, info.offset);
    }

    @Test
    public void notAZipSetsErrorWithoutThrowing() throws IOException {
        File file = tmp.newFile();
        // The 35 bytes pass the 22-byte minimum, so the error comes from the EoCD search failing.
        Files.write(file.toPath(), "plain text, long enough for an EoCD".getBytes(StandardCharsets.UTF_8));
        assertTrue(ChannelReader.readChannelBlock(file, "pkg").error instanceof ZipFormatException);
        assertTrue(ChannelFinder.findChannel(file, "pkg").error instanceof ZipFormatException);
    }

    @Test
    public void readChannelBlockOfMissingFileSetsNothing() {
        // A missing file yields neither an error nor a channel.
        ChannelInfo info = ChannelReader.readChannelBlock(new File(tmp.getRoot(), "none.apk"), "pkg");
        assertNull(info.error);
        assertNull(info.comment);
        assertFalse(info.isValid());
    }

    @Test
    public void hasV1SignatureTakesSignerNamesWithDash() throws IOException {
        assertTrue(ChannelReader.hasV1Signature(apk(null, null, MANIFEST, "META-INF/RELEASE-.SF")));
        assertFalse(ChannelReader.hasV1Signature(apk(null, null, MANIFEST)));
    }

    @Test
    public void getChannelModeByScheme() throws IOException {
        // The mode is 2 for a block with a V2_ID pair, 1 for a .SF entry with only a channel pair,
        // and -1 without a signing block.
        assertEquals(2, ChannelReader.getChannelMode(apk(null, new Object[] {V2_ID, "sig"}, MANIFEST), "pkg"));
        assertEquals(1, ChannelReader.getChannelMode(apk(null, new Object[] {CHANNEL_ID, "c"}, MANIFEST, "META-INF/CERT.SF"), "pkg"));
        assertEquals(-1, ChannelReader.getChannelMode(apk(null, null), "pkg"));
    }

    @Test
    public void readChannelPrefersCommentThenBlock() throws IOException {
        Object[] pairs = {CHANNEL_ID, "block"};
        // The comment wins over the block, the block is used alone if present, and with neither
        // the shared EMPTY comes back.
        assertEquals("comment", ((ChannelInfo) ChannelReader.readChannel(apk(commentChannel("", "comment"), pairs), "pkg")).comment);
        assertEquals("block", ((ChannelBlock) ChannelReader.readChannel(apk(null, pairs), "pkg")).channel);
        assertSame(ChannelResult.EMPTY, ChannelReader.readChannel(apk(null, null), "pkg"));
    }

    /** [prefix][channel][2-byte little-endian length][first 8 bytes of the magic], for lengths below 128. */
    private static String commentChannel(String prefix, String channel) {
        int length = channel.getBytes(StandardCharsets.UTF_8).length;
        // A char below 128 encodes as one UTF-8 byte, so it and the zero char form the 2-byte
        // length.
        return prefix + channel + (char) length + "\0APK Sig ";
    }

    /** Writes a ZIP with classes.dex, the entries and the comment; pairs (id, value, ...) go into a signing block before its central directory. */
    private File apk(String comment, Object[] pairs, String... entries) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("classes.dex"));
            for (String name : entries) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write('x');
            }
            zip.setComment(comment);
        }
        byte[] bytes = out.toByteArray();
        if (pairs != null) {
            ByteArrayOutputStream values = new ByteArrayOutputStream();
            for (int i = 0; i < pairs.length; i += 2) {
                byte[] value = ((String) pairs[i + 1]).getBytes(StandardCharsets.UTF_8);
                // Each entry has an 8-byte length counting the ID and value, then the 4-byte ID;
                // for "c" that is length 5 and 13 bytes in all.
                values.write(littleEndian(12).putLong(value.length + 4).putInt((Integer) pairs[i]).array());
                values.write(value);
            }
            // The size counts the entries plus the 24-byte footer but not the leading size field,
            // hence the extra 8 bytes in the buffer.
            long size = values.size() + 24;
            ByteBuffer block = littleEndian((int) size + 8).putLong(size).put(values.toByteArray()).putLong(size)
                    .put("APK Sig Block 42".getBytes(StandardCharsets.US_ASCII));
            int eocd = bytes.length - 22 - (comment == null ? 0 : comment.getBytes(StandardCharsets.UTF_8).length);
            ByteBuffer zip = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
            // EoCD offset 16 holds the central directory offset, which must grow by the inserted
            // block's length.
            int centralDirectory = zip.getInt(eocd + 16);
            zip.putInt(eocd + 16, centralDirectory + block.capacity());
            out.reset();
            out.write(bytes, 0, centralDirectory);
            out.write(block.array());
            out.write(bytes, centralDirectory, bytes.length - centralDirectory);
            bytes = out.toByteArray();
        }
        File file = tmp.newFile();
        Files.write(file.toPath(), bytes);
        return file;
    }

    private static ByteBuffer littleEndian(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }
}
