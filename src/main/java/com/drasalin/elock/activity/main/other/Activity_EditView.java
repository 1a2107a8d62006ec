/*
 * Edits one piece of text given as the "text" extra and, when the right button is tapped, returns
 * the edited text under the same key with RESULT_OK. Back finishes without a result.
 */
package com.drasalin.elock.activity.main.other;

import app.util.ActivityUtils;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.base.util.AppUtils;

import com.drasalin.elock.main.activity.MyBaseActivity;
import com.metalwareplus.elock.R;

public class Activity_EditView extends MyBaseActivity {
    public EditText editText;
    @Override
    public void initData() {
        // Without the extra, getStringExtra returns null, and setText(null) leaves the field
        // empty.
        editText.setText(getIntent().getStringExtra("text"));
        AppUtils.focusEditText(editText);
    }
    @Override
    public void initView() {
        editText=findViewById(R.id.editText);

    }
    @Override
    public void bindEvents() {
        ActivityUtils.setStatusBarColor(this, R.color.app_style);
        ((TextView) findViewById(R.id.textActionbarTitle)).setText(R.string.remark);
        ((TextView) findViewById(R.id.textRight)).setText(R.string.ok);
        findViewById(R.id.btnBack).setOnClickListener(clickListener);
        findViewById(R.id.btnRight).setOnClickListener(clickListener);
    }
    @Override
    public void loadData() {

    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init(this, R.layout.activity_edit_view);
    }
    /**
     * Set up as a field when the activity is created, so it exists before bindEvents attaches it
     * to both buttons.
     */
    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.btnBack:
                    finish();
                    break;
                case R.id.btnRight:
                    Intent intent = new Intent();
                    // The whole text is returned as typed, without trimming.
                    intent.putExtra("text", editText.getText().toString());
                    setResult(RESULT_OK,intent);
                    finish();
                    break;

            }
        }
    };
}
