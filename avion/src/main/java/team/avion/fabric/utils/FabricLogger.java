/*
 * Sends the shared BaseLogger output to one SLF4J logger. It reads the language and the debug
 * setting from the plugin singleton and still works when no instance exists. Component messages
 * are flattened to plain text.
 */
package team.avion.fabric.utils;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.flattener.ComponentFlattener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import team.avion.common.utils.BaseLogger;
import team.avion.fabric.VoiceCraftJava;

public final class FabricLogger extends BaseLogger {
    private static final Logger LOGGER = LoggerFactory.getLogger("VoiceCraft.Java");

    @Override
    protected String language() {
        VoiceCraftJava plugin = VoiceCraftJava.getInstance();
        // Returns null when no plugin instance exists, leaving BaseLogger to handle the missing
        // language.
        return plugin == null ? null : plugin.getLanguage();
    }

    @Override
    public void log(Component msg) {
        // Components are logged at info level as their plain text.
        StringBuilder text = new StringBuilder();
        ComponentFlattener.basic().flatten(msg, text::append);
        this.info(text.toString());
    }

    @Override
    public void info(String msg) {
        LOGGER.info(msg);
    }

    @Override
    public void warn(String msg) {
        LOGGER.warn(msg);
    }

    @Override
    public void error(String msg) {
        LOGGER.error(msg);
    }

    @Override
    public void debug(String msg) {
        VoiceCraftJava plugin = VoiceCraftJava.getInstance();
        // Debug output needs both a plugin instance with config.debug set and SLF4J's own debug
        // level enabled.
        if (plugin != null && plugin.getConfig().getBoolean("config.debug", false)) {
            LOGGER.debug(msg);
        }
    }
}
