/*
 * Decides by reflection whether a command source meets an operator level. Levels of 0 or less
 * always pass. A hasPermission(int) method is tried first, then an op-list lookup for the source's
 * player.
 */
package team.avion.mod;

import net.minecraft.class_2168;

public final class ModPermissions {
  private ModPermissions() {
  }

  public static boolean isOperator(final class_2168 source, final int level) {
    if (level <= 0) return true;

    try {
      final var legacy = source.getClass().getMethod("hasPermission", int.class);
      return (Boolean) legacy.invoke(source, level);
    } catch (final ReflectiveOperationException ignored) {
    }

    // Fallback path: a source without an entity passes, an entity that is not a player fails, and
    // a player passes only if isOp on the player list accepts its profile. The exact level is
    // ignored here, and any reflection error means false.
    try {
      final var entity = source.getClass().getMethod("getEntity").invoke(source);
      if (entity == null) return true;
      final var player = source.getClass().getMethod("getPlayer").invoke(source);
      if (player == null) return false;
      final var server = source.getClass().getMethod("getServer").invoke(source);
      final var playerList = server.getClass().getMethod("getPlayerList").invoke(server);
      final var profile = player.getClass().getMethod("getGameProfile").invoke(player);
      for (final var method : playerList.getClass().getMethods()) {
        if (method.getName().equals("isOp") && method.getParameterCount() == 1) {
          return (Boolean) method.invoke(playerList, profile);
        }
      }
    } catch (final ReflectiveOperationException ignored) {
      return false;
    }

    return false;
  }
}
