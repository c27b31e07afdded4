package team.avion.adapter;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Runs a task per key after a short delay, unless it is replaced or cancelled first.
 */
public final class VoiceAudioEndDebouncer<K> {

    private static final long DELAY_MILLIS = 150;

    private final Map<K, ScheduledFuture<?>> pending = new HashMap<>();
    private final ScheduledExecutorService executor;

    public VoiceAudioEndDebouncer(String threadName) {
        executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, threadName);
            thread.setDaemon(true);
            return thread;
        });
    }

    public synchronized void schedule(K key, Runnable task) {
        cancel(key);
        ScheduledFuture<?>[] future = new ScheduledFuture<?>[1];
        // The task runs only if its own future is still the pending one for the key.
        future[0] = executor.schedule(() -> {
            synchronized (this) {
                if (!pending.remove(key, future[0])) {
                    return;
                }
            }
            task.run();
        }, DELAY_MILLIS, TimeUnit.MILLISECONDS);
        pending.put(key, future[0]);
    }

    public synchronized boolean cancel(K key) {
        ScheduledFuture<?> future = pending.remove(key);
        if (future == null) {
            return false;
        }
        future.cancel(false);
        return true;
    }
}
