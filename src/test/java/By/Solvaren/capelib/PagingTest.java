package By.Solvaren.capelib;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.CapeWebService;

/** Next and Previous, the end of paging, and pages that fail to load. */
class PagingTest {
    static final String NEXT = "click 814 15";
    static final String PREVIOUS = "click 15 15";

    @Test
    void pagesTurnEndAndFallBack() throws Exception {
        TestGame.start(80);
        int port = TestGame.service.getAddress().getPort();
        TestGame.run("key K");
        String screen = TestGame.waitFor("'cape 0'");
        assertTrue(screen.contains("[ImageButton 'Next Page' at 804,5 size 20x20]"), screen);
        assertTrue(screen.contains("[ImageButton 'Previous Page' at 5,5 size 20x20 inactive]"), screen);

        TestGame.run("wait 300", NEXT);
        screen = TestGame.waitFor("'cape 36'");
        assertTrue(screen.contains("'Page 2'") && !screen.contains("'cape 0'"), screen);

        // Page 3 was never cached: it fails and the screen returns to page 2, from its cached copy.
        TestGame.service.stop(0);
        TestGame.run("wait 300", NEXT, "wait 300");
        screen = TestGame.waitFor("'cape 36'");
        assertTrue(screen.contains("'Page 2'"), screen);

        TestGame.service = CapeWebService.start(TestGame.CAPES, port);
        TestGame.run(NEXT);
        screen = TestGame.waitFor("'cape 79'");
        assertFalse(screen.contains("'cape 36'"), screen);
        assertTrue(screen.contains("'Page 3'") && screen.contains("[ImageButton 'Next Page' at 804,5 size 20x20 inactive]"), screen);

        // Page 3 fails to load again now, and its cached copy is shown.
        TestGame.service.stop(0);
        TestGame.run("wait 300", "click 789 15");
        screen = TestGame.waitFor("'cape 79'");
        assertTrue(screen.contains("'Page 3'"), screen);

        TestGame.run("wait 300", PREVIOUS);
        screen = TestGame.waitFor("'cape 36'");
        assertTrue(screen.contains("'Page 2'"), screen);
    }
}
