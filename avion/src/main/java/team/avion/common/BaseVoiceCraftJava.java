package team.avion.common;

import java.nio.file.Path;

/**
 * The mod runtime as the shared code sees it.
 */
public interface BaseVoiceCraftJava {
    void reload();

    Boolean connect(String host, int port, String loginToken);

    Boolean reconnect(Boolean force);

    void disconnect(String reason);

    Boolean isConnected();

    String getLanguage();

    Path getDataFolder();
}
