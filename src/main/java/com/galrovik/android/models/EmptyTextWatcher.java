package com.galrovik.android.models;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Makes it easier to implement the TextWatcher interface when
 * interested only in onTextChanged(...).
 */
public abstract class EmptyTextWatcher implements TextWatcher
{
    /**
     * Empty on purpose, so subclasses need to implement only onTextChanged.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    /**
     * Also empty; override it only when edits after the change matter.
     */
    @Override
    public void afterTextChanged(Editable editable)
    {
    }
}
