/*
 * Computes a file's MD5 as 32 lower-case hex characters, reading in 8 KB blocks, with null for a
 * missing file or any read failure.
 */
package com.calvalio.cobbler.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class MD5Util {

    /**
     * 文件的 md5（小写十六进制），文件不存在或读取失败时为 null
     */
    public static String getMD5(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                // %02x keeps the leading zero, so byte 0x0a gives 0a, not a.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            // Failures are logged only when PatchLog is debuggable.
            PatchLog.printStackTrace(e);
            return null;
        }
    }
}
