/*
 * Starts the game with all four config files already written, then checks that the saved custom
 * cape is on the player's skin at once. It also checks that the screen opened by the key honours
 * the favourite, the title, and the disabled page saving.
 */
package By.Solvaren.capelib;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Base64;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.resources.PlayerSkin;

import org.junit.jupiter.api.Test;

/** Client setup reads what config/capelib holds; the key opens the cape screen. */
class LoadTest {
    @Test
    void setupReadsTheConfigAndTheKeyOpensTheCapeScreen() throws Exception {
        String red = Base64.getEncoder().encodeToString(TestGame.png(64, 32, 0xFFFF0000));
        String blue = Base64.getEncoder().encodeToString(TestGame.png(64, 32, 0xFF0000FF));
        // Page saving off, Blue favourited, two custom capes, and Red worn as a custom cape.
        TestGame.start(1,
                "settings.json", "{\"savePages\": false}",
                "favorites.json", "[\"custom:Blue\"]",
                "custom_capes.json", "[{\"name\":\"Red\",\"imageBase64\":\"" + red + "\"},{\"name\":\"Blue\",\"imageBase64\":\"" + blue + "\"}]",
                "my_cape.json", "{\"title\":\"Red\",\"isCustom\":true,\"customTextureBase64\":\"" + red + "\"}");

        TestGame.run("skin", "wait 200");
        PlayerSkin skin = Minecraft.getInstance().player.getSkin();
        assertTrue(skin.capeTexture().toString().startsWith("capelib:custom_cape_"), skin.toString());
        // The worn custom cape is built from my_cape.json as a DynamicTexture at startup.
        assertInstanceOf(DynamicTexture.class, Minecraft.getInstance().getTextureManager().getTexture(skin.capeTexture()));

        TestGame.run("key K");
        String screen = TestGame.waitFor("'cape 0'");
        assertTrue(screen.contains("Screen: Cape Selection") && screen.contains("'Current: Red'"), screen);
        // Blue is listed before Red because it is a favourite, and both custom capes come before
        // the "Cape Library" heading.
        assertTrue(screen.indexOf("'Blue'") < screen.indexOf("'Red'") && screen.indexOf("'Red'") < screen.indexOf("'Cape Library'"), screen);
        // With savePages false, no clear-cache button texture is drawn.
        assertFalse(screen.contains("capelib:clear_cache"), screen);
    }
}
