/*
 * Keeps the YAML config in memory as a tree of nested maps: load replaces it from the file, the
 * typed getters walk a dotted path and fall back to a default, set creates intermediate maps as
 * needed, mergeMissingFrom adds defaults without overwriting, and save dumps the tree back in
 * block style. Nothing reaches disk until save is called.
 */
package team.avion.fabric.config;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * The mod's YAML config, read and written by dotted paths such as "config.voicecraft.transport.port".
 */
public final class FabricConfig {
    private final Path file;
    /**
     * Starts empty, so getters return their defaults before load.
     */
    private Map<String, Object> root = new LinkedHashMap<>();

    public FabricConfig(Path file) {
        this.file = file;
    }

    public void load() {
        try {
            root = parse(Files.readString(file));
        } catch (IOException | RuntimeException exception) {
            // A missing, unreadable or malformed file reads as empty.
            root = new LinkedHashMap<>();
        }
    }

    public void save() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
            Files.writeString(file, new Yaml(options).dump(root));
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    public String getString(String path, String def) {
        Object value = get(path);
        // Non-string values are stringified, so a YAML number 9050 reads as "9050".
        return value == null ? def : value.toString();
    }

    public int getInt(String path, int def) {
        Object value = get(path);
        if (value instanceof Number number) {
            // Any Number is narrowed to int, so 2.9 reads as 2.
            return number.intValue();
        }
        try {
            // Text such as " 9050 " is trimmed and parsed; non-numeric text such as "abc" gives
            // the default.
            return value == null ? def : Integer.parseInt(value.toString().trim());
        } catch (NumberFormatException exception) {
            return def;
        }
    }

    public boolean getBoolean(String path, boolean def) {
        Object value = get(path);
        if (value instanceof Boolean bool) {
            return bool;
        }
        String text = String.valueOf(value);
        // Case-insensitive: "TRUE" is true, "false" is false, and anything else, including a
        // missing value (text "null"), returns def.
        return text.equalsIgnoreCase("true") || (def && !text.equalsIgnoreCase("false"));
    }

    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<>();
        // A missing or non-list value yields an empty list; elements are stringified, so null
        // entries become "null".
        if (get(path) instanceof List<?> values) {
            values.forEach(value -> list.add(String.valueOf(value)));
        }
        return list;
    }

    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        String[] parts = path.split("\\.");
        Map<String, Object> node = root;
        for (int i = 0; i < parts.length - 1; i++) {
            Object child = node.get(parts[i]);
            // A missing or non-map step is replaced by a new map, discarding any scalar stored
            // there.
            if (!(child instanceof Map)) {
                node.put(parts[i], child = new LinkedHashMap<String, Object>());
            }
            node = (Map<String, Object>) child;
        }
        node.put(parts[parts.length - 1], value);
    }

    public void mergeMissingFrom(String yamlText) {
        merge(root, parse(yamlText));
    }

    @SuppressWarnings("unchecked")
    private static void merge(Map<String, Object> target, Map<String, Object> source) {
        source.forEach((key, value) -> {
            // putIfAbsent keeps existing values and the merge descends only when both sides are
            // maps; example: {a:{b:1}} merged with {a:{b:2,c:3}} gives {a:{b:1,c:3}}.
            Object existing = target.putIfAbsent(key, value);
            if (existing instanceof Map && value instanceof Map) {
                merge((Map<String, Object>) existing, (Map<String, Object>) value);
            }
        });
    }

    private Object get(String path) {
        Object node = root;
        for (String part : path.split("\\.")) {
            // Any missing or non-map step yields null, which the getters turn into their default.
            node = node instanceof Map<?, ?> map ? map.get(part) : null;
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> parse(String text) {
        Object data = new Yaml().load(text);
        // Empty text or a non-map document, such as a list, gives an empty map.
        return data instanceof Map ? (Map<String, Object>) data : new LinkedHashMap<>();
    }
}
