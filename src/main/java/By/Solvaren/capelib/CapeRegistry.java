package By.Solvaren.capelib;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.FileReader;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.UUID;

import net.minecraft.client.Minecraft;

/**
 * Two stores: the local player's own cape, persisted to JSON, and a session cache of other
 * players' capes keyed by UUID. getCapeForPlayer picks the store by comparing the UUID with the
 * current client player.
 */
public class CapeRegistry {
    // Local player's own cape (loaded from file)
    private static CapeEntry localPlayerCape = null;
    
    // Other players' capes (received from server)
    private static final HashMap<UUID, CapeEntry> OTHER_PLAYERS_CAPES = new HashMap<>();
    
    // File to persist my own cape
    private static final Path CONFIG_FILE = Paths.get("config/capelib/my_cape.json");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    
    public static void initialize() {
        loadMyCapeFromConfig();
    }
    
    /**
     * With no file, localPlayerCape stays null. Read or parse errors are logged, not thrown, so
     * startup continues without a cape.
     */
    private static void loadMyCapeFromConfig() {
        try {
            if (Files.exists(CONFIG_FILE)) {
                MyCapeData data;
                try (FileReader reader = new FileReader(CONFIG_FILE.toFile())) {
                    data = GSON.fromJson(reader, MyCapeData.class);
                }
                
                // A record needs a title plus either a hash or a custom texture; anything else is
                // ignored.
                if (data != null && data.title != null && (data.hash != null || data.customTextureBase64 != null)) {
                    CapeEntry entry = new CapeEntry();
                    entry.hash = data.hash;
                    entry.title = data.title;
                    entry.isCustom = data.isCustom;
                    entry.customTextureBase64 = data.customTextureBase64;
                        
                    localPlayerCape = entry;
                    
                    Capelib.LOGGER.info("[Capelib] Loaded my cape: {} ({})", data.title, data.isCustom ? "custom" : "library");
                }
            }
        } catch (Exception e) {
            Capelib.LOGGER.error("[Capelib] Failed to load my cape from config", e);
        }
    }
    
    /**
     * playerUUID is written to the file but not read back on load, so the saved cape applies to
     * whoever plays on this client.
     */
    private static void saveMyCapeToConfig(UUID playerUUID, CapeEntry entry) {
        try {
            // Creates config/capelib first, because FileWriter fails when the directory is
            // missing. The path is relative to the working directory.
            Files.createDirectories(CONFIG_FILE.getParent());
            
            MyCapeData data = new MyCapeData();
            data.playerUUID = playerUUID.toString();
            data.hash = entry.hash;
            data.title = entry.title;
            data.isCustom = entry.isCustom;
            data.customTextureBase64 = entry.customTextureBase64;
            
            try (FileWriter writer = new FileWriter(CONFIG_FILE.toFile())) {
                GSON.toJson(data, writer);
            }
            
            Capelib.LOGGER.info("[Capelib] Saved my cape to config: {}", entry.title);
        } catch (Exception e) {
            Capelib.LOGGER.error("[Capelib] Failed to save my cape to config", e);
        }
    }
    
    /**
     * Set my own cape (for current player) - persists to file
     */
    public static void setMyCape(UUID playerUUID, String hash, String title) {
        CapeEntry entry = new CapeEntry();
        entry.hash = hash;
        entry.title = title;
        entry.isCustom = false;
        
        // Memory is updated before the write, so a failed save still leaves the cape active for
        // this session, just not after restart.
        localPlayerCape = entry;
        saveMyCapeToConfig(playerUUID, entry);
        
        Capelib.LOGGER.info("[Capelib] Set my cape: {} - {}", title, hash);
    }
    
    /**
     * Set my own custom cape (for current player) - persists to file
     */
    public static void setMyCustomCape(UUID playerUUID, String name, String textureBase64) {
        CapeEntry entry = new CapeEntry();
        // Custom capes carry no hash; readers use isCustom to choose which field applies.
        entry.hash = null;
        entry.title = name;
        entry.isCustom = true;
        entry.customTextureBase64 = textureBase64;
        
        localPlayerCape = entry;
        saveMyCapeToConfig(playerUUID, entry);
        
        Capelib.LOGGER.info("[Capelib] Set my custom cape: {}", name);
    }
    
    /**
     * Clear my cape
     */
    public static void clearMyCape() {
        // Memory is cleared first. If deleting the file fails, the cape is gone for now but
        // reloads at next start.
        localPlayerCape = null;
        try {
            Files.deleteIfExists(CONFIG_FILE);
            Capelib.LOGGER.info("[Capelib] Cleared my cape");
        } catch (Exception e) {
            Capelib.LOGGER.error("[Capelib] Failed to clear my cape config", e);
        }
    }
    
    /**
     * Set another player's cape (received from server) - DOES NOT persist to file
     */
    public static void setPlayerCape(UUID playerUUID, String hash, String title) {
        CapeEntry entry = new CapeEntry();
        entry.hash = hash;
        entry.title = title;
        entry.isCustom = false;
        
        // put replaces any earlier entry for this UUID, so the latest update wins.
        OTHER_PLAYERS_CAPES.put(playerUUID, entry);
        
        Capelib.LOGGER.debug("[Capelib] Set cape for player: {} - {}", playerUUID, title);
    }
    
    /**
     * Set another player's custom cape (received from server) - DOES NOT persist to file
     */
    public static void setPlayerCustomCape(UUID playerUUID, String name, byte[] textureBytes) {
        CapeEntry entry = new CapeEntry();
        entry.hash = null;
        entry.title = name;
        entry.isCustom = true;
        // Stored as Base64 so all entries share one shape. The text is about 4/3 of the byte size,
        // e.g. 3 bytes give 4 characters.
        entry.customTextureBase64 = Base64.getEncoder().encodeToString(textureBytes);
        
        OTHER_PLAYERS_CAPES.put(playerUUID, entry);
        
        Capelib.LOGGER.debug("[Capelib] Set custom cape for player: {} - {}", playerUUID, name);
    }
    
    /**
     * Remove another player's cape from cache
     */
    public static void removePlayerCape(UUID playerUUID) {
        OTHER_PLAYERS_CAPES.remove(playerUUID);
        Capelib.LOGGER.debug("[Capelib] Removed cape for player: {}", playerUUID);
    }
    
    /**
     * Clear all other players' capes (for disconnect cleanup)
     */
    public static void clearAllPlayerCapes() {
        // localPlayerCape is left untouched.
        OTHER_PLAYERS_CAPES.clear();
        Capelib.LOGGER.info("[Capelib] Cleared all players' capes");
    }
    
    /**
     * Check if I have my own cape set
     */
    public static boolean hasMyCape() {
        return localPlayerCape != null;
    }
    
    /**
     * Get my own cape hash
     */
    public static String getMyCapeHash() {
        return localPlayerCape != null ? localPlayerCape.hash : null;
    }
    
    /**
     * Get my own cape title
     */
    public static String getMyCapeTitle() {
        return localPlayerCape != null ? localPlayerCape.title : null;
    }
    
    /**
     * Check if my cape is custom
     */
    public static boolean isMyCapeCustom() {
        return localPlayerCape != null && localPlayerCape.isCustom;
    }
    
    /**
     * Get my custom cape texture as base64
     */
    public static String getMyCapeCustomTextureBase64() {
        return localPlayerCape != null ? localPlayerCape.customTextureBase64 : null;
    }
    
    /**
     * Get my cape entry
     */
    public static CapeEntry getMyCapeEntry() {
        return localPlayerCape;
    }
    
    /**
     * Get cape entry for ANY player (including local player)
     */
    public static CapeEntry getCapeForPlayer(UUID playerUUID) {
        // The local player's UUID always resolves to localPlayerCape, even if the other-players
        // cache holds an entry for it.
        if (isLocalPlayer(playerUUID)) {
            return localPlayerCape;
        }
        return OTHER_PLAYERS_CAPES.get(playerUUID);
    }
    
    /**
     * Get cape hash for any player (including self)
     */
    public static String getCapeHashForPlayer(UUID playerUUID) {
        CapeEntry entry = getCapeForPlayer(playerUUID);
        return entry != null ? entry.hash : null;
    }
    
    /**
     * Get cape title for any player (including self)
     */
    public static String getCapeTitleForPlayer(UUID playerUUID) {
        CapeEntry entry = getCapeForPlayer(playerUUID);
        return entry != null ? entry.title : null;
    }
    
    /**
     * Check if any player's cape is custom
     */
    public static boolean isCapeCustomForPlayer(UUID playerUUID) {
        CapeEntry entry = getCapeForPlayer(playerUUID);
        return entry != null && entry.isCustom;
    }
    
    /**
     * Get custom cape texture as base64 for any player
     */
    public static String getCapeCustomTextureBase64ForPlayer(UUID playerUUID) {
        CapeEntry entry = getCapeForPlayer(playerUUID);
        return entry != null ? entry.customTextureBase64 : null;
    }
    
    /**
     * Check if a player has a cape
     */
    public static boolean hasCapeForPlayer(UUID playerUUID) {
        return getCapeForPlayer(playerUUID) != null;
    }
    
    private static boolean isLocalPlayer(UUID playerUUID) {
        Minecraft mc = Minecraft.getInstance();
        // False when no player is in a world, so every lookup then goes to the other-players
        // cache.
        return mc.player != null && mc.player.getUUID().equals(playerUUID);
    }
    
    /**
     * Mutable holder. Getters return the stored instance, so caller changes alter registry state.
     */
    public static class CapeEntry {
        public String hash;
        public String title;
        public boolean isCustom;
        public String customTextureBase64;
    }
    
    /**
     * Shape of my_cape.json; the field names are the keys Gson reads and writes.
     */
    private static class MyCapeData {
        public String playerUUID;
        public String hash;
        public String title;
        public boolean isCustom;
        public String customTextureBase64;
    }
}
