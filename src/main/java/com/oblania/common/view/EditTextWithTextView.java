/*
 * A compound form field that pairs a label TextView with an EditText inflated from a layout,
 * configured from the XML attributes label, hint and inputType. A focus listener links the two
 * views. On gaining focus the hint is cleared and the label slides in if hidden, and on losing
 * focus the hint comes back. setText, getText and setError pass straight through to the inner
 * EditText.
 */
package com.oblania.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.oblania.common.R;

public class EditTextWithTextView extends FrameLayout {

    private TextView textView;
    private EditText editText;
    private String defaultHint;

    public EditTextWithTextView(Context context) {
        super(context);
    }

    public EditTextWithTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(attrs, 0);
    }

    public EditTextWithTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        // Inflate the content from layout
        addView(inflate(getContext(), R.layout.edit_text_with_text_view, null));
        textView = (TextView) findViewById(R.id.editTextWithTextViewTextView);
        editText = (EditText) findViewById(R.id.editTextWithTextViewEditText);

        // Parse styles
        TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.EditTextWithTextView, defStyle, 0
        );

        String label = a.getString(R.styleable.EditTextWithTextView_label);
        if (label != null) {
            textView.setText(label);
        }
        String hint = a.getString(R.styleable.EditTextWithTextView_hint);
        if (hint != null) {
            editText.setHint(hint);
            defaultHint = hint;
        }
        // When the attribute is absent this is 0, and it is still applied to the EditText.
        int inputType = a.getInt(R.styleable.EditTextWithTextView_android_inputType, 0);
        editText.setInputType(inputType);

        a.recycle();

        editText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    editText.setHint("");
                } else {
                    // defaultHint stays null if no hint attribute was given, so blur then sets a
                    // null hint.
                    editText.setHint(defaultHint);
                }

                if(hasFocus && textView.getVisibility() != View.VISIBLE) {
                    textView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_top));
                }

                // The label stays visible after blur while the field holds text, for example
                // "abc". An empty field gets INVISIBLE rather than GONE, so the label keeps its
                // layout space.
                textView.setVisibility(hasFocus || !editText.getText().toString().equals("") ? View.VISIBLE : View.INVISIBLE);
            }
        });
        // The listener runs once as though focused. This clears the hint and shows the label,
        // animating it in if the layout left it not visible.
        editText.getOnFocusChangeListener().onFocusChange(this, true);
    }

    public void setText(String text) {
        editText.setText(text);
    }

    public Editable getText() {
        return editText.getText();
    }

    public void setError(String error) {
        editText.setError(error);
    }

}
