/*
 * Checks that frames are released per entity strictly in queued order, each returned frame waiting
 * until every earlier one has returned, while frames never queued pass straight through.
 */
package team.avion.adapter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class VoiceAudioReturnOrdererTest {

    private final VoiceAudioReturnOrderer orderer = new VoiceAudioReturnOrderer();

    private static VoiceAudioFrame frame(int entityId, long sequence) {
        return new VoiceAudioFrame(UUID.randomUUID(), "test", VoiceAudioSource.player(entityId, UUID.randomUUID(), 30),
                VoiceAudioAudience.PROXIMITY, sequence, (int) sequence, 1, new byte[]{1});
    }

    private List<VoiceAudioFrame> queue(int entityId, int count) {
        List<VoiceAudioFrame> frames = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            frames.add(frame(entityId, i));
            orderer.queued(frames.get(i));
        }
        return frames;
    }

    @Test
    void releasesInQueueOrderAndHoldsUntilPredecessorsReturn() {
        List<VoiceAudioFrame> a = queue(1, 3);
        List<VoiceAudioFrame> b = queue(2, 2);
        assertEquals(List.of(a.get(0)), orderer.returned(a.get(0)));
        // Frame 2 is held because frame 1 has not returned yet.
        assertEquals(List.of(), orderer.returned(a.get(2)));
        // Another entity is not held by entity 1's missing frame.
        assertEquals(List.of(b.get(0)), orderer.returned(b.get(0)));
        // Frame 1's return releases itself and the held frame 2 together.
        assertEquals(List.of(a.get(1), a.get(2)), orderer.returned(a.get(1)));
        VoiceAudioFrame unknown = frame(2, 9);
        assertEquals(List.of(unknown), orderer.returned(unknown));
    }

    @Test
    void flushEntityReleasesHeldFramesInOrder() {
        List<VoiceAudioFrame> a = queue(1, 4);
        orderer.returned(a.get(3));
        orderer.returned(a.get(2));
        // Held frames come out in queue order although they returned in reverse; frames 0 and 1
        // never returned.
        assertEquals(List.of(a.get(2), a.get(3)), orderer.flushEntity(1));
        assertEquals(List.of(), orderer.flushEntity(1));
    }

    @Test
    void lostFrameHoldsOnlyABoundedNumber() {
        List<VoiceAudioFrame> a = queue(1, 40);
        for (int i = 1; i <= 32; i++) {
            assertEquals(List.of(), orderer.returned(a.get(i)));
        }
        // With frame 0 lost, 32 returns are held; the 33rd gives up on it and releases frames 1
        // through 33.
        assertEquals(a.subList(1, 34), orderer.returned(a.get(33)));
        // Nothing earlier is outstanding any more, so frame 34 is released at once.
        assertEquals(List.of(a.get(34)), orderer.returned(a.get(34)));
    }
}
