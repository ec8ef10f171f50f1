/*
 * Returns the current time in whole seconds by integer division of milliseconds, so 1,500 ms
 * becomes 1.
 */
package com.midelio.xifei.util;

public class GenTimeStampUtil {

    /**
     * 当前时间戳（秒）
     */
    public static long genTimeStamp() {
        return System.currentTimeMillis() / 1000;
    }
}
