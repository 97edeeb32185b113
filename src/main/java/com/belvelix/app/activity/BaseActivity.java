package com.belvelix.app.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

/**
 * The base of every screen: keeps the context that the server calls are made with.
 */
public class BaseActivity extends Activity {
    /**
     * Null until onCreate runs, so subclasses read it only after calling super.onCreate.
     */
    protected Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
    }
}
