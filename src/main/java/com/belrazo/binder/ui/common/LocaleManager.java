/*
 * Stores a language tag in private preferences and, when asked, returns a context whose resources
 * use that language.
 */
package com.belrazo.binder.ui.common;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;

import java.util.Locale;

/**
 * The language the user chose for the SDK screens, applied to a screen's context; without a
 * choice the system's language stays.
 */
public final class LocaleManager {
    private static final String PREFS = "locale_manager";
    private static final String KEY_LANGUAGE = "language";

    private LocaleManager() {
    }

    public static void setLanguage(Context context, String language) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_LANGUAGE, language).apply();
    }

    public static Context setLocale(Context context) {
        String language = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_LANGUAGE, null);
        // A null or empty tag, including one saved through setLanguage, returns the context
        // unchanged.
        if (TextUtils.isEmpty(language)) {
            return context;
        }
        // The tag is parsed as BCP 47; for example, "pt-BR" gives Portuguese for Brazil. A copy of
        // the current configuration is changed, so the original context keeps its locale.
        Locale locale = Locale.forLanguageTag(language);
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }
}
