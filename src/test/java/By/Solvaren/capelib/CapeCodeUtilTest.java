/*
 * Checks that encoding and decoding round-trip a name and image bytes, and that decode rejects
 * malformed input with a specific message for each kind of fault.
 */
package By.Solvaren.capelib;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/**
 * Pure unit checks: no game is started, unlike the other tests in this package.
 */
class CapeCodeUtilTest {
    @Test
    void aCodeGivesItsNameAndImageBack() {
        byte[] image = {1, 2, 3, 4};
        // Leading spaces and a trailing newline around the code are tolerated. The name contains a
        // colon and still comes back whole, so a colon in the name does not split the code.
        CapeCodeUtil.Decoded decoded = CapeCodeUtil.decode("  " + CapeCodeUtil.encode("Red: the first", image) + "\n");
        assertEquals("Red: the first", decoded.name);
        assertArrayEquals(image, decoded.imageBytes);
    }

    @Test
    void decodeRefusesWhatIsNoCapeCode() {
        // Each row pairs an input with the exact message decode must throw, one row per kind of
        // rejection.
        String[][] cases = {
                {"", "Paste a cape code first"},
                {"CCAPE2:UmVk:AQID", "That doesn't look like a cape code"},
                {"CCAPE1:UmVkAQID", "Cape code is malformed (missing separator)"},
                {"CCAPE1:UmVk:not*base64", "Cape code is malformed (bad data)"},
                {"CCAPE1:ICA=:AQID", "Cape code has an empty name"},
                {"CCAPE1:UmVk:", "Cape code has no image data"},
        };
        for (String[] c : cases) {
            // c[0] is passed as the assertion message, so a failure names the input that caused
            // it.
            assertEquals(c[1], assertThrows(IllegalArgumentException.class, () -> CapeCodeUtil.decode(c[0])).getMessage(), c[0]);
        }
    }
}
