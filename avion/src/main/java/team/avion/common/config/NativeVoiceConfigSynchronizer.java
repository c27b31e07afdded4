package team.avion.common.config;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Writes the configured ports into the native voice mods' own config files when VoiceCraft owns
 * them: Simple Voice Chat's voicechat-server.properties and Plasmo Voice's config.toml.
 */
public final class NativeVoiceConfigSynchronizer {
    private NativeVoiceConfigSynchronizer() {
    }

    public enum Owner {
        VOICECRAFT, NATIVE;

        public static Owner parse(String value) {
            for (Owner owner : values()) {
                if (owner.name().equalsIgnoreCase(value)) {
                    return owner;
                }
            }
            throw new IllegalArgumentException("unknown owner '" + value + "', expected voicecraft or native");
        }
    }

    public record Endpoint(boolean enabled, String bindAddress, int bindPort, String advertisedHost, int advertisedPort) {
    }

    public record Settings(Owner owner, Endpoint simpleVoiceChat, Endpoint plasmo) {
    }

    public record Result(boolean simpleVoiceChatChanged, boolean plasmoVoiceChanged) {
        public boolean changed() {
            return simpleVoiceChatChanged || plasmoVoiceChanged;
        }
    }

    public static Result synchronize(Path simpleVoiceChatProperties, Path plasmoToml, Settings settings) throws IOException {
        if (settings.owner() == Owner.NATIVE) {
            return new Result(false, false);
        }
        Endpoint svc = settings.simpleVoiceChat();
        Endpoint plasmo = settings.plasmo();
        boolean svcChanged = svc.enabled() && edit(simpleVoiceChatProperties, "=",
            "", "port", Integer.toString(svc.bindPort()),
            "", "bind_address", svc.bindAddress(),
            "", "voice_host", svc.advertisedHost().isBlank() ? "" : svc.advertisedHost() + ":" + svc.advertisedPort());
        boolean plasmoChanged = plasmo.enabled() && edit(plasmoToml, " = ",
            "host", "ip", "\"" + plasmo.bindAddress() + "\"",
            "host", "port", Integer.toString(plasmo.bindPort()),
            "host.public", "ip", "\"" + plasmo.advertisedHost() + "\"",
            "host.public", "port", Integer.toString(plasmo.advertisedPort()));
        return new Result(svcChanged, plasmoChanged);
    }

    /**
     * entries are triples of section ("" before any [section] header), key and value. Lines whose
     * value differs are replaced, missing keys and sections are added, and the file is written only
     * when something changed. ISO-8859-1 keeps every other byte as it was.
     */
    private static boolean edit(Path file, String separator, String... entries) throws IOException {
        String text = Files.exists(file) ? Files.readString(file, StandardCharsets.ISO_8859_1) : "";
        List<String> lines = new ArrayList<>(Arrays.asList(text.split("\n", -1)));
        boolean changed = false;
        for (int e = 0; e < entries.length; e += 3) {
            String section = entries[e], key = entries[e + 1], value = entries[e + 2];
            int start = section.isEmpty() ? 0 : -1, end = lines.size(), found = -1;
            for (int i = 0; i < lines.size() && end == lines.size(); i++) {
                String line = lines.get(i).trim();
                if (line.startsWith("[") && start >= 0) {
                    end = i;
                } else if (line.equals("[" + section + "]")) {
                    start = i + 1;
                }
            }
            for (int i = start; i >= 0 && i < end; i++) {
                if (valueOf(lines.get(i), key) != null) {
                    found = i;
                }
            }
            if (found >= 0 && value.equals(valueOf(lines.get(found), key))) {
                continue;
            }
            changed = true;
            if (found >= 0) {
                lines.set(found, key + separator + value);
                continue;
            }
            // Added at the end of the section, before its trailing blank lines.
            int at = end;
            while (at > Math.max(start, 0) && lines.get(at - 1).isBlank()) {
                at--;
            }
            if (start < 0) {
                lines.add(at++, "[" + section + "]");
            }
            lines.add(at, key + separator + value);
        }
        if (changed) {
            Files.createDirectories(file.toAbsolutePath().getParent());
            Files.writeString(file, String.join("\n", lines), StandardCharsets.ISO_8859_1);
        }
        return changed;
    }

    /** The trimmed value of a "key = value" or "key: value" line, or null for any other line. */
    private static String valueOf(String line, String key) {
        String rest = line.trim();
        if (!rest.startsWith(key)) {
            return null;
        }
        rest = rest.substring(key.length()).trim();
        return rest.startsWith("=") || rest.startsWith(":") ? rest.substring(1).trim() : null;
    }
}
