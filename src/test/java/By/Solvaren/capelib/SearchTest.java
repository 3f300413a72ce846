package By.Solvaren.capelib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import standin.CapeWebService;

/** A search with Enter shows the matching capes only, uncached; no match says so. */
class SearchTest {
    @Test
    void searchShowsMatchesOnly() throws Exception {
        TestGame.start(12);
        TestGame.run("key K");
        TestGame.waitFor("'cape 8'");
        String cache = Files.readString(TestGame.CONFIG.resolve("cache.json"));

        TestGame.run("wait 300", "click 427 38", "type cape 1", "key Enter");
        String screen = TestGame.waitFor("'Page 1 - \"cape 1\"'");
        assertTrue(screen.contains("'cape 1'") && screen.contains("'cape 10'") && screen.contains("'cape 11'"), screen);
        assertFalse(screen.contains("'cape 2'") || screen.contains("'cape 0'"), screen);
        assertEquals(cache, Files.readString(TestGame.CONFIG.resolve("cache.json")));

        TestGame.run("wait 300", "key Backspace", "type zzz", "key Enter");
        TestGame.waitFor("'No capes found for \"cape zzz\"'");

        // A search that fails says so once and asks the web no more, so the service coming back
        // changes nothing until the user tries again.
        int port = TestGame.service.getAddress().getPort();
        TestGame.service.stop(0);
        TestGame.run("wait 300", "key Backspace", "key Backspace", "key Backspace", "type 2", "key Enter");
        TestGame.waitFor("'Failed to load - try again'");
        TestGame.service = CapeWebService.start(TestGame.CAPES, port);
        screen = TestGame.run("wait 500", "look");
        assertTrue(screen.contains("'Failed to load - try again'"), screen);
        TestGame.run("key Enter");
        TestGame.waitFor("'Page 1 - \"cape 2\"'");
    }
}
