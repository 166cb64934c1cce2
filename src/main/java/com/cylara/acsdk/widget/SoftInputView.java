/*
 * Text box for typing into the cloud device: shown on request, it takes the focus and the soft
 * keyboard, and the text is sent to the device when the keyboard's action key is pressed.
 */
package com.cylara.acsdk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.cylara.acsdk.adapter.AcsInputEx;

public class SoftInputView extends EditText implements TextView.OnEditorActionListener {

    public SoftInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setImeOptions(EditorInfo.IME_ACTION_SEND);
        setSingleLine(true);
        setOnEditorActionListener(this);
    }

    public void setVisible(boolean visible) {
        setVisibility(visible ? View.VISIBLE : View.GONE);
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (visible) {
            requestFocus();
            if (imm != null) imm.showSoftInput(this, 0);
        } else if (imm != null) {
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
        }
    }

    public void toggle() {
        setVisible(getVisibility() != View.VISIBLE);
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        if (getText().length() > 0) {
            AcsInputEx.sendText(getText().toString());
            setText("");
        }
        return true;
    }
}
