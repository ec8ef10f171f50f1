/*
 * Hosts the app's five bottom tabs, each backed by a fragment that the navigator creates on
 * demand. At creation it restores the saved account, requests an app token from the server if none
 * is stored, starts crash reporting and subscribes to the event bus. Tapping a radio button shows
 * the fragment at the same index, and other code can switch tabs by posting a tab event. Back
 * presses go to the current fragment first. A logout event opens the login screen, and the login
 * result is passed back to whichever tab is showing.
 */
package com.midelio.xifei;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.aspsine.fragmentnavigator.FragmentNavigatorAdapter;
import com.midelio.xifei.activity.NavFragmentsActivity;
import com.midelio.xifei.entity.AppToken;
import com.midelio.xifei.entity.UserInfo;
import com.midelio.xifei.eventbus.Event;
import com.midelio.xifei.eventbus.EventBusFactory;
import com.midelio.xifei.fragment.BlankFragmentCommon;
import com.tencent.bugly.Bugly;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/*
 * 首页：底部五个标签
 * */
public class IndexActivity extends NavFragmentsActivity {

    private static final String BUGLY_APP_ID = "BUGLY_APP_ID_PLACEHOLDER";
    /**
     * Request code for the login screen; onActivityResult only forwards results that carry this
     * code.
     */
    private static final int LOGIN_TAG = 1;

    private RadioGroup mTabs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_index);
        // The account is restored before the token check, so the fragments created afterwards see
        // the stored login state.
        UserInfo.readFromPreAccount(this);
        if (UserInfo.readFromAppToken(this).getData().getApp_token().isEmpty()) {
            getAppToken();
        }
        Bugly.init(getApplicationContext(), BUGLY_APP_ID, false);
        // Registration is needed for the two @Subscribe methods below to receive events, and
        // onDestroy removes it again.
        EventBusFactory.getBus().register(this);

        mTabs = findViewById(R.id.tabs);
        mTabs.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The checked button's index among the group's children is used as the fragment
                // position, so the button order must match the adapter's positions 0 to 4.
                mFragmentNavigator.showFragment(group.indexOfChild(group.findViewById(checkedId)));
                Fragment fragment = mFragmentNavigator.getCurrentFragment();
                // Web-page tabs reload every time they are selected, not only when first created.
                if (fragment instanceof BlankFragmentCommon) {
                    ((BlankFragmentCommon) fragment).onRefresh();
                }
            }
        });
        // Selecting the button fires the listener above, and that listener shows the fragment, so
        // the first tab is displayed through the same path as a tap.
        showTab(mFragmentNavigator.getCurrentPosition());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBusFactory.getBus().unregister(this);
    }

    @Override
    protected int getFragmentContainerId() {
        return R.id.container;
    }

    @Override
    protected FragmentNavigatorAdapter getNavAdapter() {
        return new FragmentNavigatorAdapter() {
            @Override
            public Fragment onCreateFragment(int position) {
                // Positions 0 to 2 use their own fragment classes; 3 and every other position open
                // a web page for the given route, cart at 3 and account at 4.
                switch (position) {
                    case 0:
                        return new BlankFragmentHome();
                    case 1:
                        return new BlankFragmentDashboard();
                    case 2:
                        return new BlankFragmentSearch();
                    case 3:
                        return BlankFragmentCommon.newInstance("index.php?route=checkout/cart");
                    default:
                        return BlankFragmentCommon.newInstance("index.php?route=account/account");
                }
            }

            @Override
            public String getTag(int position) {
                // Each fragment is tagged by position, for example "tab3" for the cart.
                return "tab" + position;
            }

            @Override
            public int getCount() {
                // Must equal the number of radio buttons in the tab group, or the index lookup in
                // the listener will not line up with a fragment.
                return 5;
            }
        };
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // The home fragment's search button switches to tab 2 through the normal tab path.
        if (fragment instanceof BlankFragmentHome) {
            //首页的搜索图标切换到搜索标签
            ((BlankFragmentHome) fragment).setOnButtonClick(new BlankFragmentHome.OnButtonClick() {
                @Override
                public void onClick(View view) {
                    showTab(2);
                }
            });
        }
    }

    /**
     * Checking the RadioButton triggers the group's listener once, and that listener does the
     * actual fragment switch.
     */
    private void showTab(int position) {
        //RadioGroup.check() 会回调两次，这里只选中按钮
        ((RadioButton) mTabs.getChildAt(position)).setChecked(true);
    }

    /**
     * 没有保存的 AppToken 时向服务器获取
     */
    private void getAppToken() {
        // An empty form body makes the request a POST with no parameters.
        Request request = new Request.Builder()
                .url("https://www.shop.example/?route=api/v1/token/getToken")
                .post(new FormBody.Builder().build())
                .build();
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Runs on OkHttp's background thread. A token is saved only for a successful reply
                // with a non-null data object; otherwise nothing is stored, and the empty-token
                // check in onCreate will call this again on the next start.
                if (response.isSuccessful()) {
                    JSONObject object = JSONObject.parseObject(response.body().string());
                    AppToken appToken = JSON.toJavaObject(object, AppToken.class);
                    if (appToken.getData() != null) {
                        UserInfo.saveAppToken(IndexActivity.this, appToken);
                    }
                }
            }
        });
    }

    /**
     * 返回键先交给当前标签的网页后退
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A web tab consumes Back only when its own onKeyDown returns true. The dashboard and
        // search tabs always consume it. Any other tab falls through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Fragment fragment = mFragmentNavigator.getCurrentFragment();
            if (fragment instanceof BlankFragmentCommon && ((BlankFragmentCommon) fragment).onKeyDown()) {
                return true;
            } else if (fragment instanceof BlankFragmentDashboard) {
                ((BlankFragmentDashboard) fragment).onKeyDown();
                return true;
            } else if (fragment instanceof BlankFragmentSearch) {
                ((BlankFragmentSearch) fragment).onKeyDown();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the fragment showing at the moment the result arrives receives it.
        if (requestCode == LOGIN_TAG) {
            //登录结果交给当前标签
            mFragmentNavigator.getCurrentFragment().onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * 切换标签
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void messageSkipToIndexActivityEvent(Event.skipToIndexActivityEvent event) {
        // The event's index is a tab position; for example, 3 selects the cart tab.
        showTab(event.getIndex());
    }

    /**
     * 未登录或已退出：打开登录页
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void messageLogoutSuccessEvent(Event.LogoutSuccess logoutSuccess) {
        // LOGIN_TAG links the result back to onActivityResult above.
        startActivityForResult(new Intent(this, LoginActivity.class), LOGIN_TAG);
    }
}
