package By.Solvaren.capelib.mixin.client;

import By.Solvaren.capelib.CapeRegistry;
import By.Solvaren.capelib.Capelib;
import By.Solvaren.capelib.TextureDiskCache;
import By.Solvaren.capelib.client.CapeImageUtil;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(AbstractClientPlayer.class)
public abstract class AbstractClientPlayerMixin extends Player {

    // Cache for resolved ResourceLocations per cape
    private static final Map<String, ResourceLocation> TEXTURE_CACHE = new HashMap<>();
    // Track elytra textures separately — some capes have no elytra art
    private static final Map<String, ResourceLocation> ELYTRA_TEXTURE_CACHE = new HashMap<>();
    // Capes whose texture has no elytra art (source image is not 2:1)
    private static final Set<String> NO_ELYTRA_ART = Collections.newSetFromMap(new HashMap<>());
    // Track which capes are currently being downloaded
    private static final Map<String, Boolean> LOADING_TEXTURES = new HashMap<>();

    // Base URL for cape texture downloads (laby.net texture server unless capelib.textureBase is set)
    private static final String TEXTURE_BASE = System.getProperty("capelib.textureBase", "https://texture.laby.net/");
    // Default elytra texture to fall back to
    private static final ResourceLocation DEFAULT_ELYTRA_TEXTURE = ResourceLocation.withDefaultNamespace("textures/entity/elytra.png");

    // Cache key per custom cape entry (SHA-256 hex of its base64 data), keyed by identity
    private static final Map<CapeRegistry.CapeEntry, String> CUSTOM_KEY_CACHE = new java.util.IdentityHashMap<>();
    private static final Map<String, ResourceLocation> CUSTOM_TEXTURE_CACHE = new HashMap<>();
    private static final Map<String, Boolean> LOADING_CUSTOM_TEXTURES = new HashMap<>();

    @Shadow
    @Nullable
    public abstract PlayerInfo getPlayerInfo();

    /**
     * This exists only to satisfy Player's constructor. The mixin is never constructed itself.
     */
    public AbstractClientPlayerMixin(Level level, BlockPos pos, float yRot, GameProfile gameProfile) {
        super(level, pos, yRot, gameProfile);
    }

    @Inject(method = "getSkin", at = @At("RETURN"), cancellable = true)
    private void capelib$overrideCapeTexture(CallbackInfoReturnable<PlayerSkin> cir) {
        CapeRegistry.CapeEntry entry = resolveCapeSelection();
        // With no selection, the vanilla skin is returned unchanged.
        if (entry == null || entry.title == null) return;

        ResourceLocation capeTexture;
        ResourceLocation elytraTexture;
        boolean hasElytraArt;

        if (entry.isCustom) {
            // Custom cape — resolve from base64 data
            if (entry.customTextureBase64 == null) return;
            capeTexture = resolveCustomTexture(entry);
            // Custom capes never supply an elytra texture.
            elytraTexture = null;
            hasElytraArt = false;
        } else {
            // Hash-based cape — resolve from hash
            if (entry.hash == null) return;
            capeTexture = resolveTexture(entry.hash);
            // This stays null until the registration task has run, so the elytra falls back in the
            // meantime.
            elytraTexture = ELYTRA_TEXTURE_CACHE.get(entry.hash);
            hasElytraArt = !NO_ELYTRA_ART.contains(entry.hash);
        }

        PlayerSkin original = cir.getReturnValue();
        // Skin, model and security flag are carried over from the vanilla result. The elytra uses
        // the cape's texture only once it is registered and has elytra art. Otherwise it keeps the
        // player's own elytra, or the default one.
        PlayerSkin modified = new PlayerSkin(
            original.texture(),
            original.textureUrl(),
            capeTexture,
            (elytraTexture != null && hasElytraArt) ? elytraTexture
                : (original.elytraTexture() != null ? original.elytraTexture() : DEFAULT_ELYTRA_TEXTURE),
            original.model(),
            original.secure()
        );

        cir.setReturnValue(modified);
    }

    /**
     * Resolve which cape entry should be applied for THIS player.
     * Checks the CapeRegistry first, then falls back to local selection for own player.
     */
    @Nullable
    private CapeRegistry.CapeEntry resolveCapeSelection() {
        // First: check CapeRegistry for this player's UUID
        PlayerInfo playerInfo = getPlayerInfo();
        if (playerInfo != null) {
            UUID playerUUID = playerInfo.getProfile().getId();
            // A registry entry for the player's profile id takes priority over the local
            // selection.
            CapeRegistry.CapeEntry entry = CapeRegistry.getCapeForPlayer(playerUUID);
            if (entry != null) return entry;
        }

        // Fallback: for own player, check if this entity is the local player
        LocalPlayer clientPlayer = Minecraft.getInstance().player;
        // The local selection applies only to the entity that shares the local player's UUID.
        if (clientPlayer != null && getUUID().equals(clientPlayer.getUUID())) {
            return CapeRegistry.getMyCapeEntry();
        }

        return null;
    }

    /**
     * Resolve a cape hash to a display texture ResourceLocation.
     * Uses the offline disk cache if present, otherwise downloads from texture.laby.net.
     */
    private ResourceLocation resolveTexture(String capeHash) {
        ResourceLocation cached = TEXTURE_CACHE.get(capeHash);
        if (cached != null) return cached;

        // This flag ensures each hash is fetched or read from disk only once while a load is in
        // flight, even though getSkin runs repeatedly.
        if (!LOADING_TEXTURES.containsKey(capeHash)) {
            ResourceLocation textureId = ResourceLocation.fromNamespaceAndPath("capelib", "cape_display_" + capeHash);
            LOADING_TEXTURES.put(capeHash, true);

            // Try offline disk cache first
            byte[] offlineData = TextureDiskCache.loadTexture(capeHash);
            if (offlineData != null) {
                // Data read from the disk cache is not written back.
                registerCapeTexture(capeHash, textureId, offlineData, false);
            } else {
                loadTextureFromUrl(capeHash, textureId);
            }
        }

        // Until registration finishes, the placeholder is returned on every call. A later getSkin
        // call picks up the cached id.
        return MissingTextureAtlasSprite.getLocation();
    }

    /**
     * Download cape texture from laby.net texture server.
     * Downloads from texture.laby.net/{hash}.png — the hash is the cape's unique identifier.
     * Only the hash is sent to the server (cape data, not player data).
     */
    private void loadTextureFromUrl(String capeHash, ResourceLocation textureId) {
        new Thread(() -> {
            try (CloseableHttpClient client = HttpClients.createDefault()) {
                String textureUrl = TEXTURE_BASE + capeHash + ".png";

                HttpGet request = new HttpGet(textureUrl);
                request.addHeader("User-Agent", "Minecraft-Capelib-Mod/1.0");

                byte[] imageData = client.execute(request, httpResponse -> {
                    int statusCode = httpResponse.getStatusLine().getStatusCode();
                    // A non-200 status yields null, which leads to the empty-data branch below.
                    if (statusCode != 200) {
                        Capelib.LOGGER.warn("[Capelib] Failed to load texture for cape {}: HTTP {}", capeHash, statusCode);
                        return null;
                    }
                    try (InputStream is = httpResponse.getEntity().getContent()) {
                        return is.readAllBytes();
                    }
                });

                // An empty body is treated the same as a failed download.
                if (imageData != null && imageData.length > 0) {
                    registerCapeTexture(capeHash, textureId, imageData, true);
                } else {
                    Capelib.LOGGER.warn("[Capelib] Empty image data for cape: {}", capeHash);
                    // The caches are read by getSkin on the client thread, so they change there too.
                    Minecraft.getInstance().execute(() -> {
                        TEXTURE_CACHE.put(capeHash, MissingTextureAtlasSprite.getLocation());
                        LOADING_TEXTURES.remove(capeHash);
                    });
                }
            } catch (Exception e) {
                Capelib.LOGGER.warn("[Capelib] Failed to load texture for cape {} (offline?): {}", capeHash, e.getMessage());
                Minecraft.getInstance().execute(() -> {
                    TEXTURE_CACHE.put(capeHash, MissingTextureAtlasSprite.getLocation());
                    LOADING_TEXTURES.remove(capeHash);
                });
            }
        }).start();
    }

    /**
     * Register a cape texture from raw image data — supports non-square aspect ratios.
     * Places the image on a 64×32 canvas, doubled in size until the image fits.
     * Saves to offline cache when saveToDisk is true (i.e. downloaded from server).
     */
    private void registerCapeTexture(String capeHash, ResourceLocation textureId, byte[] imageData, boolean saveToDisk) {
        // NativeImage work and texture registration run on the client thread, whether the bytes
        // came from disk or a download thread.
        Minecraft.getInstance().execute(() -> {
            try {
                NativeImage nativeImage = NativeImage.read(new ByteArrayInputStream(imageData));
                int fullWidth = nativeImage.getWidth();
                int fullHeight = nativeImage.getHeight();

                // Start at Minecraft's 64×32 cape canvas and double until the source fits
                int canvasWidth = 64;
                int canvasHeight = 32;
                int maxSize = RenderSystem.maxSupportedTextureSize();
                // The canvas starts at 64x32 and doubles both sides together, so it stays 2:1. For
                // example, a 100x40 source becomes a 128x64 canvas, and a 64x64 source becomes
                // 128x64. The guard stops before a doubling would pass the GPU's maximum texture
                // size.
                while (canvasWidth < fullWidth || canvasHeight < fullHeight) {
                    if (canvasWidth > maxSize / 2) {
                        // The source image is closed before the throw so its native memory is
                        // freed. The catch below then records the missing texture for this hash.
                        nativeImage.close();
                        throw new IllegalStateException("Cape texture " + fullWidth + "x" + fullHeight
                            + " exceeds maximum texture size " + maxSize);
                    }
                    canvasWidth *= 2;
                    canvasHeight *= 2;
                }

                NativeImage capeImage = new NativeImage(canvasWidth, canvasHeight, true);

                // Copy image — pixel-perfect for UV mapping
                for (int y = 0; y < fullHeight; y++) {
                    // The source is copied into the top-left corner at 1:1 scale so the cape UVs
                    // still line up. Pixels outside it keep the canvas's zeroed, transparent
                    // value.
                    for (int x = 0; x < fullWidth; x++) capeImage.setPixelRGBA(x, y, nativeImage.getPixelRGBA(x, y));
                }

                nativeImage.close();

                TextureManager textureManager = Minecraft.getInstance().getTextureManager();
                textureManager.register(textureId, new DynamicTexture(capeImage));

                TEXTURE_CACHE.put(capeHash, textureId);

                // Only register as elytra if the source image is elytra-sized (2:1 ratio)
                if (fullHeight > 0 && fullWidth == fullHeight * 2) {
                    ELYTRA_TEXTURE_CACHE.put(capeHash, textureId);
                } else {
                    NO_ELYTRA_ART.add(capeHash);
                }

                // Save to offline cache only for server-downloaded textures
                if (saveToDisk) {
                    // Bytes are saved to disk only after they decoded and registered, so the
                    // offline cache holds only images that loaded here.
                    TextureDiskCache.saveTexture(capeHash, imageData);
                }

                Capelib.LOGGER.debug("[Capelib] Registered texture for cape: {} ({}x{} -> {}x{} canvas, {})",
                    capeHash, fullWidth, fullHeight, canvasWidth, canvasHeight,
                    saveToDisk ? "downloaded" : "offline cache");
            } catch (Exception e) {
                Capelib.LOGGER.error("[Capelib] Failed to process texture for cape {}: {}", capeHash, e.getMessage());
                TEXTURE_CACHE.put(capeHash, MissingTextureAtlasSprite.getLocation());
                NO_ELYTRA_ART.add(capeHash);
            } finally {
                // The loading flag is cleared on both success and failure. After a failure, the
                // missing texture in TEXTURE_CACHE stops any further attempt for this hash.
                LOADING_TEXTURES.remove(capeHash);
            }
        });
    }

    // ─── Custom cape support ──────────────────────────────────────────────

    /**
     * Get or create a stable cache key for a custom CapeEntry.
     * Uses the SHA-256 hash of the base64 data instead of Java's hashCode.
     */
    private String customCacheKeyFor(CapeRegistry.CapeEntry entry) {
        // Entries are keyed by identity, but the key is derived from their content. Two entries
        // with the same base64 data therefore share one registered texture.
        return CUSTOM_KEY_CACHE.computeIfAbsent(entry, e -> {
            try {
                java.security.MessageDigest digest = java.security.MessageDigest.getInstance("SHA-256");
                byte[] hash = digest.digest(e.customTextureBase64.getBytes(java.nio.charset.StandardCharsets.UTF_8));
                StringBuilder sb = new StringBuilder(hash.length * 2);
                for (byte b : hash) sb.append(String.format("%02x", b));
                return sb.toString();
            } catch (Exception ex) {
                // If the digest is unavailable, the key becomes unique to this entry object, so
                // the texture is not shared.
                return "custom_" + System.identityHashCode(e);
            }
        });
    }

    /**
     * Resolve a custom cape entry to a display texture ResourceLocation.
     * Decodes the base64-encoded PNG in the background and registers it as a DynamicTexture.
     */
    private ResourceLocation resolveCustomTexture(CapeRegistry.CapeEntry entry) {
        String key = customCacheKeyFor(entry);

        ResourceLocation cached = CUSTOM_TEXTURE_CACHE.get(key);
        if (cached != null) return cached;

        if (!LOADING_CUSTOM_TEXTURES.containsKey(key)) {
            LOADING_CUSTOM_TEXTURES.put(key, true);
            loadCustomTextureFromBase64(key, entry.customTextureBase64);
        }

        return MissingTextureAtlasSprite.getLocation();
    }

    /**
     * Decode base64 PNG data, place it on a cape canvas, and register it.
     * Runs decoding on a background thread, texture registration on the main thread.
     */
    private void loadCustomTextureFromBase64(String key, String base64) {
        new Thread(() -> {
            try {
                // Invalid base64 throws here and is handled like an unreadable image.
                byte[] imageData = Base64.getDecoder().decode(base64);
                NativeImage sourceImage = NativeImage.read(new ByteArrayInputStream(imageData));

                // Place onto a cape canvas
                NativeImage capeImage = CapeImageUtil.placeOnCanvas(sourceImage);
                sourceImage.close();

                Minecraft.getInstance().execute(() -> {
                    // The key is lowercase hex or a "custom_" number, which keeps the resource
                    // path within the allowed characters.
                    ResourceLocation textureId = ResourceLocation.fromNamespaceAndPath("capelib", "custom_cape_" + key);
                    TextureManager textureManager = Minecraft.getInstance().getTextureManager();
                    // The canvas image is handed to the DynamicTexture and is not closed here.
                    textureManager.register(textureId, new DynamicTexture(capeImage));
                    CUSTOM_TEXTURE_CACHE.put(key, textureId);
                    LOADING_CUSTOM_TEXTURES.remove(key);
                });
            } catch (Exception e) {
                Capelib.LOGGER.error("[Capelib] Failed to decode custom cape texture: {}", e.getMessage());
                // A failure is recorded on the client thread as the missing texture, so this data
                // is not decoded again.
                Minecraft.getInstance().execute(() -> {
                    CUSTOM_TEXTURE_CACHE.put(key, MissingTextureAtlasSprite.getLocation());
                    LOADING_CUSTOM_TEXTURES.remove(key);
                });
            }
        }).start();
    }
}
