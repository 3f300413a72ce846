/*
 * Opens the cape screen, plants a marker file among the downloaded textures, and sets the page
 * cache file's timestamp to zero. It then confirms the cache clear and checks that the marker is
 * deleted and the cache file is written again by the reload.
 */
package By.Solvaren.capelib;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;

import org.junit.jupiter.api.Test;

/** The cache button asks, then the page cache and the downloaded textures go and the page loads again. */
class ClearCacheTest {
    @Test
    void clearingAsksThenEmptiesTheCachesAndReloads() throws Exception {
        TestGame.start(3);
        TestGame.run("key K");
        TestGame.waitFor("'cape 2'");
        Path cache = TestGame.CONFIG.resolve("cache.json");
        Path marker = TestGame.CONFIG.resolve("textures").resolve("marker.txt");
        // The marker is a file the mod never writes. Its removal shows that the textures folder
        // was emptied.
        Files.writeString(marker, "");
        // A timestamp of zero makes any rewrite of cache.json detectable below.
        Files.setLastModifiedTime(cache, FileTime.fromMillis(0));

        String screen = TestGame.run("wait 300", "click 65 15", "look");
        assertTrue(screen.contains("Screen: Clear Cache Confirmation") && screen.contains("[Button 'Cancel'"), screen);
        // 300,185 is the confirming click; the same point confirms the delete dialog in
        // CustomCapeUseTest.
        TestGame.run("click 300 185");
        assertTrue(TestGame.run("chat").contains("Cache cleared!"));
        TestGame.waitFor("'cape 2'");
        assertFalse(Files.exists(marker));
        // A non-zero timestamp means the reloaded page was cached again.
        assertNotEquals(0, Files.getLastModifiedTime(cache).toMillis());
    }
}
