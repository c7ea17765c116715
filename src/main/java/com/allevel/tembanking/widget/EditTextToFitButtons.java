package com.allevel.tembanking.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * Password field of the login screen. Closing the keyboard with Back also clears the focus, so the
 * focus listener gives the login button its rounded form back.
 */
public class EditTextToFitButtons extends EditText {

    public EditTextToFitButtons(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            clearFocus();
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
