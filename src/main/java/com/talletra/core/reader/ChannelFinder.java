/*
 * Reads an ID-tagged block from an APK by walking its ZIP layout. It finds the End of Central
 * Directory (EoCD) record and refuses ZIP64 files. It also refuses files whose central directory
 * does not end exactly where the EoCD begins, then passes the central directory offset and the ID
 * to ZipEocdLocator.readBlock. Failures are printed and stored in the result's error field, not
 * thrown.
 */
package com.talletra.core.reader;

import android.util.Pair;

import com.talletra.core.sign.model.ChannelBlock;
import com.talletra.core.sign.zip.ZipFormatException;
import com.talletra.core.sign.zip.ZipEocdLocator;
import com.talletra.core.sign.zip.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

public final class ChannelFinder {

    /**
     * 读取V2签名下的渠道信息
     *
     * @param apkFile apkFile
     * @return 对应的渠道信息
     */
    public static ChannelBlock findChannel(File apkFile, String packageName) {
        // ChannelReader.readChannel passes the same ID, so both callers read the same block.
        return findChannelBlock(apkFile, -2012129793, packageName);
    }

    /**
     * 读取V2签名下的渠道信息
     *
     * @param apkFile apkFile
     * @return 对应的渠道信息
     */
    static ChannelBlock findChannelBlock(File apkFile, int id, String packageName) {
        // A block is made before any reading so that early failures still return one carrying the
        // package name and the error.
        ChannelBlock channelBlock = new ChannelBlock();
        channelBlock.packageName = packageName;
        RandomAccessFile f = null;
        try {
            f = new RandomAccessFile(apkFile, "r");
            // First, locate the EoCD.
            final Pair<ByteBuffer, Long> eocdAndOffsetInFile = ZipEocdLocator.locateEocd(f);
            final ByteBuffer eocd = eocdAndOffsetInFile.first;
            final long eocdOffset = eocdAndOffsetInFile.second;

            if (ZipUtils.isZip64(f, eocdOffset)) {
                throw new ZipFormatException("ZIP64 APK not supported");
            }

            ZipUtils.setLittleEndian(eocd);
            // Fields are read relative to the buffer's position; bytes 16 to 19 of the EoCD hold
            // the central directory offset as an unsigned 32-bit value.
            final long centralDirectoryOffset = ZipUtils.readUInt32(eocd, eocd.position() + 16);

            if (centralDirectoryOffset >= eocdOffset) {
                throw new ZipFormatException(
                        "ZIP Central Directory offset out of range: "
                                + centralDirectoryOffset + ". ZIP End of Central Directory offset: "
                                + eocdOffset);
            }

            ZipUtils.setLittleEndian(eocd);
            // Bytes 12 to 15 hold the directory size. For example, offset 1000 with size 200
            // requires the EoCD at 1200, or the file is refused.
            if ((ZipUtils.readUInt32(eocd, eocd.position() + 12)
                    + centralDirectoryOffset) != eocdOffset) {
                throw new ZipFormatException("ZIP Central Directory is not immediately followed by"
                        + " End of Central Directory");
            }

            // readBlock returns a new object, so the package name set earlier has to be set again
            // on it.
            channelBlock = ZipEocdLocator.readBlock(f, centralDirectoryOffset, id);
            channelBlock.packageName = packageName;
            // The EoCD offset plus 16 is where the central directory offset field sits in the
            // file.
            channelBlock.dataOffset = eocdAndOffsetInFile.second + 16L;
        } catch (IOException e) {
            e.printStackTrace();
            channelBlock.error = e;
        } catch (ZipFormatException zfe) {
            zfe.printStackTrace();
            channelBlock.error = zfe;
        } finally {
            if (f != null) {
                try {
                    f.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        return channelBlock;
    }

}
