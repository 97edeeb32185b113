/*
 * Shows the installed app's version name and lets the user open a download link that the server
 * returns for that version. onCreate applies an optional theme and reads the "ischinese" flag.
 * initView then binds the views before initData fills them and posts the version through
 * OKhttpMain. The network reply reaches mHandler, and only then does tv_check get a click action,
 * so tapping it before a reply arrives does nothing here.
 */
package com.belvelix.app.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belvelix.app.R;
import com.belvelix.app.http.GetDataListener;
import com.belvelix.app.http.OKhttpMain;
import com.belvelix.app.http.PacaBean;
import com.belvelix.app.util.SharedPreferenceUtil;

public class VersionActivity extends BaseActivity {
    private RelativeLayout rl_back;
    private TextView tv_version;
    private TextView tv_check;
    private String versionName;
    private DisplayMetrics dm;
    private Resources resources;
    private Configuration config;
    private String ischinese;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // -1 means no "themeId" extra was passed; setTheme has to run before setContentView for
        // the theme to reach the inflated layout.
        int themeId = getIntent().getIntExtra("themeId", -1);
        if (themeId != -1) {
            setTheme(themeId);
        }
        // "1" picks the Chinese texts below; any other value, including the "" default, picks
        // English. MyApplication writes "1" under this key on each start.
        ischinese = SharedPreferenceUtil.getStringFromSharedPreference(this, "ischinese", "");
        setContentView(R.layout.activity_version);
        initView();
        initData();
    }

    /**
     * 获取版本号
     *
     * @return 当前应用的版本号
     */
    private String getVersionName() throws Exception {
        // 获取packagemanager的实例
        PackageManager packageManager = getPackageManager();
        // getPackageName()是当前应用的包名，0代表是获取版本信息
        PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(), 0);
        return packInfo.versionName;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Opens HomeActivity with the slide animation, then still returns the default result so
        // the system goes on handling the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent(VersionActivity.this, HomeActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
        return super.onKeyDown(keyCode, event);
    }

    private void initData() {
        try {
            // If the package lookup throws, the trace is printed and versionName stays null, and
            // that null is what gets shown and sent.
            versionName = getVersionName();
        } catch (Exception e) {
            e.printStackTrace();
        }
        rl_back.setVisibility(View.VISIBLE);
        if (ischinese.equals("1")) {
            tv_version.setText("当前版本:" + versionName);
        } else {
            tv_version.setText("The current version:" + versionName);
        }
        tv_check.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);  //加下划线
        rl_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });
        // The callback runs on OkHttp's worker thread, so no view is touched here; the link is
        // passed to mHandler instead. A failure only reaches the empty base onFailure, so tv_check
        // then gets no click action.
        OKhttpMain.getInstance().getVersion("index", "version", versionName, mContext, new GetDataListener<PacaBean>() {
            @Override //成功后的回调函数
            public void onSuccess(String msg, Object bean) {
                super.onSuccess(msg, bean);
                PacaBean data = (PacaBean) bean;
                String download = data.getVal().getDownload();
                handleversionResponse(download);
            }

            @Override
            public void onFailure(Throwable e, String message) {
                super.onFailure(e, message);
            }
        }, PacaBean.class);
    }

    private void handleversionResponse(String download) {
        // what = 1 is the only code mHandler acts on; obj carries the link string.
        Message msg = Message.obtain();
        msg.obj = download;
        msg.what = 1;
        mHandler.sendMessage(msg);
    }

    private void initView() {
        tv_version = findViewById(R.id.tv_version);
        rl_back = findViewById(R.id.rl_back);
        tv_check = findViewById(R.id.tv_check);
    }

    /**
     * Created while the activity is constructed, with the no-argument Handler, so it is bound to
     * that thread's looper, normally the main thread, and its messages run there.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    final String download = (String) msg.obj;
                    tv_check.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A null or "" link shows the up-to-date toast. Any other string is
                            // parsed as a Uri and opened with ACTION_VIEW, which for an http link
                            // usually means a browser.
                            if (TextUtils.isEmpty(download)) { //当前返回的下载地址是否为空
                                if (ischinese.equals("1")) {
                                    Toast.makeText(VersionActivity.this, "当前已是最新版本", Toast.LENGTH_SHORT).show();
                                } else{
                                    Toast.makeText(VersionActivity.this, "The latest version is now available", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Uri uri = Uri.parse(download);
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                startActivity(intent);
                            }
                        }
                    });
                    break;
                default:
                    break;
            }
        }
    };
    float x1 = 0;
    float x2 = 0;
    float y1 = 0;
    float y2 = 0;
}
