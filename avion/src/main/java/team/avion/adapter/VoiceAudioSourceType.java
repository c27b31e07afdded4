/*
 * The kinds of source a voice audio stream can come from.
 */
package team.avion.adapter;

public enum VoiceAudioSourceType {
    PLAYER, ENTITY, POSITION, DIRECT, BROADCAST
}
