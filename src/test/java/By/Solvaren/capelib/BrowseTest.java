/*
 * Opens the cape screen against four served capes and checks the order, the page label, the cache
 * count, and the files written to the config folder. It then stops the service and reopens the
 * screen to show that page 1 and its previews still appear.
 */
package By.Solvaren.capelib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;

/** Page 1 of the library with its previews, kept in the page cache and the texture cache. */
class BrowseTest {
    /**
     * Polls up to 100 times for exactly count preview textures in the dump and returns the last
     * dump either way, so a shortfall surfaces in the caller's assertions. The -1 limit keeps
     * trailing empty pieces, so the number of pieces minus one is the number of matches.
     */
    static String previews(int count) throws Exception {
        for (int i = 0; i < 100; i++) {
            String screen = TestGame.run("look");
            if (screen.split("texture 'capelib:cape_preview_", -1).length - 1 == count) return screen;
            TestGame.run("wait 50");
        }
        return TestGame.run("look");
    }

    @Test
    void pageOneIsShownWithPreviewsAndKept() throws Exception {
        TestGame.start(4);
        TestGame.run("key K");
        TestGame.waitFor("'cape 3'");
        String screen = previews(4);
        // The test index uses use_count 1000 - N, so lower-numbered capes are more used and appear
        // first.
        assertTrue(screen.indexOf("'cape 0'") < screen.indexOf("'cape 1'") && screen.indexOf("'cape 2'") < screen.indexOf("'cape 3'"), screen);
        assertTrue(screen.contains("'Page 1'") && screen.contains("'Cache: 1 pages'"), screen);
        // One texture file is stored per shown cape.
        try (Stream<java.nio.file.Path> files = Files.list(TestGame.CONFIG.resolve("textures"))) {
            assertEquals(4, files.count());
        }
        // Splitting on "hash" gives one piece more than the number of keys, so 5 pieces means 4
        // cached cape entries.
        assertEquals(4, Files.readString(TestGame.CONFIG.resolve("cache.json")).split("\"hash\"").length - 1);
        // settings.json appears even though start was given no config files.
        assertTrue(Files.exists(TestGame.CONFIG.resolve("settings.json")));

        // With the service gone, the page and its previews come from the caches.
        TestGame.service.stop(0);
        TestGame.run("wait 300", "click 839 15");
        assertEquals(5, Minecraft.getInstance().options.menuBackgroundBlurriness().get());
        TestGame.run("key K");
        screen = previews(4);
        assertTrue(screen.contains("'cape 3'") && screen.contains("'Page 1'"), screen);
    }
}
