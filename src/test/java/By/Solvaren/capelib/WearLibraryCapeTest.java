/*
 * Checks cape wearing end to end by driving the game through TestGame. A click on a library card
 * must write my_cape.json, post a chat line, send a CapeSyncPacket and change the local player's
 * skin. The hash saved in that file links the steps, because both the packet and the cape texture
 * name carry it. Each later step depends on what the earlier ones left: the second click on card 1
 * finds that card already worn, and the final removal needs the cape that card 2 has just put on.
 */
package By.Solvaren.capelib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.resources.PlayerSkin;

import org.junit.jupiter.api.Test;

/** A click on a card wears it, the skin carries it; a click on the worn card or the remove button takes it off. */
class WearLibraryCapeTest {
    static final Path MY_CAPE = TestGame.CONFIG.resolve("my_cape.json");

    static PlayerSkin skin() throws Exception {
        TestGame.run("skin", "wait 300");
        return Minecraft.getInstance().player.getSkin();
    }

    @Test
    void aClickWearsACapeAndTheSkinCarriesIt() throws Exception {
        TestGame.start(3);
        TestGame.run("key K");
        TestGame.waitFor("'cape 2'");

        TestGame.run("wait 300");
        TestGame.clickCard(0, 0, false);
        // The hash is read from the file this click just wrote, so the packet and texture checks
        // below compare against the value that was actually stored.
        String hash = JsonParser.parseString(Files.readString(MY_CAPE)).getAsJsonObject().get("hash").getAsString();
        assertTrue(TestGame.run("chat").contains("Cape 'cape 0' equipped!"));
        assertTrue(TestGame.run("sent Dev").contains("CapeSyncPacket[playerUUID=" + Minecraft.getInstance().player.getUUID()
                + " capeHash=" + hash + " capeTitle=cape 0 removeCape=false isCustom=false"));
        PlayerSkin skin = skin();
        assertEquals("capelib:cape_display_" + hash, skin.capeTexture().toString());
        assertEquals(skin.capeTexture(), skin.elytraTexture());
        DynamicTexture texture = (DynamicTexture) Minecraft.getInstance().getTextureManager().getTexture(skin.capeTexture());
        assertEquals(0xFF2222CC, texture.getPixels().getPixelRGBA(0, 0));
        assertTrue(TestGame.run("look").contains("'Current: cape 0'"));

        // A 22x17 image is no elytra art.
        TestGame.run("wait 300");
        TestGame.clickCard(1, 0, false);
        skin = skin();
        assertTrue(skin.capeTexture().toString().startsWith("capelib:cape_display_"));
        assertEquals("minecraft:textures/entity/elytra.png", skin.elytraTexture().toString());

        TestGame.run("wait 300");
        // Card 1 is already worn after the click above, so this second click on it takes the cape
        // off instead of wearing it again.
        TestGame.clickCard(1, 0, false);
        assertTrue(TestGame.run("chat").endsWith("Cape removed!\n"));
        assertFalse(Files.exists(MY_CAPE));
        assertNull(skin().capeTexture());

        TestGame.run("wait 300");
        TestGame.clickCard(2, 0, false);
        assertTrue(Files.exists(MY_CAPE));
        // Takes off card 2's cape without clicking a card; the packet checked below then carries
        // an empty hash and title with removeCape=true.
        TestGame.run("wait 300", "click 40 15");
        assertFalse(Files.exists(MY_CAPE));
        assertFalse(TestGame.run("look").contains("Current:"));
        assertTrue(TestGame.run("sent Dev").endsWith("capeHash= capeTitle= removeCape=true isCustom=false customTexture=0 bytes]\n"));
    }
}
