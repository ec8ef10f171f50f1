/*
 * Holds two EventBus instances keyed by the BusType constants: CREATE maps to a separately built
 * bus and START to the library's default bus. getBus() with no argument returns the START one.
 */
package com.midelio.xifei.eventbus;

import android.support.annotation.IntDef;
import android.util.SparseArray;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.greenrobot.eventbus.EventBus;

/**
 * 工厂模式 创建不同EventBus
 */

public class EventBusFactory {
    /**
     * With SOURCE retention the IntDef check exists only at compile time; any other int passed to
     * getBus gets null from the SparseArray.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({CREATE, START})
    public @interface BusType {}
    public static final int CREATE = 0;
    public static final int START = 1;

    private static SparseArray<EventBus> mBusSparseArray = new SparseArray<>(2);

    static {
        // 创建数组
        mBusSparseArray.put(CREATE, EventBus.builder().build());
        mBusSparseArray.put(START, EventBus.getDefault());
    }

    //默认使用getDefault()方法获取的EventBus对象
    public static EventBus getBus() {
        return getBus(START);
    }

    public static EventBus getBus(@BusType int type) {
        return mBusSparseArray.get(type);
    }
}
