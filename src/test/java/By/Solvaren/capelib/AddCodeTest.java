/*
 * Drives the Add tab through launcher commands: a valid code is put on the clipboard, a bad one is
 * typed, then the good one is pasted and added. Assertions read the rendered text dump returned by
 * "look", the texture manager, and custom_capes.json on disk.
 */
package By.Solvaren.capelib;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;

/** A share code pasted on the Add tab shows a preview and Add keeps it; a bad code says why. */
class AddCodeTest {
    /**
     * 427,106 is the centre of the Add button, which the dump reports at 377,96 with size 100x20
     * (377 + 100/2, 96 + 20/2).
     */
    static final String ADD = "click 427 106";

    @Test
    void aPastedCodeIsPreviewedAndAdded() throws Exception {
        TestGame.start(1);
        byte[] image = TestGame.png(64, 32, 0xFF3366FF);
        // The clipboard holds a real encoded code, so the later ctrl+V pastes a valid one.
        Minecraft.getInstance().keyboardHandler.setClipboard(CapeCodeUtil.encode("Sky", image));
        TestGame.run("key K", "wait 300", "click 764 15");

        // A single typed "x" is rejected, and while the code is invalid the Add button is reported
        // inactive.
        String screen = TestGame.run("click 427 80", "type x", "look");
        assertTrue(screen.contains("'That doesn't look like a cape code'") && screen.contains("[Button 'Add' at 377,96 size 100x20 inactive]"), screen);
        // The check looks for text ending in cape code', so it confirms that the "doesn't look
        // like a cape code" message is gone once the field is emptied.
        screen = TestGame.run("key Backspace", "look");
        assertFalse(screen.contains("cape code'"), screen);

        screen = TestGame.run("key ctrl+V", "look");
        // The preview reports the name, the pixel size, and the byte count of the PNG exactly as
        // encoded.
        assertTrue(screen.contains("'Sky'") && screen.contains("'64 x 32'") && screen.contains("'" + image.length + " B'"), screen);
        assertTrue(screen.contains("texture 'capelib:custom_cape_add_preview_") && screen.contains("[Button 'Add' at 377,96 size 100x20]"), screen);
        // A rebuild of the tab previews the code again and releases the preview it replaces.
        String preview = screen.split("texture 'capelib:")[1].split("'")[0];
        TestGame.run("wait 20", "click 342 34");
        assertNull(Minecraft.getInstance().getTextureManager().getTexture(ResourceLocation.fromNamespaceAndPath("capelib", preview)));

        screen = TestGame.run(ADD, "look");
        assertTrue(screen.contains("'Added 'Sky' to your custom capes!'"), screen);
        // The added cape is written to disk straight away under its name.
        assertTrue(Files.readString(TestGame.CONFIG.resolve("custom_capes.json")).contains("\"name\": \"Sky\""));
    }
}
