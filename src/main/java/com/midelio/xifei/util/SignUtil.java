/*
 * Builds an MD5 signature for payment parameters. Entries are read in the SortedMap's key order,
 * those with null or empty-string values are dropped, and the rest are joined as k=v&. The key is
 * appended last, and the digest is returned as 32 uppercase hex characters.
 */
package com.midelio.xifei.util;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.SortedMap;

/**
 * 微信支付签名
 */
public class SignUtil {

    /**
     * 商户 API 密钥（占位）
     */
    private static final String KEY = "WX_PAY_KEY_PLACEHOLDER";

    /**
     * 参数按 key 排序，去掉空值后拼成 k=v&k=v，再拼上 &key=密钥，MD5 后转大写
     */
    public static String createSign(SortedMap<Object, Object> parameters) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<Object, Object> entry : parameters.entrySet()) {
            Object value = entry.getValue();
            // Null values and empty strings are left out completely, key included.
            if (value != null && !"".equals(value)) {
                // Each kept pair ends with &, so a map such as {appid=a, body=b} becomes
                // "appid=a&body=b&key=" followed by KEY.
                sb.append(entry.getKey()).append("=").append(value).append("&");
            }
        }
        sb.append("key=").append(KEY);
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(sb.toString().getBytes(Charset.forName("UTF-8")));
            StringBuilder sign = new StringBuilder();
            for (byte b : digest) {
                // %02X gives two uppercase hex digits per byte, with negative bytes shown
                // unsigned; for example, -1 becomes FF.
                sign.append(String.format("%02X", b));
            }
            return sign.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
