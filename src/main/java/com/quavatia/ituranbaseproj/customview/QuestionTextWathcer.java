package com.quavatia.ituranbaseproj.customview;

import android.content.res.ColorStateList;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Registers itself on the field, and gives back the field's own text and hint colours as soon as
 * the user edits it after the dialog painted them red.
 */
public class QuestionTextWathcer implements TextWatcher {

    private final EditText editText;
    private final ColorStateList textColors;
    private final ColorStateList hintColors;

    public QuestionTextWathcer(EditText editText) {
        this.editText = editText;
        // The colours are taken here, so this must be built before the field is painted red;
        // otherwise the red would be what is given back.
        this.textColors = editText.getTextColors();
        this.hintColors = editText.getHintTextColors();
        editText.addTextChangedListener(this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // This runs on every change, including text set by the app, not only on typing.
        editText.setTextColor(textColors);
        editText.setHintTextColor(hintColors);
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
