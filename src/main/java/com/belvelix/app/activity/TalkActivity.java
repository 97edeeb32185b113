/*
 * Shows a one-field form titled in the stored language and sends its text as a new message for a
 * result id taken from the starting intent. The commit tap calls OKhttpMain's sendMessage with the
 * group "mresult", the command "addMessage", the id and the typed text. Its success callback moves
 * to the UI thread, toasts in the chosen language, sets RESULT_OK and finishes with the reverse
 * slide. The back area finishes without setting a result, so the caller sees RESULT_CANCELED.
 */
package com.belvelix.app.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belvelix.app.R;
import com.belvelix.app.http.GetDataListener;
import com.belvelix.app.http.OKhttpMain;
import com.belvelix.app.http.PacaBean;
import com.belvelix.app.util.SharedPreferenceUtil;

/**
 * Leaves a new message for the result in the extra "id". On success it returns RESULT_OK, so the
 * board reloads page 1.
 */
public class TalkActivity extends BaseActivity {
    private TextView tv_title;
    private RelativeLayout rl_back;
    private ImageButton ib_back;
    private EditText et_message;
    private TextView tv_commit;
    private String ischinese;
    private String id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ischinese = SharedPreferenceUtil.getStringFromSharedPreference(this, "ischinese", "");
        setContentView(R.layout.activity_talk);
        // The id goes out unchanged with the text; the board passes "0", which the server stores
        // as the new message's resultid.
        id = getIntent().getExtras().getString("id");
        tv_title = findViewById(R.id.tv_title);
        rl_back = findViewById(R.id.rl_back);
        ib_back = findViewById(R.id.ib_back);
        et_message = findViewById(R.id.et_message);
        tv_commit = findViewById(R.id.tv_commit);

        rl_back.setVisibility(View.VISIBLE);
        ib_back.setBackgroundDrawable(getResources().getDrawable(R.mipmap.back));
        if (ischinese.equals("1")) {
            tv_title.setText("我要留言");
        } else {
            tv_title.setText("Leave a message");
        }
        rl_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                // The reverse pair slides this screen out to the right, mirroring how it came in.
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
        });
        tv_commit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OKhttpMain.getInstance().sendMessage("mresult", "addMessage", id, et_message.getText().toString(), mContext, new GetDataListener<PacaBean>() {
                    @Override
                    public void onSuccess(String message, Object object) {
                        super.onSuccess(message, object);
                        // Views and toasts must be touched on the main thread, and the listener is
                        // not assumed to call back on it.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (ischinese.equals("1")) {
                                    Toast.makeText(TalkActivity.this, "提交成功", Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(TalkActivity.this, "Submitted successfully", Toast.LENGTH_SHORT).show();
                                }
                                // setResult has to come before finish; a result set after
                                // finishing no longer reaches the caller.
                                setResult(RESULT_OK);
                                finish();
                                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                            }
                        });
                    }
                }, PacaBean.class);
            }
        });
    }
}
