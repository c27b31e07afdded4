/*
 * Resolves the configured language: "system" becomes the JVM default locale's language code, or en
 * when that is blank; any other value passes through unchanged.
 */
package team.avion.common.localization;

import java.util.Locale;

public final class PluginLocalization {
    private PluginLocalization() {
    }

    public static String resolveSystemLanguage() {
        String language = Locale.getDefault().getLanguage();
        return language.isBlank() ? "en" : language;
    }

    public static String resolveConfiguredLanguage(String value) {
        return "system".equals(value) ? resolveSystemLanguage() : value;
    }
}
