package By.Solvaren.capelib.client;

import com.mojang.blaze3d.platform.NativeImage;

public class CapeImageUtil {
    /**
     * Places the source image on a power-of-two canvas (minimum 64x32).
     * Empty areas are filled with transparent pixels.
     */
    public static NativeImage placeOnCanvas(NativeImage source) {
        int sw = source.getWidth();
        int sh = source.getHeight();

        // Minimum canvas size is 64x32
        int canvasW = 64;
        int canvasH = 32;

        // Scale up in power-of-two steps if the source is already larger than 64x32
        while (canvasW < sw || canvasH < sh) {
            // Both sides double together, keeping the 2:1 ratio. For example, a 100x40 source
            // gives 128x64, and a 22x17 source stays at 64x32.
            canvasW *= 2;
            canvasH *= 2;
        }

        // The source is copied to the top-left corner. The true flag zero-fills the canvas, which
        // is what leaves the remaining pixels transparent.
        NativeImage canvas = new NativeImage(canvasW, canvasH, true);
        for (int py = 0; py < sh; py++) {
            for (int px = 0; px < sw; px++) {
                canvas.setPixelRGBA(px, py, source.getPixelRGBA(px, py));
            }
        }
        return canvas;
    }
}
