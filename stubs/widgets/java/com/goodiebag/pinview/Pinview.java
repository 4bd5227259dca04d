/*
 * Stand-in for com.goodiebag.pinview's Pinview (GoodieBag Pinview, JitPack), which no registry
 * here serves: only the members this app calls.
 */
package com.goodiebag.pinview;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * A single numeric text field limited to the PIN length. It takes focus and the soft keyboard
 * like any EditText, and setText() fills it in directly.
 */
public class Pinview extends AppCompatEditText {

    private static final int DEFAULT_PIN_LENGTH = 4;

    public Pinview(Context context) {
        super(context);
        init();
    }

    public Pinview(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public Pinview(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setInputType(InputType.TYPE_CLASS_NUMBER);
        setGravity(Gravity.CENTER);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setPinLength(DEFAULT_PIN_LENGTH);
    }

    /** Limits the field to pinLength characters, cutting off any that are already past it. */
    public void setPinLength(int pinLength) {
        int length = Math.max(0, pinLength);
        setFilters(new InputFilter[] {new InputFilter.LengthFilter(length)});
        CharSequence text = getText();
        if (text != null && text.length() > length) {
            setText(text.subSequence(0, length));
        }
        setEms(Math.max(1, length));
    }

    /** Returns the digits entered so far, "" when empty. */
    public String getValue() {
        CharSequence text = getText();
        return text == null ? "" : text.toString();
    }
}
