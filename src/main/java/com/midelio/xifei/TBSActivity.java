/*
 * Activity whose creation only sets the activity_tbs layout as its content, with no view lookups,
 * listeners or data loading of its own.
 */
package com.midelio.xifei;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;

import com.tencent.smtt.sdk.WebView;

public class TBSActivity extends AppCompatActivity {

    WebView mX5WebView;
    EditText url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tbs);
    }
}
