/*
 * Writes an image to the path the file dialog returns, picks it on the Create tab, and saves it
 * under a name. A JPEG becomes stored PNG data, a missing name is refused, and a large noise image
 * is refused for size.
 */
package By.Solvaren.capelib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.file.Path;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/** The Create tab picks an image with the desktop's file dialog and keeps it as PNG under a name. */
class CreateCapeTest {
    /**
     * Path.of throws on null, so the ZENITY_PICK environment variable must be set before this
     * class loads.
     */
    static final Path PICKED = Path.of(System.getenv("ZENITY_PICK"));

    /**
     * Clicks the pick button and waits until the picked image is shown as "(unnamed)".
     */
    static String pick() throws Exception {
        TestGame.run("click 130 80");
        return TestGame.waitFor("'(unnamed)'");
    }

    @Test
    void aPickedImageIsSavedAsPngUnderItsName() throws Exception {
        TestGame.start(1);
        // An RGB JPEG, which the saved result shows is converted to PNG.
        BufferedImage jpeg = new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB);
        ImageIO.write(jpeg, "jpg", PICKED.toFile());
        TestGame.run("key K", "wait 300", "click 764 15", "click 512 34");

        String screen = pick();
        assertTrue(screen.contains("'64 x 32'") && screen.contains("texture 'capelib:custom_cape_create_preview_"), screen);
        // Saving before a name is typed is refused with a message.
        screen = TestGame.run("click 100 140", "look");
        assertTrue(screen.contains("'Cape needs a name'"), screen);

        screen = TestGame.run("click 100 110", "type Night", "click 100 140", "look");
        assertTrue(screen.contains("'Saved 'Night' to your custom capes!'"), screen);
        CustomCapeRegistry.CustomCape saved = CustomCapeRegistry.get("Night");
        byte[] png = java.util.Base64.getDecoder().decode(saved.imageBase64);
        // Bytes 1 to 3 of any PNG signature spell "PNG".
        assertEquals("PNG", new String(png, 1, 3));
        assertEquals(64, ImageIO.read(new ByteArrayInputStream(png)).getWidth());

        // 1024 x 1024 ARGB pixels are 4,194,304 raw bytes. Random values barely compress, so the
        // PNG stays far above the 2MB limit. Seed 1 keeps the data the same on every run.
        BufferedImage noise = new BufferedImage(1024, 1024, BufferedImage.TYPE_INT_ARGB);
        Random random = new Random(1);
        for (int y = 0; y < 1024; y++) for (int x = 0; x < 1024; x++) noise.setRGB(x, y, random.nextInt());
        ImageIO.write(noise, "png", PICKED.toFile());
        pick();
        screen = TestGame.run("click 100 110", "type Noise", "click 100 140", "look");
        assertTrue(screen.contains("'Image is too large (max 2MB)'"), screen);
    }
}
