/*
 * Opens the settings screen through the launcher's "mods" command with one cached page on disk. It
 * turns page saving off, clears the cache after the confirmation, and closes the screen, checking
 * the button labels, settings.json, the cache file, and the chat log.
 */
package By.Solvaren.capelib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;

/** The settings screen, opened from the mod list's Config button. */
class SettingsScreenTest {
    @Test
    void theToggleSavesAndClearCacheAsksFirst() throws Exception {
        // No library capes, and a one-page cache file so the count and the clear can be seen.
        TestGame.start(0, "cache.json", "{\"1\":{\"capes\":[],\"hasMore\":true,\"timestamp\":0}}");

        String screen = TestGame.run("mods", "look");
        assertTrue(screen.contains("[Button 'Save viewed pages: Enabled'"), screen);
        assertTrue(screen.contains("'Cached Pages: 1'"), screen);

        // Turning the toggle off saves settings.json at once and posts a chat line.
        screen = TestGame.run("click 427 180", "look");
        assertTrue(screen.contains("[Button 'Save viewed pages: Disabled'"), screen);
        assertTrue(Files.readString(TestGame.CONFIG.resolve("settings.json")).contains("\"savePages\": false"));
        assertTrue(Minecraft.getInstance().chatLog.toString().contains("Cache disabled"));

        // 427,295 is the centre of the Clear Cache button at 377,285 with size 100x20.
        screen = TestGame.run("click 427 295", "look");
        assertTrue(screen.contains("Screen: Clear Cache?") && screen.contains("This will delete 1 cached pages."), screen);
        TestGame.run("click 330 270");
        screen = TestGame.run("look");
        // With nothing left to clear, the button is reported inactive.
        assertTrue(screen.contains("'Cached Pages: 0'") && screen.contains("[Button 'Clear Cache' at 377,285 size 100x20 inactive]"), screen);
        assertFalse(Files.exists(TestGame.CONFIG.resolve("cache.json")));

        TestGame.run("click 507 440");
        // Closing leaves no screen open.
        assertEquals(null, Minecraft.getInstance().screen);
        assertTrue(Minecraft.getInstance().chatLog.toString().contains("CapeLib settings saved!"));
    }
}
