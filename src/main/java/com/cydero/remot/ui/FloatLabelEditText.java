package com.cydero.remot.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Text field whose hint floats above it as a small label once the field holds text. The hint
 * comes from android:hint or setHint; the field itself is an AutoCompleteTextView, so it can take
 * a suggestions adapter.
 */
public class FloatLabelEditText extends LinearLayout {
    private TextView label;
    private AutoCompleteTextView edit;

    public FloatLabelEditText(Context context) {
        this(context, null);
    }

    public FloatLabelEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        label = new TextView(context);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        label.setVisibility(INVISIBLE);
        edit = new AutoCompleteTextView(context);
        edit.setSingleLine(true);
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(edit, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.hint});
            CharSequence hint = a.getText(0);
            a.recycle();
            if (hint != null) setHint(hint.toString());
        }
        edit.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                updateLabel();
            }
        });
    }

    private void updateLabel() {
        label.setVisibility(edit.getText().length() > 0 ? VISIBLE : INVISIBLE);
    }

    public AutoCompleteTextView getEdit() {
        return edit;
    }

    public TextView getLabel() {
        return label;
    }

    public EditText getEditText() {
        return edit;
    }

    public String getText() {
        return edit.getText().toString();
    }

    public void setText(String text) {
        edit.setText(text);
    }

    public void setHint(String hint) {
        label.setText(hint);
        edit.setHint(hint);
    }

    /** Colors the field's text, hint and label, e.g. red to flag a field left empty. */
    public void setEditColor(int color) {
        edit.setTextColor(color);
        edit.setHintTextColor(color);
        label.setTextColor(color);
    }

    public void setEditHasNumbers() {
        edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    }

    public void setEditIsPassword() {
        edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    }

    /** Focus changes of the field go to this listener. */
    public void setOnFocusListenerFromParent(OnFocusChangeListener listener) {
        edit.setOnFocusChangeListener(listener);
    }
}
