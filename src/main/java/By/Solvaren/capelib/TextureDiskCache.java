/*
 * Stores downloaded cape images as Base64 text, one .txt file per cape hash, in a textures folder
 * under the capelib config directory. Every lookup and write goes through fileFor, so a given hash
 * always maps to the same file. initialize creates the folder, and clearAll empties it when
 * SimpleConfig clears its page cache.
 */
package By.Solvaren.capelib;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.stream.Stream;

import net.neoforged.fml.loading.FMLPaths;

/**
 * Disk cache for already-downloaded cape textures so they can be shown
 * offline. Stored once per cape hash, independent of how many
 * list pages it appears on.
 */
public class TextureDiskCache {
    private static final Path TEXTURE_DIR = FMLPaths.CONFIGDIR.get().resolve("capelib").resolve("textures");

    public static void initialize() {
        try {
            Files.createDirectories(TEXTURE_DIR);
        } catch (IOException e) {
            Capelib.LOGGER.error("[Capelib] Failed to create texture cache directory", e);
        }
    }

    private static Path fileFor(String hash) {
        // Each character outside letters, digits, underscore and hyphen becomes an underscore. For
        // example, the hash "ab.cd/ef" resolves to ab_cd_ef.txt inside the folder.
        String safe = hash.replaceAll("[^a-zA-Z0-9_-]", "_");
        return TEXTURE_DIR.resolve(safe + ".txt");
    }

    public static boolean hasTexture(String hash) {
        return hash != null && Files.exists(fileFor(hash));
    }

    public static byte[] loadTexture(String hash) {
        if (hash == null) return null;
        Path file = fileFor(hash);
        if (!Files.exists(file)) return null;
        try {
            String base64 = Files.readString(file, StandardCharsets.UTF_8);
            // Invalid Base64 makes decode throw, which is caught below, so a damaged file yields
            // null just as a missing one does.
            return Base64.getDecoder().decode(base64);
        } catch (Exception e) {
            Capelib.LOGGER.warn("[Capelib] Failed to read cached texture for {}: {}", hash, e.getMessage());
            return null;
        }
    }

    public static void saveTexture(String hash, byte[] pngBytes) {
        // Null or empty input writes nothing, so an empty byte array leaves no file behind.
        if (hash == null || pngBytes == null || pngBytes.length == 0) return;
        try {
            String base64 = Base64.getEncoder().encodeToString(pngBytes);
            Files.writeString(fileFor(hash), base64, StandardCharsets.UTF_8);
        } catch (Exception e) {
            Capelib.LOGGER.warn("[Capelib] Failed to save texture cache for {}: {}", hash, e.getMessage());
        }
    }

    public static void deleteTexture(String hash) {
        if (hash == null) return;
        try {
            Files.deleteIfExists(fileFor(hash));
        } catch (Exception ignored) {
        }
    }

    public static void clearAll() {
        try {
            if (Files.exists(TEXTURE_DIR)) {
                // Only direct entries are removed, and each failure is ignored, so one entry that
                // cannot be deleted, such as a non-empty subfolder, does not stop the rest. The
                // folder itself remains.
                try (Stream<Path> stream = Files.list(TEXTURE_DIR)) {
                    stream.forEach(p -> {
                        try { Files.deleteIfExists(p); } catch (IOException ignored) {}
                    });
                }
                Capelib.LOGGER.info("[Capelib] Cleared offline texture cache");
            }
        } catch (Exception e) {
            Capelib.LOGGER.warn("[Capelib] Failed to clear texture disk cache: {}", e.getMessage());
        }
    }
}
