/*
 * Tracks whether the fragment is shown, and calls the subclass's lazyLoad whenever a hide or show
 * change makes it visible.
 */
package com.midelio.xifei;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * 懒加载：页面在所在标签显示时才加载，隐藏时不加载
 */
public abstract class LazyFragment extends Fragment {

    protected boolean isVisible;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Nothing is loaded here; within this class only a later onHiddenChanged(false) calls
        // lazyLoad.
        isVisible = !isHidden();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        isVisible = !hidden;
        if (isVisible) {
            lazyLoad();
        }
    }

    protected abstract void lazyLoad();
}
