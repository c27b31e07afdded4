/*
 * Reads a UTF-8 template, applies each literal replacement in the map's iteration order, and
 * writes the result to target, creating parent folders first and replacing any existing content.
 */
package team.avion.common.config;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

public final class ConfigTemplateWriter {
    private ConfigTemplateWriter() {
    }

    public static void write(InputStream template, Path target, Map<String, String> replacements) throws IOException {
        String text = new String(template.readAllBytes(), StandardCharsets.UTF_8);
        for (Map.Entry<String, String> entry : replacements.entrySet()) {
            // Plain text replace, not regex; a later replacement also sees text inserted by
            // earlier ones.
            text = text.replace(entry.getKey(), entry.getValue());
        }
        Files.createDirectories(target.toAbsolutePath().getParent());
        Files.writeString(target, text);
    }
}
