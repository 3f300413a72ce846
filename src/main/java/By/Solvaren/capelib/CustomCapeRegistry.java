/*
 * Keeps a local library of named custom capes, each stored as a base64 PNG, and persists it as a
 * JSON array under the config directory. The in-memory LinkedHashMap is the working copy.
 * initialize creates the folder and calls load, which replaces the map from the file. add and
 * remove change the map and then rewrite the whole file. Insertion order is kept, so getAll lists
 * capes in load or add order, and replacing an existing name keeps its original position.
 */
package By.Solvaren.capelib;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.FileReader;
import java.io.FileWriter;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.neoforged.fml.loading.FMLPaths;

/**
 * Stores user-uploaded custom capes locally as base64 PNGs, keyed by name.
 *
 * This is separate from {@link CapeRegistry}, which holds the cape each
 * player currently wears.
 */
public class CustomCapeRegistry {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Resolves to capelib/custom_capes.json inside the config directory. Only initialize creates
     * the folder, so initialize must run before save can write the file.
     */
    private static final Path FILE = FMLPaths.CONFIGDIR.get().resolve("capelib").resolve("custom_capes.json");

    /** Hard cap on a single custom cape image (decoded bytes). */
    public static final int MAX_IMAGE_BYTES = 2 * 1024 * 1024; // 2 MB

    public static class CustomCape {
        /** Display name of the cape. */
        public String name;
        /** Base64-encoded PNG image data. */
        public String imageBase64;
    }

    private static final Map<String, CustomCape> CUSTOM_CAPES = new LinkedHashMap<>();

    public static void initialize() {
        try {
            Files.createDirectories(FILE.getParent());
            load();
        } catch (Exception e) {
            Capelib.LOGGER.error("[Capelib] Failed to initialize custom cape registry", e);
        }
    }

    private static void load() {
        try {
            if (Files.exists(FILE)) {
                Type t = new TypeToken<List<CustomCape>>() {}.getType();
                List<CustomCape> list;
                try (FileReader r = new FileReader(FILE.toFile())) {
                    list = GSON.fromJson(r, t);
                }
                // The map is cleared only after the file has parsed, so a read or parse failure
                // logs the error and keeps the current entries.
                CUSTOM_CAPES.clear();
                if (list != null) {
                    // Entries are keyed by their name as read from the file. If two entries share
                    // a name, the later one replaces the earlier one but keeps the earlier one's
                    // position.
                    for (CustomCape c : list) CUSTOM_CAPES.put(c.name, c);
                }
                Capelib.LOGGER.info("[Capelib] Loaded {} custom capes", CUSTOM_CAPES.size());
            }
        } catch (Exception e) {
            Capelib.LOGGER.error("[Capelib] Failed to load custom capes", e);
        }
    }

    private static void save() {
        try (FileWriter w = new FileWriter(FILE.toFile())) {
            // Writes a copy of the values as a JSON array, which matches the List<CustomCape> type
            // that load expects; the file is overwritten each time.
            GSON.toJson(new ArrayList<>(CUSTOM_CAPES.values()), w);
        } catch (Exception e) {
            Capelib.LOGGER.error("[Capelib] Failed to save custom capes", e);
        }
    }

    public static List<CustomCape> getAll() {
        // The list is a new copy, but the CustomCape objects are the same ones the map holds, so
        // changing their fields changes the stored capes.
        return new ArrayList<>(CUSTOM_CAPES.values());
    }

    public static boolean exists(String name) {
        return CUSTOM_CAPES.containsKey(name);
    }

    public static CustomCape get(String name) {
        return CUSTOM_CAPES.get(name);
    }

    /**
     * Add (or replace) a saved custom cape by name.
     *
     * @return null on success, or a player-facing error message on failure.
     */
    public static String add(String name, byte[] pngBytes) {
        // Problems are reported as message strings instead of exceptions; a null return means the
        // cape was stored.
        if (name == null || name.isBlank()) return "Cape needs a name";
        if (pngBytes == null || pngBytes.length == 0) return "No image data";
        // The limit applies to the raw bytes: 2 * 1024 * 1024 = 2,097,152 bytes passes, and
        // 2,097,153 is rejected. The stored base64 string is about a third longer.
        if (pngBytes.length > MAX_IMAGE_BYTES) return "Image is too large (max 2MB)";
        CustomCape cape = new CustomCape();
        // The trimmed name becomes the key, so "Red " and "Red" replace the same entry. exists,
        // get and remove look up the name exactly as passed.
        cape.name = name.trim();
        cape.imageBase64 = Base64.getEncoder().encodeToString(pngBytes);
        CUSTOM_CAPES.put(cape.name, cape);
        save();
        Capelib.LOGGER.info("[Capelib] Added custom cape '{}'", cape.name);
        return null;
    }

    public static void remove(String name) {
        // The file is rewritten only when an entry was actually removed; an unknown name does
        // nothing.
        if (CUSTOM_CAPES.remove(name) != null) {
            save();
            Capelib.LOGGER.info("[Capelib] Removed custom cape '{}'", name);
        }
    }
}
