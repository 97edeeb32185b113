/*
 * Shows one message, passed in as JSON, with its replies, and lets the user add a reply. After a
 * reply is posted, initMessageData fetches the message's sublist again and mHandler rebuilds the
 * reply list from the first returned message. The page the message sits on, derived from its row,
 * is set as the result code when leaving, so MessageActivity can reload just that page. Presses
 * outside a focused EditText hide the soft keyboard.
 */
package com.belvelix.app.activity;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.belvelix.app.R;
import com.belvelix.app.adaoter.ChildAdapt;
import com.belvelix.app.http.GetDataListener;
import com.belvelix.app.http.MessageBean;
import com.belvelix.app.http.OKhttpMain;
import com.belvelix.app.http.PacaBean;
import com.belvelix.app.util.ChildListView;
import com.belvelix.app.util.CustomDialog;
import com.belvelix.app.util.SharedPreferenceUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ReplyActivity extends BaseActivity {

    private TextView tv_title;
    private RelativeLayout rl_back;
    private ImageButton ib_back;
    private TextView tv_ip;
    private TextView tv_time;
    private ChildListView list_child;
    /**
     * Last sublist response; emptied once its replies are handed to the adapter.
     */
    private List<MessageBean.ValBean.ListBean> list;
    private ChildAdapt childAdapt;
    private TextView tv_textcount;
    private EditText et_message;
    private TextView tv_commit;
    private TextView tv_content;
    /**
     * Page of MessageActivity's list the message came from, at 10 rows per page; returned as the
     * result code.
     */
    private int page;
    private String json;
    private String id;
    /**
     * Row position the message was opened from, counted from 1.
     */
    private int position;
    private MessageBean.ValBean.ListBean data;
    private String ischinese;
    private CustomDialog dialog;
    private Resources resources;
    private Configuration config;
    private DisplayMetrics dm;
    private String message;
    /**
     * Holds a response only while mHandler reads its first element, then is emptied.
     */
    private List<MessageBean.ValBean.ListBean> dataList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // Same theme and locale setup as MessageActivity, done before the layout is inflated.
        int themeId = getIntent().getIntExtra("themeId", -1);
        if (themeId != -1) {
            setTheme(themeId);
        }
        ischinese = SharedPreferenceUtil.getStringFromSharedPreference(this, "ischinese", "");
        resources = getResources();
        config = resources.getConfiguration();
        dm = resources.getDisplayMetrics();
        if (ischinese.equals("1")) {
            config.locale = Locale.SIMPLIFIED_CHINESE;
            resources.updateConfiguration(config, dm);
        } else {
            config.locale = Locale.US;
            resources.updateConfiguration(config, dm);
        }
        setContentView(R.layout.activity_reply);
        // The "data" and "position" extras must be present; "data" holds one message as JSON.
        Bundle bundle = getIntent().getExtras();
        json = bundle.getString("data");
        position = bundle.getInt("position");
        Gson gson = new Gson();
        data = gson.fromJson(json, MessageBean.ValBean.ListBean.class);
        id = String.valueOf(data.getID());
        // Float division then ceil turns the row into its page: rows 1 to 10 are page 1, row 11 is
        // page 2, row 25 is page 3.
        page = (int) Math.ceil((float) position / 10);

        initView();
        initData();

    }

    private void initData() {
        rl_back.setVisibility(View.VISIBLE);
        ib_back.setBackgroundDrawable(getResources().getDrawable(R.mipmap.back));
        if (ischinese.equals("1")) {
            tv_title.setText("留言回复");
        } else {
            tv_title.setText("message reply");
        }
        // Leaves with the page as the result code, which MessageActivity uses to refresh that page
        // only.
        rl_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(page);
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
        });
        tv_ip.setText(parseIp(data.getIp()));
        tv_time.setText(data.getCreate_time());
        tv_content.setText(data.getMessage());
        // Starts from the replies carried in the passed message; later refreshes replace this
        // adapter.
        childAdapt = new ChildAdapt(this, data.getSublist());

        list_child.addFooterView(new View(this));
        list_child.setAdapter(childAdapt);

        tv_commit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog = new CustomDialog(ReplyActivity.this, ischinese, new CustomDialog.OnEditInputFinishedListener() {
                    @Override
                    public void editInputFinished(String message) {
                        // Replies under this message's result id and its own ID; on success the
                        // dialog is dismissed and the sublist is fetched again in mode 1.
                        OKhttpMain.getInstance().replyMessage("mresult", "addMessage", "" + data.getResultid(), id, message, ReplyActivity.this, new GetDataListener<PacaBean>() {
                            @Override
                            public void onSuccess(String message, Object object) {
                                super.onSuccess(message, object);
                                dialog.dismiss();
                                ReplyActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (ischinese.equals("1")) {
                                            Toast.makeText(ReplyActivity.this, "提交成功", Toast.LENGTH_SHORT).show();
                                        } else {
                                            Toast.makeText(ReplyActivity.this, "Submitted successfully", Toast.LENGTH_SHORT).show();
                                        }
                                        initMessageData(1);
                                    }
                                });
                            }

                            @Override
                            public void onFailure(Throwable ex, String message) {
                                super.onFailure(ex, message);
                            }

                        }, PacaBean.class);
                    }
                });
                dialog.show();

            }
        });


    }

    /**
     * Fetches the replies for this message's id; i becomes msg.what, and mHandler handles only 1.
     * Failures go only to the base listener, so the shown list stays as it was.
     */
    private void initMessageData(final int i) {
        OKhttpMain
                .getInstance()
                .getSublist("mresult", "sublist", id, mContext, new GetDataListener<MessageBean>() {
                            @Override
                            public void onSuccess(String message, Object object) {
                                super.onSuccess(message, object);
                                MessageBean data = (MessageBean) object;
                                handleMessageResponse(data, i);
                            }

                            @Override
                            public void onFailure(Throwable ex, String message) {
                                super.onFailure(ex, message);
                            }
                        }
                        , MessageBean.class
                );
    }

    /**
     * Posts the response list to mHandler so the adapter is replaced on the main thread.
     */
    private void handleMessageResponse(MessageBean data, int i) {
        List<MessageBean.ValBean.ListBean> list = data.getVal().getList();
        Message msg = Message.obtain();
        msg.obj = list;
        msg.what = i;
        mHandler.sendMessage(msg);
    }

    /**
     * Takes the first returned message's sublist as the new adapter data and scrolls to its top.
     * The adapter keeps that sublist object, not dataList, so clearing both lists afterwards
     * leaves the shown replies intact and the next refresh reads a fresh element 0.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    list = (List<MessageBean.ValBean.ListBean>) msg.obj;
                    dataList.addAll(list);
                    childAdapt = new ChildAdapt(ReplyActivity.this, dataList.get(0).getSublist());
                    list_child.setAdapter(childAdapt);
                    childAdapt.notifyDataSetChanged();
                    list_child.setSelection(0);


                    list.clear();
                    dataList.clear();
                    break;

            }

        }
    };

    /**
     * Same masking as MessageActivity.parseIp, which it hands on to, for ChildAdapt's reply rows.
     */
    public static String parseIp(String ip) {
        return MessageActivity.parseIp(ip);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // On each press, hides the keyboard if the focused view is an EditText and the press lands
        // outside it; the event is passed on either way.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {

            View v = getCurrentFocus();
            if (isShouldHideKeyboard(v, ev)) {
                hideKeyboard(v.getWindowToken());
            }

        }

        return super.dispatchTouchEvent(ev);

    }

    /**
     * Does nothing for a null token.
     */
    private void hideKeyboard(IBinder token) {
        if (token != null) {
            InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Compares the press with the EditText's window-relative box, edges excluded. Example: an
     * EditText at (20,300) sized 200x50 spans x 20 to 220 and y 300 to 350; a press at (100,320)
     * keeps the keyboard, one at (100,400) hides it. Any other focused view, or none, never hides
     * it.
     */
    private boolean isShouldHideKeyboard(View v, MotionEvent event) {
        if (v != null && (v instanceof EditText)) {

            int[] l = {0, 0};
            v.getLocationInWindow(l);
            int left = l[0],
                    top = l[1],
                    bottom = top + v.getHeight(),
                    right = left + v.getWidth();
            if (event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom) {
                // 点击EditText的事件，忽略它。
                return false;
            } else {
                return true;
            }

        }

        return false;

    }

    private void initView() {
        tv_title = findViewById(R.id.tv_title);
        rl_back = findViewById(R.id.rl_back);
        ib_back = findViewById(R.id.ib_back);
        tv_ip = findViewById(R.id.tv_ip);
        tv_time = findViewById(R.id.tv_time);
        tv_content = findViewById(R.id.tv_content);
        list_child = findViewById(R.id.list_child);
        et_message = findViewById(R.id.et_message);
        tv_textcount = findViewById(R.id.tv_textcount);
        tv_commit = findViewById(R.id.tv_commit);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back sets the page as the result code before super handles the key, so MessageActivity
        // refreshes that page.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(page);
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
        return super.onKeyDown(keyCode, event);
    }
}
