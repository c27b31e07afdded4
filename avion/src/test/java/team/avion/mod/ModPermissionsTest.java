/*
 * Tests ModPermissions.isOperator with two fake class_2168 sources. One answers the level itself
 * through hasPermission. The other exposes getEntity, getPlayer, getServer, getPlayerList,
 * getGameProfile and isOp, so the op flag is reached by walking those getters.
 */
package team.avion.mod;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.class_2168;

import org.junit.jupiter.api.Test;

/** The operator check as runtimes with Mojang's names answer it. */
class ModPermissionsTest {
    public static class LegacySource extends class_2168 {
        public LegacySource() {
            super(null, 0, text -> { });
        }

        public boolean hasPermission(int level) {
            // Grants every level up to 2, so level 2 passes and level 3 fails.
            return level <= 2;
        }
    }

    /** Source, server, player list and player in one, as the reflective lookup walks them. */
    public static class MojangSource extends class_2168 {
        private final Object entity;
        private final boolean player;
        private final boolean op;

        MojangSource(Object entity, boolean player, boolean op) {
            super(null, 0, text -> { });
            this.entity = entity;
            this.player = player;
            this.op = op;
        }

        public Object getEntity() {
            return entity;
        }

        public Object getPlayer() {
            // One object plays player, server and player list, so each step of the chain returns
            // this.
            return player ? this : null;
        }

        public Object getServer() {
            return this;
        }

        public Object getPlayerList() {
            return this;
        }

        public Object getGameProfile() {
            return "profile";
        }

        public boolean isOp(Object profile) {
            // Reports op only when the flag is set and the profile is the one this source handed
            // out.
            return op && profile.equals("profile");
        }
    }

    @Test
    void operatorLevelIsAnsweredByTheSourceOrThePlayerList() {
        // Level 0 passes even without op, and at level 4 a null entity passes while an entity
        // needs both a player and the op flag.
        assertTrue(ModPermissions.isOperator(new MojangSource("entity", true, false), 0));
        assertTrue(ModPermissions.isOperator(new LegacySource(), 2));
        assertFalse(ModPermissions.isOperator(new LegacySource(), 3));
        assertTrue(ModPermissions.isOperator(new MojangSource(null, false, false), 4));
        assertFalse(ModPermissions.isOperator(new MojangSource("entity", false, true), 4));
        assertTrue(ModPermissions.isOperator(new MojangSource("entity", true, true), 4));
        assertFalse(ModPermissions.isOperator(new MojangSource("entity", true, false), 4));
    }
}
