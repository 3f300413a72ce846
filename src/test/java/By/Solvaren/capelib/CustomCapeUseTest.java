/*
 * Starts with one custom cape in custom_capes.json, equips it, and checks the saved my_cape.json,
 * the sent packet, and the cape texture in the player's skin. It then copies a share code, deletes
 * the cape, and pastes the code on the Add tab to get the identical image back.
 */
package By.Solvaren.capelib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.util.Base64;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.resources.PlayerSkin;

import org.junit.jupiter.api.Test;

/** A custom card is worn, shared and deleted; the skin carries its image. */
class CustomCapeUseTest {
    @Test
    void aCustomCapeIsWornSharedAndDeleted() throws Exception {
        // A 20x10 image, smaller than the 64-pixel-wide cape texture, so the padding can be
        // checked.
        String red = Base64.getEncoder().encodeToString(TestGame.png(20, 10, 0xFFFF0000));
        TestGame.start(1, "custom_capes.json", "[{\"name\":\"Red\",\"imageBase64\":\"" + red + "\"}]");
        TestGame.run("key K");
        TestGame.waitFor("'cape 0'");

        TestGame.run("wait 300", "click 272 144");
        assertTrue(TestGame.run("chat").contains("Cape 'Red' equipped!"));
        // The equipped custom cape keeps its base64 image in my_cape.json.
        assertEquals(red, JsonParser.parseString(Files.readString(TestGame.CONFIG.resolve("my_cape.json")))
                .getAsJsonObject().get("customTextureBase64").getAsString());
        String sent = TestGame.run("sent Dev");
        assertTrue(sent.contains("capeTitle=Red removeCape=false isCustom=true customTexture=" + Base64.getDecoder().decode(red).length + " bytes"), sent);
        TestGame.run("skin", "wait 300");
        PlayerSkin skin = Minecraft.getInstance().player.getSkin();
        DynamicTexture texture = (DynamicTexture) Minecraft.getInstance().getTextureManager().getTexture(skin.capeTexture());
        // The 20x10 image sits on a texture 64 pixels wide.
        assertEquals(64, texture.getPixels().getWidth());
        // NativeImage.getPixelRGBA packs channels as ABGR, so 0xFF0000FF is opaque red. (19,9) is
        // the last pixel of the source image.
        assertEquals(0xFF0000FF, texture.getPixels().getPixelRGBA(19, 9));
        // (20,9) lies just outside the source image and is fully transparent.
        assertEquals(0, texture.getPixels().getPixelRGBA(20, 9));

        String screen = TestGame.run("wait 300", "click 220 240", "click 427 265", "look");
        String code = Minecraft.getInstance().keyboardHandler.getClipboard();
        // The copied share code starts with the same prefix that decode expects.
        assertTrue(screen.contains("Share 'Red'") && screen.contains("'Copied!'") && code.startsWith("CCAPE1:"), screen);
        TestGame.run("click 427 291");

        screen = TestGame.run("wait 300", "click 324 240", "look");
        assertTrue(screen.contains("Screen: Delete Custom Cape"), screen);
        TestGame.run("click 300 185");
        // endsWith makes sure the removal is the newest chat line.
        assertTrue(TestGame.run("chat").endsWith("Cape removed!\n"));
        assertFalse(Files.exists(TestGame.CONFIG.resolve("my_cape.json")));
        assertNull(Minecraft.getInstance().player.getSkin().capeTexture());
        assertFalse(TestGame.run("look").contains("'Red'"));

        // The shared code gives the same cape back.
        TestGame.run("wait 300", "click 764 15", "click 427 80", "key ctrl+V", "click 427 106");
        // The base64 comes back identical, so the share code carries the image bytes unchanged.
        assertEquals(red, CustomCapeRegistry.get("Red").imageBase64);
    }
}
