/*
 * Keeps the mod's persistent state as pretty-printed JSON under a capelib folder in the loader's
 * config directory: one settings flag, a map from page number to saved cape list, and a set of
 * favorite cape hashes. initialize must run first. It creates the folder and loads settings before
 * the page cache, so the savePages flag already governs whether load-time cleanup is written back.
 * All state lives in static fields, and each change is persisted at once, except that cache writes
 * are skipped while savePages is false. clearCache also empties the separate texture cache.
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.neoforged.fml.loading.FMLPaths;

public class SimpleConfig {
    /**
     * Pretty printing keeps the three JSON files readable by hand; one instance serves every load
     * and save.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path CONFIG_DIR = FMLPaths.CONFIGDIR.get().resolve("capelib");
    private static final Path CACHE_FILE = CONFIG_DIR.resolve("cache.json");
    private static final Path SETTINGS_FILE = CONFIG_DIR.resolve("settings.json");
    private static final Path FAVORITES_FILE = CONFIG_DIR.resolve("favorites.json");

    // Settings
    private static boolean savePages = true;

    // Cache structure - permanent
    private static Map<Integer, CachedPage> pageCache = new HashMap<>();

    // Favorite capes, stored by hash
    private static Set<String> favoriteHashes = new HashSet<>();

    public static void initialize() {
        try {
            // The folder is created first because each save opens its file with FileWriter, which
            // fails if the folder is missing. If this throws, all three loads are skipped and the
            // defaults stay in memory.
            Files.createDirectories(CONFIG_DIR);
            loadSettings();
            loadCache();
            loadFavorites();
        } catch (Exception e) {
            Capelib.LOGGER.error("[Capelib] Failed to initialize config", e);
        }
    }

    private static void loadSettings() {
        try {
            if (Files.exists(SETTINGS_FILE)) {
                SettingsData settings;
                try (FileReader reader = new FileReader(SETTINGS_FILE.toFile())) {
                    settings = GSON.fromJson(reader, SettingsData.class);
                }
                // Gson yields null for an empty file, and in that case the current value is kept.
                if (settings != null) {
                    savePages = settings.savePages;
                }
            } else {
                // A missing file is replaced by one holding the in-memory value, which is true on
                // first start.
                saveSettings();
            }
        } catch (Exception e) {
            Capelib.LOGGER.error("[Capelib] Failed to load settings", e);
        }
    }

    private static void saveSettings() {
        try {
            SettingsData settings = new SettingsData();
            settings.savePages = savePages;
            try (FileWriter writer = new FileWriter(SETTINGS_FILE.toFile())) {
                GSON.toJson(settings, writer);
            }
        } catch (Exception e) {
            Capelib.LOGGER.error("[Capelib] Failed to save settings", e);
        }
    }

    private static void loadCache() {
        try {
            if (Files.exists(CACHE_FILE)) {
                // The TypeToken keeps the generic types, so Gson turns the JSON object's string
                // keys back into Integer page numbers and builds CachedPage objects.
                Type type = new TypeToken<Map<Integer, CachedPage>>(){}.getType();
                Map<Integer, CachedPage> loadedCache;
                try (FileReader reader = new FileReader(CACHE_FILE.toFile())) {
                    loadedCache = GSON.fromJson(reader, type);
                }

                if (loadedCache != null) {
                    pageCache = loadedCache;
                    Capelib.LOGGER.info("[Capelib] Loaded {} permanently cached pages", pageCache.size());

                    // Every page and cape timestamp is forced to zero, but only a non-zero page
                    // timestamp marks the file for rewriting. If only cape timestamps were set,
                    // they are zeroed in memory and reach disk on the next saveCache.
                    boolean needsCleanup = false;
                    for (CachedPage page : pageCache.values()) {
                        if (page.timestamp != 0) {
                            page.timestamp = 0;
                            needsCleanup = true;
                        }
                        if (page.capes != null) {
                            for (CapeEntryData cape : page.capes) {
                                cape.timestamp = 0;
                            }
                        }
                    }

                    if (needsCleanup) {
                        // The rewrite goes through saveCache, so it is silently skipped when
                        // savePages was loaded as false.
                        saveCache();
                        Capelib.LOGGER.info("[Capelib] Cleaned timestamp data from cache");
                    }
                }
            } else {
                Capelib.LOGGER.info("[Capelib] No cache file found, starting fresh");
            }
        } catch (Exception e) {
            Capelib.LOGGER.error("[Capelib] Failed to load cache", e);
        }
    }

    public static void saveCache() {
        // With savePages off nothing is written, so pages held in memory are not persisted by this
        // call.
        if (!savePages) { return; }
        try {
            try (FileWriter writer = new FileWriter(CACHE_FILE.toFile())) {
                GSON.toJson(pageCache, writer);
            }
            Capelib.LOGGER.debug("[Capelib] Saved {} pages to permanent cache", pageCache.size());
        } catch (Exception e) {
            Capelib.LOGGER.error("[Capelib] Failed to save cache", e);
        }
    }

    /**
     * Stores the caller's list itself, not a copy, after zeroing each entry's timestamp, so those
     * entry objects change in place. An existing entry for the same page number is overwritten,
     * and the whole map is rewritten on every call. When savePages is false the page is neither
     * kept nor written.
     */
    public static void cachePage(int pageNumber, List<CapeEntryData> capes, boolean hasMore) {
        if (!savePages) { return; }

        CachedPage cachedPage = new CachedPage();
        cachedPage.capes = capes;
        cachedPage.hasMore = hasMore;
        cachedPage.timestamp = 0;

        if (capes != null) {
            for (CapeEntryData cape : capes) {
                cape.timestamp = 0;
            }
        }

        pageCache.put(pageNumber, cachedPage);
        saveCache();
    }

    /**
     * Returns null both for a page never cached and for a cached page whose capes list is null.
     */
    public static List<CapeEntryData> getCachedPage(int pageNumber) {
        CachedPage cachedPage = pageCache.get(pageNumber);
        if (cachedPage == null) {
            return null;
        }
        return cachedPage.capes;
    }

    /**
     * An unknown page reports true, so asking about page 7 when only pages 1 to 3 are cached
     * answers that more may follow; only a stored page can answer false.
     */
    public static boolean getCachedPageHasMore(int pageNumber) {
        CachedPage cachedPage = pageCache.get(pageNumber);
        return cachedPage == null || cachedPage.hasMore;
    }

    /**
     * The map is emptied before deletion is tried, so it stays empty even if deleting fails.
     * Unlike deleteCacheFile, this also removes the texture files.
     */
    public static void clearCache() {
        pageCache.clear();
        try {
            Files.deleteIfExists(CACHE_FILE);
            TextureDiskCache.clearAll();
            Capelib.LOGGER.info("[Capelib] Permanently cleared all cache");
        } catch (Exception e) {
            Capelib.LOGGER.error("[Capelib] Failed to clear cache", e);
        }
    }

    // ===== Favorites (keyed by hash) =====

    private static void loadFavorites() {
        try {
            if (Files.exists(FAVORITES_FILE)) {
                Type type = new TypeToken<Set<String>>(){}.getType();
                Set<String> loaded;
                try (FileReader reader = new FileReader(FAVORITES_FILE.toFile())) {
                    loaded = GSON.fromJson(reader, type);
                }
                if (loaded != null) {
                    favoriteHashes = loaded;
                    Capelib.LOGGER.info("[Capelib] Loaded {} favorite capes", favoriteHashes.size());
                }
            }
        } catch (Exception e) {
            Capelib.LOGGER.error("[Capelib] Failed to load favorites", e);
        }
    }

    private static void saveFavorites() {
        try (FileWriter writer = new FileWriter(FAVORITES_FILE.toFile())) {
            GSON.toJson(favoriteHashes, writer);
        } catch (Exception e) {
            Capelib.LOGGER.error("[Capelib] Failed to save favorites", e);
        }
    }

    public static boolean isFavorite(String hash) {
        return hash != null && favoriteHashes.contains(hash);
    }

    /**
     * Flips membership and rewrites favorites.json with the whole set on each call, returning true
     * when the hash ends up in the set.
     */
    public static boolean toggleFavorite(String hash) {
        boolean nowFavorite;
        if (favoriteHashes.contains(hash)) {
            favoriteHashes.remove(hash);
            nowFavorite = false;
        } else {
            favoriteHashes.add(hash);
            nowFavorite = true;
        }
        saveFavorites();
        return nowFavorite;
    }

    /**
     * Removes only the page list from disk and memory, leaving texture files in place; the map is
     * cleared only if the deletion does not throw.
     */
    public static void deleteCacheFile() {
        try {
            Files.deleteIfExists(CACHE_FILE);
            pageCache.clear();
            Capelib.LOGGER.info("[Capelib] Deleted cache file");
        } catch (Exception e) {
            Capelib.LOGGER.error("[Capelib] Failed to delete cache file", e);
        }
    }

    public static boolean isSavePagesEnabled() {
        return savePages;
    }

    /**
     * The new value is written to settings.json at once. Turning it off keeps already cached pages
     * readable through getCachedPage, but cachePage and saveCache then do nothing.
     */
    public static void setSavePages(boolean enabled) {
        savePages = enabled;
        saveSettings();

        if (!enabled && !pageCache.isEmpty()) {
            Capelib.LOGGER.info("[Capelib] Cache disabled with {} pages still cached", pageCache.size());
        }
    }

    public static int getCachedPagesCount() {
        return pageCache.size();
    }

    /**
     * Returns a fresh list in HashMap order, not sorted by page number.
     */
    public static List<Integer> getCachedPageNumbers() {
        return new ArrayList<>(pageCache.keySet());
    }

    /**
     * Both a missing file and a failed size lookup report 0.
     */
    public static long getCacheFileSize() {
        try {
            if (!Files.exists(CACHE_FILE)) {
                return 0;
            }
            return Files.size(CACHE_FILE);
        } catch (Exception e) {
            return 0;
        }
    }

    public static boolean isUUIDAllowed(UUID uuid) {
        return true;
    }

    public static List<UUID> getAllowedUUIDs() {
        return new ArrayList<>();
    }

    public static boolean hasLoadedUUIDs() {
        return true;
    }

    /**
     * The code here zeroes timestamp whenever a page is stored or loaded. hasMore starts as true,
     * matching the answer given for unknown pages.
     */
    public static class CachedPage {
        public List<CapeEntryData> capes;
        public boolean hasMore = true;
        public long timestamp = 0;
    }

    public static class CapeEntryData {
        public String id;
        public String hash;
        public String title;
        public int downloads;
        public int type;
        public String tags;
        public long timestamp = 0;
    }

    /**
     * The field initializer supplies true when settings.json lacks the key.
     */
    public static class SettingsData {
        public boolean savePages = true;
    }
}
