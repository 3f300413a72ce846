/*
 * Stars a custom cape and a library cape, checks that each moves ahead of its group, and checks
 * favorites.json. Then it unstars the library cape and checks that only the custom favourite
 * remains. Card positions come from TestGame.clickCard.
 */
package By.Solvaren.capelib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.Base64;

import org.junit.jupiter.api.Test;

/** The star toggles a favourite; favourites sort first and are kept in favorites.json. */
class FavouritesTest {
    @Test
    void theStarMovesACapeFirstAndIsKept() throws Exception {
        String image = Base64.getEncoder().encodeToString(TestGame.png(64, 32, 0xFFFF0000));
        // Two custom capes with the same image, so only their names tell them apart.
        TestGame.start(3, "custom_capes.json", "[{\"name\":\"A\",\"imageBase64\":\"" + image + "\"},"
                + "{\"name\":\"B\",\"imageBase64\":\"" + image + "\"}]");
        TestGame.run("key K");
        TestGame.waitFor("'cape 2'");

        // Starring B puts it ahead of A, which came first in the file.
        String screen = TestGame.run("wait 300", "click 487 92", "look");
        assertTrue(screen.indexOf("'B'") < screen.indexOf("'A'"), screen);
        TestGame.run("wait 300");
        // Index 2 with one custom row: x = 202 + 2*155 = 512, top = 84 + 185 + 24 = 293, so the
        // star is clicked at 642,301.
        screen = TestGame.clickCard(2, 1, true) + TestGame.run("look");
        assertTrue(screen.indexOf("'cape 2'") < screen.indexOf("'cape 0'"), screen);
        assertTrue(screen.contains("'★'"), screen);
        String favourites = Files.readString(TestGame.CONFIG.resolve("favorites.json"));
        assertTrue(favourites.contains("\"custom:B\""), favourites);
        // Two entries give one comma, so two pieces after the split.
        assertEquals(2, favourites.split(",").length);

        TestGame.run("wait 300");
        // Index 0 gives x = 202 and top = 293, so the star is clicked at 332,301. The empty star
        // is then drawn at 330,299.
        screen = TestGame.clickCard(0, 1, true) + TestGame.run("look");
        assertTrue(screen.contains("'☆' at 330,299"), screen);
        // Whitespace is stripped so the check does not depend on how the JSON is formatted.
        assertEquals("[\"custom:B\"]", Files.readString(TestGame.CONFIG.resolve("favorites.json")).replaceAll("\\s", ""));
    }
}
