package By.Solvaren.capelib;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Import/export a custom cape as a single text code.
 *
 * <p>Format: {@code CCAPE1:<base64(name)>:<base64(png bytes)>}.
 */
public class CapeCodeUtil {
    /**
     * decode rejects any code that does not start with this exact prefix.
     */
    private static final String PREFIX = "CCAPE1:";

    /** Encode a cape (name + PNG) into a single paste-able code. */
    public static String encode(String name, byte[] pngBytes) {
        // The name is Base64-encoded so a colon inside it cannot break the single split in decode.
        // Example: "Red" becomes "UmVk", giving "CCAPE1:UmVk:<image>".
        String nameB64 = Base64.getEncoder().encodeToString(name.getBytes(StandardCharsets.UTF_8));
        String imageB64 = Base64.getEncoder().encodeToString(pngBytes);
        return PREFIX + nameB64 + ":" + imageB64;
    }

    /** A decoded cape: its name and raw PNG bytes. */
    public static class Decoded {
        public final String name;
        public final byte[] imageBytes;
        public Decoded(String name, byte[] imageBytes) {
            this.name = name;
            this.imageBytes = imageBytes;
        }
    }

    /**
     * Decode a cape code. Throws {@link IllegalArgumentException} with a
     * player-facing message if the code is malformed.
     */
    public static Decoded decode(String code) {
        if (code == null || code.isBlank())
            throw new IllegalArgumentException("Paste a cape code first");

        // Whitespace from pasting is dropped before the prefix check.
        String trimmed = code.trim();
        if (!trimmed.startsWith(PREFIX))
            throw new IllegalArgumentException("That doesn't look like a cape code");

        String rest = trimmed.substring(PREFIX.length());
        // The first colon ends the name. Standard Base64 has no colon, so the image part is
        // everything after it.
        int sep = rest.indexOf(':');
        if (sep < 0)
            throw new IllegalArgumentException("Cape code is malformed (missing separator)");

        String nameB64 = rest.substring(0, sep);
        String imageB64 = rest.substring(sep + 1);

        String name;
        byte[] imageBytes;
        // The Base64 decoder throws IllegalArgumentException on bad input; it is rethrown with a
        // player-facing message and the cause kept.
        try {
            name = new String(Base64.getDecoder().decode(nameB64), StandardCharsets.UTF_8);
            imageBytes = Base64.getDecoder().decode(imageB64);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Cape code is malformed (bad data)", e);
        }

        // A name of only spaces or an empty image part is valid Base64, so it is rejected here.
        if (name.isBlank())
            throw new IllegalArgumentException("Cape code has an empty name");
        if (imageBytes.length == 0)
            throw new IllegalArgumentException("Cape code has no image data");

        return new Decoded(name, imageBytes);
    }
}
