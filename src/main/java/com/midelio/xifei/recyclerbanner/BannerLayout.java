/*
 * A RecyclerView that lays out its items in a single horizontal, non-reversed row. It also
 * declares the click callback that banner adapters report item positions through.
 */
package com.midelio.xifei.recyclerbanner;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * 横向排列的首页 banner
 */
public class BannerLayout extends RecyclerView {

    public BannerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
    }

    /**
     * position is the adapter index of the tapped item.
     */
    public interface OnBannerItemClickListener {
        void onItemClick(int position);
    }
}
