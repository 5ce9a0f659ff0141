/*
 * Builds a context whose resources follow the given locale, leaving the base context's
 * configuration untouched.
 */
package com.quavatia.ituranbaseproj.utils;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Gives a context whose resources use the given locale.
 */
public class LocaleWrapper {

    public static Context localizeContext(Context base, Locale locale) {
        // This also changes the process-wide default locale, which the adapters' filters use for
        // lower-casing.
        Locale.setDefault(locale);
        Configuration config = new Configuration(base.getResources().getConfiguration());
        config.setLocale(locale);
        return base.createConfigurationContext(config);
    }
}
