package team.avion.common.utils;

import net.kyori.adventure.text.Component;

import team.avion.common.localization.Language;

/**
 * Logging base shared by the platform loggers. Localized warnings read their text in the language
 * that language() reports.
 */
public abstract class BaseLogger {
    protected abstract String language();

    public abstract void log(Component msg);

    public abstract void info(String msg);

    public abstract void warn(String msg);

    public abstract void error(String msg);

    public abstract void debug(String msg);

    public void warnLocalized(String key, String[] replacements) {
        this.warn(Language.getMessage(this.language(), key, replacements));
    }
}
