/*
 * Stand-in: com.aspsine.fragmentnavigator is served by no registry. This is a small working
 * replacement written from this app's callers (activity/NavFragmentsActivity and IndexActivity).
 */
package com.aspsine.fragmentnavigator;

import android.support.v4.app.Fragment;

/**
 * Supplies the fragments a FragmentNavigator shows, one per position.
 */
public interface FragmentNavigatorAdapter {

    Fragment onCreateFragment(int position);

    String getTag(int position);

    int getCount();
}
