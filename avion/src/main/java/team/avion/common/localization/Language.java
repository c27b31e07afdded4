/*
 * Loads each language's YAML once on first use and caches it, then looks up dotted keys through
 * nested maps, falling back to English and then to the key itself before applying placeholder
 * replacements.
 */
package team.avion.common.localization;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.yaml.snakeyaml.Yaml;

/**
 * Messages from the bundled lang/<code>.yml files. A missing language falls back to English, a
 * missing key to the key itself.
 */
public final class Language {
    /**
     * Language code to parsed YAML root; a file that is missing or fails to load caches as an
     * empty map, so it is not read again.
     */
    private static final Map<String, Object> MESSAGES = new ConcurrentHashMap<>();

    private Language() {
    }

    public static String getMessage(String lang, String key) {
        return getMessage(lang, key, new String[0]);
    }

    /**
     * replacements holds pairs of placeholder and value, such as {"$error", message}.
     */
    public static String getMessage(String lang, String key, String[] replacements) {
        // A null language is looked up as English.
        String message = find(lang == null ? "en" : lang, key);
        if (message == null) {
            message = find("en", key);
        }
        if (message == null) {
            message = key;
        }
        // Pairs are applied in order; an odd trailing element is ignored, and a null value becomes
        // the text "null".
        for (int i = 0; i + 1 < replacements.length; i += 2) {
            message = message.replace(replacements[i], String.valueOf(replacements[i + 1]));
        }
        return message;
    }

    private static String find(String lang, String key) {
        Object node = MESSAGES.computeIfAbsent(lang, Language::read);
        // Example: key messages.error walks from the root to messages and then to error; any step
        // that is not a map yields null.
        for (String part : key.split("\\.")) {
            node = node instanceof Map<?, ?> map ? map.get(part) : null;
        }
        return node instanceof String message ? message : null;
    }

    private static Object read(String lang) {
        try (InputStream input = Language.class.getClassLoader().getResourceAsStream("lang/" + lang + ".yml")) {
            return input == null ? Map.of() : new Yaml().load(input);
        } catch (IOException | RuntimeException exception) {
            return Map.of();
        }
    }
}
