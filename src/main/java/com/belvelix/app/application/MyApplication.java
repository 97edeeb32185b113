/*
 * At process start, sets the language flag to Chinese and, when a network is up, uploads result
 * records saved in shared preferences under the keys "1", "2", "3" and so on. Each record is a
 * comma-separated string: its first eleven fields go to OKhttpMain.Calculate together with an MD5
 * of the whole string. A record is removed only once the server answers with err "0".
 */
package com.belvelix.app.application;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.belvelix.app.http.GetDataListener;
import com.belvelix.app.http.OKhttpMain;
import com.belvelix.app.http.PacaBean;
import com.belvelix.app.util.MD5Utils;
import com.belvelix.app.util.SharedPreferenceUtil;

public class MyApplication extends Application {
    private MyApplication myApplication;
    private int i = 1;
    private String md5Value;
    private String record;
    private String[] recordFields;
    private String name;

    @Override
    public void onCreate() {
        super.onCreate();
        //-----------设置中文
        myApplication = this;
        SharedPreferenceUtil.putStringValueByKey(myApplication, "ischinese", "1");
        if (isNetworkConnected(myApplication)) {
            // Reads the keys in order and stops at the first one whose name field is empty. A
            // missing key gives "", so with records under 1 and 2 only, both are sent and key 3
            // ends the loop.
            while (true) {
                record = SharedPreferenceUtil.getStringFromSharedPreference(myApplication, String.valueOf(i), "");
                md5Value = MD5Utils.md5(record);
                recordFields = record.split(",");
                name = recordFields[0];
                if (TextUtils.isEmpty(name)) {
                    return;
                }
                sendData(md5Value);
                i++;
            }
        }
    }

    public boolean isNetworkConnected(Context context) {
        ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
        // No active network gives null and counts as offline.
        if (mNetworkInfo != null) {
            return mNetworkInfo.isAvailable();
        }
        return false;
    }

    private void sendData(String md5Value) {
        // The record stays stored until the server has taken it.
        final String key = String.valueOf(i);
        // Indexes 0 to 10 of the current record map in order to name, sex, age, height, weight,
        // glu, glu1, fins1, fins2, ghb and ex_time.
        OKhttpMain.getInstance().Calculate("mresult", "upload", recordFields[0], recordFields[1], recordFields[2], recordFields[3], recordFields[4], recordFields[5], recordFields[6], recordFields[7], recordFields[8], recordFields[9], recordFields[10], md5Value, myApplication, new GetDataListener<PacaBean>() {
            @Override //成功后的回调函数
            public void onSuccess(String msg, Object bean) {
                super.onSuccess(msg, bean);
                if ("0".equals(((PacaBean) bean).getErr())) {
                    SharedPreferenceUtil.remove(myApplication, key);
                }
            }

            @Override
            public void onFailure(Throwable e, String message) {
                super.onFailure(e, message);

            }
        }, PacaBean.class);
    }
}
