/*
 * Base for channel results; subclasses add the channel data, and readChannel returns the shared
 * EMPTY when neither source holds a channel.
 */
package com.talletra.core.sign.model;

/**
 * 渠道读取结果, IO 与 ZIP 格式异常存于 error
 */
public class ChannelResult {

    public static final ChannelResult EMPTY = new ChannelResult();

    public String packageName;

    public Exception error;

    @Override
    public String toString() {
        return "ChannelResult{packageName=" + packageName + ", error=" + error + "}";
    }
}
