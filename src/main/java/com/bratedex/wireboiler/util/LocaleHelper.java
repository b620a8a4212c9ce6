/*
 * Stores the chosen app language in the default shared preferences and applies it to the JVM
 * default locale, the time formats and the given context's resources. setLocale re-applies the
 * stored language, or the fallback when none is stored. updateLocale stores and applies a new one.
 * getLocale only reads, falling back to the device's current default language.
 */
package com.bratedex.wireboiler.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import java.util.Locale;

public class LocaleHelper {
    /**
     * The stored choice wins over defaultLanguage, which is used only when nothing was saved;
     * either way the result is written back through updateLocale.
     */
    public static void setLocale(Context context, String defaultLanguage) {
        String lang = getSavedLanguage(context, defaultLanguage);
        updateLocale(context, lang);
    }

    public static String getLocale(Context context) {
        return getSavedLanguage(context, Locale.getDefault().getLanguage());
    }

    public static void updateLocale(Context context, String language) {
        saveLanguage(context, language);
        applyLocale(context, language);
    }

    private static String getSavedLanguage(Context context, String defaultLanguage) {
        SharedPreferences prefs = PreferenceManager.
                getDefaultSharedPreferences(context);
        // saveLanguage writes under this same key, so the two literals must stay identical or a
        // saved choice is never read back.
        String locale = prefs.getString("Locale.Helper.Selected.Language", defaultLanguage);
        return locale;
    }

    private static void saveLanguage(Context context, String language) {
        SharedPreferences prefs = PreferenceManager.
                getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("Locale.Helper.Selected.Language", language);
        editor.apply();
    }

    private static void applyLocale(Context context, String lang) {
        Locale locale = new Locale(lang);
        // The default is set before the time formats are rebuilt, because they read it when
        // initialised.
        Locale.setDefault(locale);
        // the time formats take the new default locale
        TimeFormatter.initFormats();
        Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();
        config.locale = locale;
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }
}
