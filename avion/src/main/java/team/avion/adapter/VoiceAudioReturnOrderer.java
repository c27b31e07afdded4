package team.avion.adapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * Gives returned frames back in the order they were queued, per VoiceCraft entity. Each entity maps
 * route ids in queue order to the returned frame, or to null while it is still out.
 */
public final class VoiceAudioReturnOrderer {

    private static final int MAX_HELD = 32;

    private final Map<Integer, LinkedHashMap<UUID, VoiceAudioFrame>> outstanding = new HashMap<>();

    public synchronized void queued(VoiceAudioFrame frame) {
        outstanding.computeIfAbsent(frame.source().voiceCraftEntityId(), ignored -> new LinkedHashMap<>()).put(frame.routeId(), null);
    }

    /**
     * A frame that was never queued is released at once. Once more than MAX_HELD frames wait, the
     * missing frames ahead of them are given up.
     */
    public synchronized List<VoiceAudioFrame> returned(VoiceAudioFrame frame) {
        LinkedHashMap<UUID, VoiceAudioFrame> order = outstanding.get(frame.source().voiceCraftEntityId());
        if (order == null || !order.containsKey(frame.routeId())) {
            return List.of(frame);
        }
        order.put(frame.routeId(), frame);
        long held = order.values().stream().filter(Objects::nonNull).count();
        List<VoiceAudioFrame> released = new ArrayList<>();
        for (Iterator<VoiceAudioFrame> it = order.values().iterator(); it.hasNext(); ) {
            VoiceAudioFrame next = it.next();
            if (next == null && held - released.size() <= MAX_HELD) {
                break;
            }
            it.remove();
            if (next != null) {
                released.add(next);
            }
        }
        return released;
    }

    public synchronized List<VoiceAudioFrame> flushEntity(int entityId) {
        LinkedHashMap<UUID, VoiceAudioFrame> order = outstanding.remove(entityId);
        return order == null ? List.of() : order.values().stream().filter(Objects::nonNull).toList();
    }

    public synchronized void clear() {
        outstanding.clear();
    }
}
