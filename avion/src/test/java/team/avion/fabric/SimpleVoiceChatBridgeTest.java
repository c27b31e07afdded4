/*
 * Checks that players who join through the Simple Voice Chat transport have their microphone audio
 * and sound packets delivered to the right other players, and that their entities on the voice
 * server come and go with them. Each test opens a ModHarness over the per-test temporary
 * directory, enables the simple-voice-chat adapter and starts the host. It then drives the host
 * with text commands through run. Results are read by polling host output, the mod log or the
 * voice server's list command, and try-with-resources closes the harness at the end.
 */
package team.avion.fabric;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Simple Voice Chat players through the bridge, the voice server and back. */
class SimpleVoiceChatBridgeTest {
    @TempDir
    Path dir;

    @Test
    void microphoneAudioReachesTheOtherPlayersInOrderWithItsEnd() throws Exception {
        try (ModHarness mod = new ModHarness(dir)) {
            mod.config(Map.of("config.adapters.simple-voice-chat.enabled", true, "config.debug", true)).start(true);
            mod.run("join alice svc");
            mod.run("join bob svc");
            mod.awaitList("name=bob");
            // Sends three frames of 10, 11 and 12 bytes, which are expected back as seq 0, 1 and 2
            // with the same byte counts, in that order.
            for (int i = 0; i < 3; i++) {
                mod.run("talk alice " + (10 + i));
            }
            // A zero-length frame closes the stream, and its seq=3 bytes=0 line is awaited before
            // the ordering checks read the output.
            mod.run("talk alice 0");
            mod.awaitHost("svc -> bob entity sender=alice seq=3 bytes=0");
            String out = mod.hostOut();
            int first = out.indexOf("svc -> bob entity sender=alice seq=0 bytes=10");
            int second = out.indexOf("svc -> bob entity sender=alice seq=1 bytes=11");
            int third = out.indexOf("svc -> bob entity sender=alice seq=2 bytes=12");
            // A missing line gives -1 from indexOf, so first >= 0 together with the strict order
            // proves all three lines are present.
            assertTrue(first >= 0 && first < second && second < third, out);
            assertFalse(out.contains("svc -> alice"), out);
            assertFalse(out.contains("svc delivers microphone"), out);
            ModHarness.await("audio counters", () -> mod.log().contains("[audio-debug]"));
        }
    }

    @Test
    void soundPacketsTravelThroughVirtualEntitiesToTheirReceiver() throws Exception {
        try (ModHarness mod = new ModHarness(dir)) {
            mod.config(Map.of("config.adapters.simple-voice-chat.enabled", true)).start(true);
            mod.run("join alice svc");
            mod.run("join bob svc");
            // Static sound goes to bob and locational sound to alice, and each must appear only
            // for its addressee.
            mod.run("sound static bob 5");
            mod.run("sound locational alice 6");
            mod.awaitHost("svc -> bob static");
            mod.awaitHost("svc -> alice locational");
            assertTrue(mod.voice.command("list").contains("description=Bridged from simple-voice-chat"));
            assertFalse(mod.hostOut().contains("svc -> alice static") || mod.hostOut().contains("svc delivers"), mod.hostOut());
        }
    }

    @Test
    void playersOnAnotherTransportAreProjectedAndLeavingRemovesTheEntity() throws Exception {
        try (ModHarness mod = new ModHarness(dir)) {
            mod.config(Map.of("config.adapters.simple-voice-chat.enabled", true)).start(true);
            mod.run("join alice svc");
            mod.run("join bob svc");
            mod.run("join carol");
            String client = mod.voice.command("client");
            // carol joined without svc, so she is tied to a fresh voice-server client through that
            // client's binding key.
            mod.run("as carol voice bind " + VoiceCraftJavaTest.bindingKey(mod, client));
            mod.awaitHost("svc state carol connected=true disabled=false");
            mod.run("voice-off alice true");
            mod.voice.command("talk " + client.trim().substring("client ".length()) + " 20");
            mod.awaitHost("svc -> bob entity sender=carol");
            // After voice-off alice true, carol's audio must reach bob but produce nothing for
            // alice.
            assertFalse(mod.hostOut().contains("svc -> alice"), mod.hostOut());
            mod.run("leave alice");
            ModHarness.await("alice's entity destroyed", () -> !mod.voice.command("list").contains("name=alice"));
        }
    }
}
