/*
 * Accumulates per-stage audio counters (frames, bytes, sequence gaps, batches, exchange time,
 * queue depth, correlation results and end kinds), then writes one log line per stage and clears
 * everything on flushAll. Every public method is synchronized and checks the enabled supplier
 * first, so switching it takes effect on the next call.
 */
package team.avion.adapter;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * Audio counters per stage, logged and reset by flushAll. Nothing is recorded while disabled.
 */
public final class VoiceAudioDebugMetrics {

    private final BooleanSupplier enabled;
    private final Consumer<String> log;
    /**
     * Stage name to counter name to running total; LinkedHashMap keeps stages and counters in
     * first-seen order in the log line.
     */
    private final Map<String, Map<String, Long>> stages = new LinkedHashMap<>();
    /**
     * Last sequence number per stage, used to count gaps; cleared with the counters, so the first
     * frame after a flush never counts as a gap.
     */
    private final Map<String, Long> lastSequences = new HashMap<>();

    public VoiceAudioDebugMetrics(BooleanSupplier enabled, Consumer<String> log) {
        this.enabled = enabled;
        this.log = log;
    }

    public synchronized void recordFrame(String stage, long sequence, int bytes) {
        if (!enabled.getAsBoolean()) {
            return;
        }
        add(stage, "frames", 1);
        add(stage, "bytes", bytes);
        Long last = lastSequences.put(stage, sequence);
        // Example: sequences 4 then 6 add one gap, 4 then 5 add none; a repeated or backward
        // number also counts as a gap.
        add(stage, "gaps", last == null || sequence == last + 1 ? 0 : 1);
    }

    public synchronized void recordBatch(String stage, int frames, int queueDepth, long nanos, int returned) {
        if (!enabled.getAsBoolean()) {
            return;
        }
        add(stage, "batches", 1);
        add(stage, "frames", frames);
        add(stage, "returned", returned);
        // Nanoseconds are truncated to whole microseconds per batch, so 1999 ns adds 1.
        add(stage, "exchange-us", nanos / 1000);
        // get is non-null here because the add calls above created the stage map; max-queue keeps
        // the highest depth since the last flush instead of a sum.
        stages.get(stage).merge("max-queue", (long) queueDepth, Math::max);
    }

    public synchronized void recordCorrelation(String stage, boolean matched, long latencyNanos) {
        if (!enabled.getAsBoolean()) {
            return;
        }
        add(stage, matched ? "matched" : "unmatched", 1);
        add(stage, "latency-us", latencyNanos / 1000);
    }

    public synchronized void recordEnd(String stage, String kind) {
        if (!enabled.getAsBoolean()) {
            return;
        }
        add(stage, "ends-" + kind, 1);
    }

    public synchronized void flushAll() {
        if (!enabled.getAsBoolean()) {
            return;
        }
        // Each line reads like "[audio-debug] stage frames=3 bytes=240 gaps=0".
        stages.forEach((stage, counters) -> log.accept("[audio-debug] " + stage + " " + counters.entrySet().stream()
                .map(entry -> entry.getKey() + "=" + entry.getValue()).collect(Collectors.joining(" "))));
        stages.clear();
        lastSequences.clear();
    }

    private void add(String stage, String counter, long value) {
        stages.computeIfAbsent(stage, ignored -> new LinkedHashMap<>()).merge(counter, value, Long::sum);
    }
}
