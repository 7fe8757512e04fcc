/*
 * Clears the field's focus when the keyboard's Done action fires or when Back arrives before the
 * input method sees it. The three constructors only pass their arguments on to EditText.
 */
package com.quaririx.radio.fm;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

public class CostumEditText extends EditText {

    public CostumEditText(Context context) {
        super(context);
    }

    public CostumEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CostumEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onEditorAction(int actionCode) {
        super.onEditorAction(actionCode);
        if (actionCode == EditorInfo.IME_ACTION_DONE) {
            clearFocus();
        }
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Focus is dropped, but the event still goes to super, so the input method can still
        // handle Back as usual.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            clearFocus();
        }

        return super.onKeyPreIme(keyCode, event);
    }


}
