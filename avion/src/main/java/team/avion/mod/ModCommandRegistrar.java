/*
 * Registers the /voice command tree on a Brigadier dispatcher. Each subcommand is guarded by a
 * permission node plus a fallback operator level, both handed to a PermissionResolver. Every
 * handler calls into AbstractVoiceCraftMod and replies with a message localized in the mod's
 * current language. Handlers that can fail return 1 on success and 0 on failure.
 */
package team.avion.mod;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;

import team.avion.common.localization.Language;

public final class ModCommandRegistrar {
  private ModCommandRegistrar() {
  }

  public static void register(
    final CommandDispatcher<class_2168> dispatcher,
    final AbstractVoiceCraftMod plugin,
    final PermissionResolver permissions
  ) {
    // The root needs voice.cmd at fallback level 0, and each child adds its own requirement on
    // top, so both must pass.
    dispatcher.register(class_2170.method_9247("voice")
      .requires(source -> permissions.has(source, "voice.cmd", 0))
      .then(class_2170.method_9247("reload")
        .requires(source -> permissions.has(source, "voice.reload", 2))
        .executes(context -> {
          plugin.reload();
          send(plugin, context.getSource(), "commands.reload");
          return 1;
        }))
      .then(class_2170.method_9247("disconnect")
        .requires(source -> permissions.has(source, "voice.disconnect", 2))
        .executes(context -> {
          plugin.disconnect("Disconnection Request.");
          send(plugin, context.getSource(), "commands.disconnect.disconnecting");
          return 1;
        }))
      .then(class_2170.method_9247("reconnect")
        .requires(source -> permissions.has(source, "voice.reconnect", 2))
        .executes(context -> reconnect(plugin, context.getSource(), false))
        .then(class_2170.method_9244("force", StringArgumentType.word())
          .executes(context -> reconnect(plugin, context.getSource(), Boolean.parseBoolean(StringArgumentType.getString(context, "force"))))))
      .then(class_2170.method_9247("connect")
        .requires(source -> permissions.has(source, "voice.connect", 2))
        .then(class_2170.method_9244("host", StringArgumentType.word())
          .then(class_2170.method_9244("port", IntegerArgumentType.integer(1, 65535))
            .then(class_2170.method_9244("token", StringArgumentType.word())
              .executes(context -> {
                // True when connected or when the managed process is still starting, so a starting
                // process is reported as connected.
                final var active = plugin.connect(
                  StringArgumentType.getString(context, "host"),
                  IntegerArgumentType.getInteger(context, "port"),
                  StringArgumentType.getString(context, "token")
                );
                send(plugin, context.getSource(), active ? "plugin-connect-connected" : "plugin-connect-failed");
                return active ? 1 : 0;
              })))))
      .then(class_2170.method_9247("bind")
        .requires(source -> permissions.has(source, "voice.bind", 0))
        .then(class_2170.method_9244("key", IntegerArgumentType.integer(0))
          .executes(context -> {
            final var player = context.getSource().method_44023();
            final var bound = plugin.bind(IntegerArgumentType.getInteger(context, "key"), player);
            send(plugin, context.getSource(), bound ? "commands.bind.binded" : "commands.bind.failed");
            return bound ? 1 : 0;
          })))
      .then(class_2170.method_9247("bindfake")
        .requires(source -> permissions.has(source, "voice.bindfake", 2))
        .then(class_2170.method_9244("key", IntegerArgumentType.integer(0))
          .then(class_2170.method_9244("name", StringArgumentType.word())
            .executes(context -> {
              final var bound = plugin.bindFake(
                IntegerArgumentType.getInteger(context, "key"),
                StringArgumentType.getString(context, "name")
              );
              send(plugin, context.getSource(), bound ? "commands.bind.binded" : "commands.bind.failed");
              return bound ? 1 : 0;
            })))));
  }

  /**
   * Sends a connecting notice first and then the outcome, so the source sees two messages for one
   * command.
   */
  private static int reconnect(
    final AbstractVoiceCraftMod plugin,
    final class_2168 source,
    final boolean force
  ) {
    send(plugin, source, "plugin-connect-connecting");
    final var active = plugin.reconnect(force);
    send(plugin, source, active ? "plugin-connect-connected" : "plugin-connect-failed");
    return active ? 1 : 0;
  }

  /**
   * The language is read from the plugin on each send, so replies follow the language chosen by
   * the latest reload.
   */
  private static void send(final AbstractVoiceCraftMod plugin, final class_2168 source, final String key) {
    source.method_9226(
      () -> class_2561.method_43470(Language.getMessage(plugin.getLanguage(), key)),
      false
    );
  }

  /**
   * fallbackLevel is the operator level given at registration: 0 for voice.cmd and voice.bind, 2
   * for every other node.
   */
  @FunctionalInterface
  public interface PermissionResolver {
    boolean has(class_2168 source, String permission, int fallbackLevel);
  }
}
