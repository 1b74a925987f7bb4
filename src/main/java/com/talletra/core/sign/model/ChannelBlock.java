package com.talletra.core.sign.model;

/**
 * APK Signing Block 中某个 ID 的值
 */
public class ChannelBlock extends ChannelResult {

    public long dataOffset;

    /**
     * 值的字节数, ID 不存在时为 0
     */
    public int size;

    /**
     * 值按 UTF-8 解出的渠道
     */
    public String channel;

    public boolean isValid() {
        return error == null && size > 0;
    }
}
