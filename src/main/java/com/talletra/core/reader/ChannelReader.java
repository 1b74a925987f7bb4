/*
 * Finds a channel string stored in an APK, trying two layouts. readChannelBlock reads a trailer at
 * the very end of the file: UTF-8 bytes, then a 2-byte little-endian length, then 8 magic bytes.
 * readChannel tries that trailer first and falls back to ChannelFinder's ID-tagged block,
 * returning ChannelResult.EMPTY when neither is valid. getChannelMode looks for a non-empty
 * ChannelFinder block under another ID before checking for V1 signature files.
 */
package com.talletra.core.reader;

import android.util.Pair;

import com.talletra.core.sign.model.ChannelInfo;
import com.talletra.core.sign.model.ChannelResult;
import com.talletra.core.sign.model.ChannelBlock;
import com.talletra.core.sign.zip.ZipFormatException;
import com.talletra.core.sign.zip.ZipEocdLocator;
import com.talletra.core.sign.zip.ZipUtils;
import com.talletra.core.sign.ApkSigConstants;
import com.vivo.unionsdk.utils.g;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class ChannelReader {

    /**
     * comment and blockOffset stay unset when the file is missing, lacks the magic, or stores a
     * length of zero or less; I/O and format errors are kept in error.
     */
    public static ChannelInfo readChannelBlock(File apkFile, String pkg) {
        ChannelInfo channelInfo = new ChannelInfo();
        channelInfo.packageName = pkg;

        Pair<ByteBuffer, Long> eocdData;
        RandomAccessFile f = null;
        try {
            eocdData = locateSigningBlockEocd(apkFile);
            if (eocdData != null) {
                // 20 bytes into the EoCD is the archive comment length field, which is also read
                // just below.
                channelInfo.offset = eocdData.second + 20L;
                final ByteBuffer eocdBuffer = eocdData.first;
                ((Buffer) eocdBuffer).position(20);
                final short commentLen = eocdBuffer.getShort();


                f = new RandomAccessFile(apkFile, "r");
                // The trailer is located from the file's end, so any bytes appended after it would
                // hide it.
                final long signBlockEnd = f.length() - 8;

                final byte[] buf = new byte[8];
                f.seek(signBlockEnd);
                f.readFully(buf);
                if (matchesApkSigMagic(buf)) {
                    final int counterOffset = 2;
                    final byte[] sizeBytes = new byte[counterOffset];
                    f.seek(signBlockEnd - counterOffset);
                    f.readFully(sizeBytes);

                    // The length is a signed short: a stored value above 32767 reads as negative
                    // and the comment is skipped.
                    final short lengthOfSections = ByteBuffer
                            .wrap(sizeBytes)
                            .order(ByteOrder.LITTLE_ENDIAN)
                            .getShort(0);
                    if (lengthOfSections > 0) {
                        // Example: a 1000-byte file with a 30-byte comment has the magic at 992,
                        // the length at 990 and 991, and the comment at 960 to 989.
                        f.seek(signBlockEnd - counterOffset - lengthOfSections);
                        final byte[] comments = new byte[lengthOfSections];
                        f.readFully(comments);

                        channelInfo.comment = new String(comments, "UTF-8");
                        // Uses the channel's byte count. Example: commentLen 50 and a 30-byte
                        // channel give 50 - 30 - 2 - 8 = 10.
                        channelInfo.blockOffset = (short)(commentLen - lengthOfSections - counterOffset - 8);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            channelInfo.error = e;
        } catch (ZipFormatException zfe) {
            zfe.printStackTrace();
            channelInfo.error = zfe;
        } finally {
            if (f != null) {
                try {
                    f.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }

        return channelInfo;
    }

    // 比较文件末尾 8 字节与 magic 的前 8 字节
    private static boolean matchesApkSigMagic(byte[] buf) {
        // Only the first 8 bytes of the magic are compared, so a longer magic matches on its
        // prefix.
        if (buf.length != 8)
            return false;
        for (int i = 0; i < 8; i++) {
            if (buf[i] != ApkSigConstants.magic[i])
                return false;
        }
        return true;
    }

    /**
     * 定位 APK 的 EoCD.
     *
     * @param apk APK file
     *
     * @throws ZipFormatException if the input is a ZIP64 file.
     * @return EoCD 及其在文件中的偏移, apk 不是已存在的文件时返回 null
     */
    private static Pair<ByteBuffer, Long> locateSigningBlockEocd(File apk)
            throws IOException, ZipFormatException {
        // Returning null instead of throwing lets readChannelBlock return an empty ChannelInfo
        // without an error.
        if (apk == null || !apk.exists() || !apk.isFile())
            return null;

        RandomAccessFile f = null;
        try {
            f = new RandomAccessFile(apk, "r");
            // First, locate the EoCD.
            final Pair<ByteBuffer, Long> eocdAndOffsetInFile = ZipEocdLocator.locateEocd(f);
            final long eocdOffset = eocdAndOffsetInFile.second;

            // The file is closed in the finally block before the Pair is returned.
            if (ZipUtils.isZip64(f, eocdOffset)) {
                throw new ZipFormatException("ZIP64 APK not supported");
            }
            return eocdAndOffsetInFile;
        } finally {
            if (f != null) {
                try {
                    f.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 是否存在V1签名
     *
     * @param apkFile apkFile
     *
     * @return 如果存在V1签名 true
     */
    public static boolean hasV1Signature(File apkFile) {
        // try-with-resources closes the jar; a file that cannot be opened as a jar is printed and
        // reported as having no V1 signature.
        try (JarFile jarFile = new JarFile(apkFile)) {
            JarEntry man = jarFile.getJarEntry("META-INF/MANIFEST.MF");
            JarEntry jarEntry = null;
            for (Enumeration e = jarFile.entries(); e.hasMoreElements(); ) {
                final JarEntry entry = (JarEntry) e.nextElement();
                // [\w-]+ matches letters, digits, '_' and '-' directly under META-INF. Names in
                // subfolders are not counted.
                if (entry.getName().matches("META-INF/[\\w-]+\\.SF")) {
                    // The first matching .SF is enough; V1 needs both the manifest and at least
                    // one .SF.
                    jarEntry = jarFile.getJarEntry(entry.getName());
                    break;
                }
            }

            return man != null && jarEntry != null;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * 获取渠道对应的签名模式
     *
     * @param apkFile apkFile
     * @param pkg 对应的渠道包名
     *
     * @return -1 无法确定 1 V1签名 2 V2签名
     */
    public static int getChannelMode(File apkFile, String pkg) {
        try {
            // The block counts as V2 only if it read without error and has a positive size; an
            // exception falls through to the V1 check.
            ChannelBlock cb = ChannelFinder.findChannelBlock(apkFile, 1896449818, pkg);
            if (cb != null && cb.size > 0 && cb.error == null) {
                g.始("ChannelUnit", "getMode pkg " + pkg + ", type V2");
                return 2;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (hasV1Signature(apkFile)) {
            g.始("ChannelUnit", "getMode pkg " + pkg + ", type V1");
            return 1;
        }

        g.始("ChannelUnit", "getMode pkg " + pkg + ", cannot find mode");
        return -1;
    }

    /**
     * 读取渠道，分为V1签名和V2签名
     *
     * @param apkFile apkFile
     * @param pkg 对应的渠道包名
     *
     * @return 对应的渠道信息
     */
    public static ChannelResult readChannel(File apkFile, String pkg) {
        // cr only records the last exception and the package name for the message passed to g.始 at
        // the end; on failure the method returns ChannelResult.EMPTY.
        ChannelResult cr = new ChannelResult();

        try {
            ChannelInfo info = readChannelBlock(apkFile, pkg);
            // The end-of-file trailer takes priority; the ID-tagged block is read only when the
            // trailer is absent or invalid.
            if (info.isValid())
                return info;
        } catch (Exception e) {
            cr.error = e;
            cr.packageName = pkg;
        }

        try {
            // Same ID as ChannelFinder.findChannel, unlike the ID used by getChannelMode.
            ChannelBlock cb = ChannelFinder.findChannelBlock(apkFile, -2012129793, pkg);
            if (cb == null || !cb.isValid()) {
                // empty
            } else
                return cb;
        } catch (Exception e2) {
            cr.error = e2;
            cr.packageName = pkg;
        }

        g.始("ChannelUnit", "read channel " + pkg + ", info " + cr.toString());
        return ChannelResult.EMPTY;
    }

}
