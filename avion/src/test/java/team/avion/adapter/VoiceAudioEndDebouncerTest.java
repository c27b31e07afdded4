/*
 * Checks that scheduling again under one key replaces the pending task, that cancel reports
 * whether a task was still pending, and that the surviving task runs later on a thread named after
 * the constructor argument.
 */
package team.avion.adapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

class VoiceAudioEndDebouncerTest {

    @Test
    void runsLatestTaskAfterDelayUnlessCancelled() throws InterruptedException {
        VoiceAudioEndDebouncer<String> debouncer = new VoiceAudioEndDebouncer<>("test-ends");
        List<String> ran = new CopyOnWriteArrayList<>();
        debouncer.schedule("a", () -> ran.add("first"));
        debouncer.schedule("a", () -> ran.add(Thread.currentThread().getName()));
        debouncer.schedule("b", () -> ran.add("b"));
        assertTrue(debouncer.cancel("b"));
        assertFalse(debouncer.cancel("b"));
        assertEquals(List.of(), ran);
        Thread.sleep(500);
        // Only the second task for "a" ran; the first was replaced and "b" was cancelled.
        assertEquals(List.of("test-ends"), ran);
        assertFalse(debouncer.cancel("a"));
    }
}
