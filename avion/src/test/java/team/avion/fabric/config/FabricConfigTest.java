/*
 * Checks FabricConfig on real YAML files in a temporary directory. The tests cover dotted-path
 * reads with defaults and type coercion, set and save creating nested sections and a missing
 * parent directory, and merging a template so that only absent keys are added.
 */
package team.avion.fabric.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FabricConfigTest {
    @TempDir
    Path dir;

    @Test
    void readsDottedPathsWithDefaultsAndCoercion() throws Exception {
        Path file = dir.resolve("config.yml");
        Files.writeString(file, "a:\n  port: '9051'\n  num: 7\n  flag: 'false'\n  list: [x, 2]\n");
        FabricConfig config = new FabricConfig(file);
        config.load();
        // The quoted '9051' is parsed to int, the number 7 reads as the string "7", and the quoted
        // 'false' reads as boolean false.
        assertEquals(9051, config.getInt("a.port", 0));
        assertEquals("7", config.getString("a.num", ""));
        assertFalse(config.getBoolean("a.flag", true));
        assertEquals(List.of("x", "2"), config.getStringList("a.list"));
        // A path that runs past a leaf or into nothing yields the given default.
        assertEquals("def", config.getString("a.missing.deeper", "def"));
        // A list read as an int yields the default 3.
        assertEquals(3, config.getInt("a.list", 3));
        assertTrue(config.getBoolean("a.num", true));
        // A missing list yields an empty list, never null.
        assertEquals(List.of(), config.getStringList("nope"));
    }

    @Test
    void setCreatesSectionsAndSaveLoadRoundTrips() {
        // Neither the file nor its sub directory exists, and this method declares no checked
        // exceptions, so load and save must succeed without them.
        Path file = dir.resolve("sub/config.yml");
        FabricConfig config = new FabricConfig(file);
        config.load();
        config.set("x.y.z", 5);
        config.set("x.name", "host");
        config.save();
        FabricConfig reread = new FabricConfig(file);
        reread.load();
        assertEquals(5, reread.getInt("x.y.z", 0));
        assertEquals("host", reread.getString("x.name", ""));
    }

    @Test
    void mergeKeepsExistingValuesAndAddsMissingNestedKeys() throws Exception {
        Path file = dir.resolve("config.yml");
        Files.writeString(file, "config-version: 1\nconfig:\n  debug: true\n  voice:\n    proximity-distance: 12\n");
        FabricConfig config = new FabricConfig(file);
        config.load();
        config.mergeMissingFrom("config-version: 3\nconfig:\n  debug: false\n  voice:\n    proximity-distance: 30\n"
            + "    voice-effects: true\n  adapters:\n    plasmo:\n      enabled: false\n");
        // Existing values beat the template, so version 1, debug true and distance 12 stay, while
        // voice-effects and the whole adapters section are added.
        assertEquals(1, config.getInt("config-version", 0));
        assertTrue(config.getBoolean("config.debug", false));
        assertEquals(12, config.getInt("config.voice.proximity-distance", 0));
        assertTrue(config.getBoolean("config.voice.voice-effects", false));
        assertFalse(config.getBoolean("config.adapters.plasmo.enabled", true));
    }
}
