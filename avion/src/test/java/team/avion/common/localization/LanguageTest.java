/*
 * Checks placeholder substitution and the fallbacks: an unknown key comes back as itself, and an
 * unknown or null language gives the English text.
 */
package team.avion.common.localization;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class LanguageTest {
    @Test
    void replacesPlaceholdersAndFallsBack() {
        // The array pairs a placeholder with its value.
        assertEquals("Reconnect failed: boom", Language.getMessage("en", "session.reconnect-failed", new String[]{"$error", "boom"}));
        assertEquals("no.such-key", Language.getMessage("en", "no.such-key"));
        String english = Language.getMessage("en", "commands.reload");
        assertEquals(english, Language.getMessage("xx", "commands.reload"));
        assertEquals(english, Language.getMessage(null, "commands.reload"));
    }
}
