/*
 * Builds the launcher screen with two text entries, labelled in Chinese when the stored
 * "ischinese" setting is "1" and in English otherwise. Tapping the first entry starts
 * MessageActivity with the extra "id" set to "0". Tapping the second starts VersionActivity. Both
 * starts slide the new screen in from the right.
 */
package com.belvelix.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.belvelix.app.R;
import com.belvelix.app.util.SharedPreferenceUtil;

/**
 * The launcher screen: opens the message board and the version screen.
 */
public class HomeActivity extends BaseActivity {
    private TextView tv_to_message;
    private TextView tv_to_version;
    private String ischinese;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An unset key yields the empty default, so the equals call below always has a receiver
        // and the labels fall back to English.
        ischinese = SharedPreferenceUtil.getStringFromSharedPreference(this, "ischinese", "");
        setContentView(R.layout.activity_home);
        tv_to_message = findViewById(R.id.tv_to_message);
        tv_to_version = findViewById(R.id.tv_to_version);
        if (ischinese.equals("1")) {
            tv_to_message.setText("留言板");
            tv_to_version.setText("版本检查");
        } else {
            tv_to_message.setText("Message board");
            tv_to_version.setText("Version check");
        }
        tv_to_message.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(HomeActivity.this, MessageActivity.class);
                // No result is chosen here: new messages are filed under result id 0.
                intent.putExtra("id", "0");
                startActivity(intent);
                // This must follow startActivity, because it sets the animations of the transition
                // that call just began.
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });
        tv_to_version.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(HomeActivity.this, VersionActivity.class));
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });
    }
}
