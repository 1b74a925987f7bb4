package com.talletra.core.sign;

import java.nio.charset.StandardCharsets;

public final class ApkSigConstants {

    /**
     * APK Signing Block 的 magic, 位于签名块末尾; 注释渠道以其前 8 字节标记
     */
    public static final byte[] magic = "APK Sig Block 42".getBytes(StandardCharsets.US_ASCII);

    private ApkSigConstants() {
    }
}
