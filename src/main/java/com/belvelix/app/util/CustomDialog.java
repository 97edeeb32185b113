/*
 * Dialog that asks for one line of text, labelled in Chinese when ischinese is "1" and in English
 * otherwise. Each submit tap passes the field's current text to the listener given to the
 * constructor, and the dialog itself never closes.
 */
package com.belvelix.app.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.belvelix.app.R;

/**
 * Asks for a line of text; submit hands it to the listener. The caller dismisses the dialog.
 */
public class CustomDialog extends Dialog {
    private final String ischinese;
    private final OnEditInputFinishedListener listener;

    public interface OnEditInputFinishedListener {
        void editInputFinished(String message);
    }

    public CustomDialog(Context context, String ischinese, OnEditInputFinishedListener listener) {
        super(context);
        this.ischinese = ischinese;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_input);
        // Declared final so the click listener below can read it.
        final EditText et_input = findViewById(R.id.et_input);
        Button btn_submit = findViewById(R.id.btn_submit);
        // With the constant first, a null ischinese gives the English labels instead of throwing.
        if ("1".equals(ischinese)) {
            setTitle("回复");
            et_input.setHint("请输入回复内容");
            btn_submit.setText("提交");
        } else {
            setTitle("Reply");
            et_input.setHint("Please enter your reply");
            btn_submit.setText("Submit");
        }
        btn_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Called on every tap with whatever is typed, the empty string included, so a
                // second tap before dismissal delivers the text twice.
                listener.editInputFinished(et_input.getText().toString());
            }
        });
    }
}
