/*
 * Shows a mobile-and-password form and posts it to the login endpoint, with the stored app token
 * appended to the URL. The network callback runs off the main thread, so it passes its outcome to
 * a Handler. The Handler either finishes the login or shows the server's message. On success the
 * account singleton is filled, saved and announced on the event bus, and the screen closes with
 * RESULT_OK.
 */
package com.midelio.xifei;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.midelio.xifei.entity.Account;
import com.midelio.xifei.entity.AppToken;
import com.midelio.xifei.entity.UserInfo;
import com.midelio.xifei.eventbus.Event;
import com.midelio.xifei.eventbus.EventBusFactory;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/*
 * 登录，成功后返回 RESULT_OK
 * */
public class LoginActivity extends AppCompatActivity {

    private EditText etMobile;
    private EditText etPassword;
    private AppToken appToken;
    private String mobile;
    private String password;

    /**
     * Created on the main thread, so handleMessage runs there. What 0 carries the access token and
     * leads to loginSuccess; what 1 carries the server's message text, which is shown as a toast.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                loginSuccess((String) msg.obj);
            } else if (msg.what == 1) {
                Toast.makeText(LoginActivity.this, (String) msg.obj, Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // The token is read once here, and every login attempt from this screen uses that value.
        appToken = UserInfo.readFromAppToken(this);
        etMobile = findViewById(R.id.mobile_et);
        etPassword = findViewById(R.id.password_et);
        findViewById(R.id.login_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
    }

    private void login() {
        // The mobile number is trimmed but the password is sent exactly as typed.
        mobile = etMobile.getText().toString().trim();
        password = etPassword.getText().toString();
        FormBody formBody = new FormBody.Builder()
                .add("mobile", mobile)
                .add("password", password)
                .build();
        Request request = new Request.Builder()
                .url("https://www.shop.example/?route=api/v1/customer/login" + appToken.getData().getApp_token())
                .post(formBody)
                .build();
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    JSONObject object = JSONObject.parseObject(response.body().string());
                    // A code of 0 counts as success; any other code sends the server's msg text to
                    // the toast branch.
                    if (object.getIntValue("code") == 0) {
                        handler.sendMessage(handler.obtainMessage(0, object.getJSONObject("data").getString("access_token")));
                    } else {
                        handler.sendMessage(handler.obtainMessage(1, object.getString("msg")));
                    }
                }
            }
        });
    }

    /**
     * Stores the credentials and token in the shared Account, saves them, and posts LoginSuccess.
     * It then returns RESULT_OK, which IndexActivity forwards to the current tab.
     */
    private void loginSuccess(String accessToken) {
        Account account = Account.getInstance();
        account.setMobile(mobile);
        account.setPassword(password);
        account.setAccessToken(accessToken);
        UserInfo.saveToPreAccount(this, account);
        EventBusFactory.getBus().post(new Event.LoginSuccess());
        setResult(RESULT_OK);
        finish();
    }
}
