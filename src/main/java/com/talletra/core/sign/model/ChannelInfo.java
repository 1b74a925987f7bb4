package com.talletra.core.sign.model;

/**
 * 写在 ZIP 注释末尾的渠道
 */
public class ChannelInfo extends ChannelResult {

    /**
     * EoCD 中注释长度字段在文件中的位置
     */
    public long offset;

    /**
     * 渠道
     */
    public String comment;

    /**
     * ZIP 注释中渠道之前的字节数
     */
    public short blockOffset;

    public boolean isValid() {
        return error == null && comment != null && !comment.isEmpty();
    }
}
