// Stand-in for the Simple Voice Chat API's Event.
package de.maxhenkel.voicechat.api.events;

public interface Event {
    boolean isCancelled();
    void cancel();
}
