/*
 * Keeps the offered languages as code and string-resource pairs in a fixed order, Arabic then
 * English. That order is the index shared by getCodes, getNames, getNameResId and indexOfCode, so
 * the lists from the first two line up position by position.
 */
package com.galrovik.android.models;

import android.content.Context;

import com.galrovik.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple listing of the offered languages with their codes and
 * name resources.
 */
public final class LanguageRegistry
{
    public final class Language
    {
        public String code;
        int nameResId;

        private Language(String code, int nameResId)
        {
            this.code = code;
            this.nameResId = nameResId;
        }
    }

    public List<Language> languages;

    public LanguageRegistry()
    {
        this.languages = new ArrayList<>();
        this.languages.add(new Language("ar", R.string.arabic));
        this.languages.add(new Language("en", R.string.english));
    }

    public final List<String> getCodes()
    {
        List<String> list = new ArrayList<>();

        for (Language language : this.languages)
            list.add(language.code);

        return list;
    }

    public final List<String> getNames(Context context)
    {
        List<String> list = new ArrayList<>();

        for (Language language : this.languages)
            list.add(context.getString(language.nameResId));

        return list;
    }

    /**
     * Throws IndexOutOfBoundsException for an index outside the list, including the -1 that
     * indexOfCode returns for an unknown code.
     */
    public final int getNameResId(int index)
    {
        return this.languages.get(index).nameResId;
    }

    /**
     * Returns the position of the first exact, case-sensitive match (en gives 1), or -1 when
     * nothing matches, as with null.
     */
    public final int indexOfCode(String code)
    {
        for (Language language : this.languages)
            if (language.code.equals(code))
                return this.languages.indexOf(language);
        return -1;
    }
}
