/*
 * Sets the page cache timestamp to zero and refreshes twice. The first refresh, with the index
 * unchanged, must not touch the file. The second, after a new cape is added to the served index,
 * must rewrite it with the new cape first.
 */
package By.Solvaren.capelib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;

import org.junit.jupiter.api.Test;

/** Refresh loads the page from the web again; the cache is rewritten only when its capes changed. */
class RefreshTest {
    @Test
    void refreshRewritesTheCacheOnlyOnChange() throws Exception {
        TestGame.start(3);
        TestGame.run("key K");
        TestGame.waitFor("'cape 2'");
        Path cache = TestGame.CONFIG.resolve("cache.json");
        // A timestamp of zero lets the test see whether a refresh rewrote the file.
        Files.setLastModifiedTime(cache, FileTime.fromMillis(0));

        TestGame.run("wait 300", "click 789 15");
        TestGame.waitFor("'Page 1'");
        // An unchanged page leaves the timestamp at zero.
        assertEquals(0, Files.getLastModifiedTime(cache).toMillis());

        Files.write(TestGame.CAPES.resolve("new.png"), TestGame.png(64, 32, 0xFF00FF00));
        Path index = TestGame.CAPES.resolve("index.json");
        // Inserts the new entry at the front of the index with use_count 5000, above cape 0's
        // 1000, so it sorts first.
        Files.writeString(index, Files.readString(index).replace("[", "[{\"file\":\"new.png\",\"tags\":\"new\",\"use_count\":5000},"));
        TestGame.run("wait 300", "click 789 15");
        String screen = TestGame.waitFor("'Page 1'");
        assertTrue(screen.indexOf("'new'") < screen.indexOf("'cape 0'"), screen);
        assertNotEquals(0, Files.getLastModifiedTime(cache).toMillis());
        // Three served capes plus the new one give four cached hashes.
        assertEquals(4, Files.readString(cache).split("\"hash\"").length - 1);
    }
}
