/*
 * Tests McApiTcpClient against the VoiceServer from team.avion.stubs.voiceserver on the loopback
 * address. It covers login with a wrong token, a port with no listener and the right token,
 * creating and configuring an entity with batched request packets, the audio echo, and noticing a
 * kick. Info, warn and error calls from the client's logger are collected in lines so tests can
 * check what was reported. Each test starts the server itself through connect or server.start, and
 * @AfterEach closes both ends.
 */
package team.avion.protocol;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import team.avion.common.utils.BaseLogger;
import team.avion.stubs.voiceserver.VoiceServer;

class McApiTcpClientTest {
    private final List<String> lines = new ArrayList<>();
    private final McApiTcpClient client = new McApiTcpClient(new BaseLogger() {
        protected String language() {
            return "en";
        }

        public void log(Component msg) {
        }

        public void info(String msg) {
            lines.add(msg);
        }

        public void warn(String msg) {
            lines.add(msg);
        }

        public void error(String msg) {
            lines.add(msg);
        }

        public void debug(String msg) {
        }
    });
    /**
     * The server's own output goes to a null stream, and the tests log in with the token secret.
     */
    private final VoiceServer server = new VoiceServer(0, "secret", new PrintStream(OutputStream.nullOutputStream()));

    /**
     * Starts the server before connecting, so each test calls this at most once and connects
     * directly afterwards.
     */
    private boolean connect(String token) {
        server.start();
        return client.connect("127.0.0.1", server.port(), token);
    }

    @AfterEach
    void stop() {
        client.close();
        server.close();
    }

    @Test
    void loginNeedsTheTokenAndAnOpenPort() throws Exception {
        assertFalse(connect("wrong"));
        assertNull(client.getSessionToken());
        // The refusal must be the first line the logger captured.
        assertTrue(lines.get(0).contains("refused"), lines.get(0));
        int closedPort;
        // Binding port 0 lets the system choose a free port, and closing the socket leaves that
        // port with no listener, so the next connect fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertFalse(client.connect("127.0.0.1", closedPort, "secret"));
        // The two failed attempts have left two logger lines in total.
        assertEquals(2, lines.size());
        assertTrue(client.connect("127.0.0.1", server.port(), "secret"));
        assertNotNull(client.getSessionToken());
    }

    @Test
    void entitiesRoundTripAndAudioIsEchoed() {
        assertTrue(connect("secret"));
        McPackets.CreateEntityRequestPacket create = new McPackets.CreateEntityRequestPacket();
        create.RequestId = "r1";
        // exchange sends a batch and returns the replies as a list, and the create response
        // carries back RequestId r1.
        McPackets.CreateEntityResponsePacket created = (McPackets.CreateEntityResponsePacket) client.exchange(List.of(create)).get(0);
        assertEquals("r1", created.RequestId);
        assertEquals(McProtocolEnums.CreateEntityResponseCode.OK, created.ResponseCode);
        McPackets.SetEntityNameRequestPacket name = new McPackets.SetEntityNameRequestPacket();
        name.Id = created.Id;
        name.Value = "Steve";
        McPackets.SetEntityPositionRequestPacket position = new McPackets.SetEntityPositionRequestPacket();
        position.Id = created.Id;
        position.Value = new McProtocolTypes.Vector3(1, 2.5f, -3);
        McPackets.ProximityEffect effect = new McPackets.ProximityEffect();
        effect.MaxRange = 30;
        effect.WetDry = 1;
        McPackets.SetEffectRequestPacket setEffect = new McPackets.SetEffectRequestPacket();
        setEffect.Bitmask = 1;
        setEffect.Effect = effect;
        // Name, position and effect go in one batch, and the list then shows position 1.0,2.5,-3.0
        // and effect bitmask 1 with max 30.0, while description and world stay empty.
        client.exchange(List.of(name, position, setEffect));
        assertEquals("entity " + created.Id + " name=Steve description= world= position=1.0,2.5,-3.0 rotation=0.0,0.0 effects=0\n"
                + "effect 1 proximity min=0.0 max=30.0 wetdry=1.0", server.command("list"));

        McPackets.EntityAudioRequestPacket audio = new McPackets.EntityAudioRequestPacket();
        audio.Id = created.Id;
        audio.Timestamp = 4464;
        audio.FrameLoudness = 0.5f;
        audio.Data = new byte[] {1, 2, 3};
        audio.Length = 3;
        List<McPackets.McApiPacket> reply = client.exchange(List.of(audio));
        // Audio comes back wrapped in an event packet, with the Id, Timestamp 4464, loudness 0.5
        // and bytes 1,2,3 unchanged.
        McPackets.OnEntityAudioDataReceivedPacket echo = (McPackets.OnEntityAudioDataReceivedPacket) ((McPackets.EventRequestPacket) reply.get(0)).Event;
        assertEquals(created.Id, echo.Id);
        assertEquals(4464, echo.Timestamp);
        assertEquals(0.5f, echo.FrameLoudness);
        assertArrayEquals(audio.Data, echo.Data);
    }

    @Test
    void kickIsNoticedOnTheNextExchange() {
        assertTrue(connect("secret"));
        server.command("kick");
        // After a kick the exchange returns an empty list instead of throwing, and the client then
        // reports itself disconnected.
        assertEquals(List.of(), client.exchange(List.of(new McPackets.PingRequestPacket())));
        assertFalse(client.isConnected());
    }
}
