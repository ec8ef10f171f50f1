/*
 * Base activity that hands fragment switching to a FragmentNavigator. Subclasses supply the
 * container view id and the adapter through the two abstract methods, and the saved-state bundle
 * is passed to the navigator both when the activity is created and when its state is saved.
 */
package com.midelio.xifei.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.aspsine.fragmentnavigator.FragmentNavigator;
import com.aspsine.fragmentnavigator.FragmentNavigatorAdapter;

public abstract class NavFragmentsActivity extends AppCompatActivity {

    protected FragmentNavigator mFragmentNavigator;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both abstract methods are called here, inside this onCreate, so a subclass must be able
        // to answer them before any of its own onCreate code that runs after super.
        mFragmentNavigator = new FragmentNavigator(getSupportFragmentManager(), getNavAdapter(), getFragmentContainerId());
        mFragmentNavigator.onCreate(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Relies on onCreate having already created the navigator.
        mFragmentNavigator.onSaveInstanceState(outState);
    }

    protected abstract int getFragmentContainerId();

    protected abstract FragmentNavigatorAdapter getNavAdapter();
}
