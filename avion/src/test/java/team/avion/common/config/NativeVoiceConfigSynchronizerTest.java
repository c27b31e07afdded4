/*
 * Runs synchronize against a properties file and a TOML file in a temporary directory, checking
 * which files change, how existing lines are kept, and that unchanged content is not rewritten.
 */
package team.avion.common.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import team.avion.common.config.NativeVoiceConfigSynchronizer.Endpoint;
import team.avion.common.config.NativeVoiceConfigSynchronizer.Owner;
import team.avion.common.config.NativeVoiceConfigSynchronizer.Result;
import team.avion.common.config.NativeVoiceConfigSynchronizer.Settings;

class NativeVoiceConfigSynchronizerTest {
    /**
     * A disabled endpoint leaves its file alone and its Result flag false.
     */
    private static final Endpoint OFF = new Endpoint(false, "", 0, "", 0);

    @TempDir
    Path dir;

    private Result sync(Owner owner, Endpoint svc, Endpoint plasmo) throws Exception {
        return NativeVoiceConfigSynchronizer.synchronize(dir.resolve("voicechat/voicechat-server.properties"),
            dir.resolve("plasmo/config.toml"), new Settings(owner, svc, plasmo));
    }

    @Test
    void writesSimpleVoiceChatPropertiesKeepingOtherLines() throws Exception {
        Path file = dir.resolve("voicechat/voicechat-server.properties");
        Files.createDirectories(file.getParent());
        Files.writeString(file, "# comment\nport=1\nmax_voice_distance=48.0\n");
        Endpoint svc = new Endpoint(true, "0.0.0.0", 24500, "play.example", 24501);
        // Only the first file's flag is set; the existing port line is updated in place, other
        // lines are kept, and missing keys are appended at the end.
        assertEquals(new Result(true, false), sync(Owner.VOICECRAFT, svc, OFF));
        assertEquals("# comment\nport=24500\nmax_voice_distance=48.0\nbind_address=0.0.0.0\nvoice_host=play.example:24501\n",
            Files.readString(file));

        // A zero timestamp reveals whether the second, identical sync rewrites the file.
        Files.setLastModifiedTime(file, FileTime.fromMillis(0));
        assertFalse(sync(Owner.VOICECRAFT, svc, OFF).changed());
        assertEquals(0, Files.getLastModifiedTime(file).toMillis());

        // A blank bind host writes an empty value, and a public host of only a space empties
        // voice_host, port included.
        assertTrue(sync(Owner.VOICECRAFT, new Endpoint(true, "", 24500, " ", 1), OFF).changed());
        assertTrue(Files.readString(file).endsWith("bind_address=\nvoice_host=\n"));
    }

    @Test
    void nativeOwnerTouchesNothingAndOwnerParsing() throws Exception {
        Endpoint on = new Endpoint(true, "", 1, "", 1);
        // With the NATIVE owner nothing changes even with both endpoints enabled, and no directory
        // is created.
        assertFalse(sync(Owner.NATIVE, on, on).changed());
        assertFalse(Files.exists(dir.resolve("voicechat")) || Files.exists(dir.resolve("plasmo")));
        // Parsing ignores case; an unknown name throws.
        assertEquals(Owner.NATIVE, Owner.parse("Native"));
        assertThrows(IllegalArgumentException.class, () -> Owner.parse("nobody"));
    }

    @Test
    void writesPlasmoHostSections() throws Exception {
        Path file = dir.resolve("plasmo/config.toml");
        Files.createDirectories(file.getParent());
        Files.writeString(file, "# top\n[host]\nip = \"1.2.3.4\"\n\n[voice]\nsample_rate = 48000\n");
        // The ip inside the existing host section is replaced and port added right after it, while
        // the missing host.public section is appended at the end of the file.
        assertEquals(new Result(false, true), sync(Owner.VOICECRAFT, OFF, new Endpoint(true, "0.0.0.0", 60606, "voice.example", 60607)));
        assertEquals("# top\n[host]\nip = \"0.0.0.0\"\nport = 60606\n\n[voice]\nsample_rate = 48000\n"
            + "[host.public]\nip = \"voice.example\"\nport = 60607\n", Files.readString(file));
    }
}
