/*
 * Checked error raised when the EoCD or signing-block checks fail.
 */
package com.talletra.core.sign.zip;

/**
 * 文件不是 ZIP 或其结构不符
 */
public class ZipFormatException extends Exception {

    public ZipFormatException(String message) {
        super(message);
    }
}
