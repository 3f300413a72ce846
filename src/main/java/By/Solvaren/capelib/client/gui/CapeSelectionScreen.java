/*
 * Shows a full-screen, scrollable grid where the player picks a cape. Locally stored custom capes
 * come first, then a "Cape Library" divider, then one page of capes taken from a remote search
 * endpoint or from the page cache in SimpleConfig. init builds the header buttons and search box
 * and starts the first load. loadCapes picks between the cache and the web; the web path runs on a
 * worker thread and hands entries and texture registration back to the client thread through
 * minecraft.execute. Previews become dynamic textures kept in maps keyed by hash or custom name,
 * and clearTextures or clearCustomTextures release them. Clicks equip, unequip, favourite, share
 * or delete capes through CapeRegistry and CapeSyncPacket, and render and mouseClicked recompute
 * the same grid geometry so hit tests match what is drawn.
 */
package By.Solvaren.capelib.client.gui;

import By.Solvaren.capelib.CapeCodeUtil;
import By.Solvaren.capelib.CapeRegistry;
import By.Solvaren.capelib.Capelib;
import By.Solvaren.capelib.CustomCapeRegistry;
import By.Solvaren.capelib.CustomCapeRegistry.CustomCape;
import By.Solvaren.capelib.SimpleConfig;
import By.Solvaren.capelib.TextureDiskCache;
import By.Solvaren.capelib.network.CapeSyncPacket;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.ImageButton;
import net.minecraft.client.gui.components.WidgetSprites;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * Screen for one visit to the cape picker. The same instance is shown again when a confirmation,
 * custom cape or share screen hands control back with setScreen(this). Minecraft then runs init
 * again, so fields set in the constructor or guarded by flags persist across those returns, while
 * widgets are rebuilt each time.
 */
public class CapeSelectionScreen extends Screen {
    /**
     * Screen the close button switches back to.
     */
    private final Screen parent;
    /**
     * Library capes of the current page in display order after sortFavoritesFirst. The web loader
     * replaces the list wholesale, and the cache loader clears and refills it. init only starts a
     * load while it is empty, so returning from a child screen keeps the page already shown.
     */
    private List<CapeEntry> capeEntries = new ArrayList<>();

    /**
     * Pixels by which the whole grid, custom section and library together, is shifted up. render
     * clamps it every frame to the range 0 to total height minus visible height, and page changes
     * reset it to 0.
     */
    private int scrollOffset = 0;

    /**
     * Card size in pixels and cards per row. render, mouseClicked and the height helpers all use
     * these, so changing them moves drawing and hit tests together.
     */
    private static final int CAPE_WIDTH = 140;
    private static final int CAPE_HEIGHT = 170;
    private static final int CAPES_PER_ROW = 3;

    /**
     * Gap after each card, both across and down, so one row step is CAPE_HEIGHT + CAPE_MARGIN =
     * 185 pixels and one column step is 155.
     */
    private static final int CAPE_MARGIN = 15;

    /**
     * Sprite ids for the header buttons. SHARE_TEXTURE and CLOSE_TEXTURE are also drawn directly
     * with blitSprite as the share and delete icons on custom cape cards.
     */
    private static final ResourceLocation PREV_TEXTURE = ResourceLocation.fromNamespaceAndPath("capelib", "previous");
    private static final ResourceLocation NEXT_TEXTURE = ResourceLocation.fromNamespaceAndPath("capelib", "next");
    private static final ResourceLocation REFRESH_TEXTURE = ResourceLocation.fromNamespaceAndPath("capelib", "refresh");
    private static final ResourceLocation CLOSE_TEXTURE = ResourceLocation.fromNamespaceAndPath("capelib", "close");
    private static final ResourceLocation DELETE_CAPE_TEXTURE = ResourceLocation.fromNamespaceAndPath("capelib", "delete_cape");
    private static final ResourceLocation CLEAR_CACHE_TEXTURE = ResourceLocation.fromNamespaceAndPath("capelib", "clear_cache");
    private static final ResourceLocation CUSTOM_CAPE_TEXTURE = ResourceLocation.fromNamespaceAndPath("capelib", "ccape");
    private static final ResourceLocation SHARE_TEXTURE = ResourceLocation.fromNamespaceAndPath("capelib", "share");

    /**
     * Each WidgetSprites gets the same sprite for its enabled, disabled and both focused states,
     * so a button looks the same whether or not it is active.
     */
    private static final WidgetSprites PREV_SPRITES = new WidgetSprites(PREV_TEXTURE, PREV_TEXTURE, PREV_TEXTURE, PREV_TEXTURE);
    private static final WidgetSprites NEXT_SPRITES = new WidgetSprites(NEXT_TEXTURE, NEXT_TEXTURE, NEXT_TEXTURE, NEXT_TEXTURE);
    private static final WidgetSprites REFRESH_SPRITES = new WidgetSprites(REFRESH_TEXTURE, REFRESH_TEXTURE, REFRESH_TEXTURE, REFRESH_TEXTURE);
    private static final WidgetSprites CLOSE_SPRITES = new WidgetSprites(CLOSE_TEXTURE, CLOSE_TEXTURE, CLOSE_TEXTURE, CLOSE_TEXTURE);
    private static final WidgetSprites DELETE_CAPE_SPRITES = new WidgetSprites(DELETE_CAPE_TEXTURE, DELETE_CAPE_TEXTURE, DELETE_CAPE_TEXTURE, DELETE_CAPE_TEXTURE);
    private static final WidgetSprites CLEAR_CACHE_SPRITES = new WidgetSprites(CLEAR_CACHE_TEXTURE, CLEAR_CACHE_TEXTURE, CLEAR_CACHE_TEXTURE, CLEAR_CACHE_TEXTURE);
    private static final WidgetSprites CUSTOM_CAPE_SPRITES = new WidgetSprites(CUSTOM_CAPE_TEXTURE, CUSTOM_CAPE_TEXTURE, CUSTOM_CAPE_TEXTURE, CUSTOM_CAPE_TEXTURE);

    /**
     * Kept as fields so the loaders can switch prevPageButton and nextPageButton on and off after
     * a fetch, and so select and remove can change removeCapeButton. removeCapeButton is only
     * built while a cape is equipped.
     */
    private ImageButton prevPageButton;
    private ImageButton nextPageButton;
    private ImageButton removeCapeButton;
    private ImageButton clearCacheButton;
    private ImageButton refreshButton;
    private ImageButton closeButton;
    private ImageButton customCapeButton;

    /**
     * Blur level saved by the first init and restored on close. blurAlreadyDisabled stops later
     * init calls, after a resize or a return from a child screen, from saving the 0 this screen
     * already set.
     */
    private int previousMenuBlurriness;
    private boolean blurAlreadyDisabled = false;

    /**
     * One-based page number; the request offset is (currentPage - 1) * PAGE_SIZE.
     * lastKnownGoodPage and hasLoadedAnyPage let a failed fetch step back to the last page that
     * did load.
     */
    private int currentPage = 1;
    private int lastKnownGoodPage = 1;
    private boolean hasLoadedAnyPage = false;
    /**
     * Trimmed text of the last search that ran. Empty means the unfiltered trending list, which is
     * the only list read from or written to the page cache.
     */
    private String searchQuery = "";
    private EditBox searchBox;
    /**
     * Starts true so the next button is usable before the first fetch. After a web load it is true
     * when the response held at least PAGE_SIZE results; after a cache load it is the value stored
     * with that page.
     */
    private boolean hasNextPage = true;
    private Component pageInfo;
    /**
     * True while a load is running. It blocks new loads, the page and refresh buttons, search,
     * wheel scrolling and card clicks, and makes cards show placeholder text.
     */
    private boolean isLoading = false;

    /**
     * Equipped cape as this screen sees it, read in the constructor and updated by select and
     * remove. A library cape is matched by currentCapeHash and a custom cape by
     * currentCapeCustomName; at most one of the two is non-null.
     */
    private boolean hasCurrentCape = false;
    private String currentCapeHash = null;

    private boolean currentCapeIsCustom = false;
    private String currentCapeCustomName = null;
    /**
     * Copy of CustomCapeRegistry contents with favourites first, rebuilt by refreshCustomCapes.
     * The three maps below are keyed by custom cape name rather than by hash.
     */
    private List<CustomCape> customCapeEntries = new ArrayList<>();
    private final Map<String, ResourceLocation> customCapeTextures = new HashMap<>();
    private final Map<String, int[]> customCapeTextureDimensions = new HashMap<>();
    /**
     * Names whose decode is still running. resolveCustomCapeTexture is called every frame and uses
     * this to start only one worker per cape.
     */
    private final Map<String, Boolean> loadingCustomTextures = new HashMap<>();

    /**
     * Vertical space kept for the "Cape Library" divider between the two sections. It is only
     * counted when at least one custom cape exists.
     */
    private static final int DIVIDER_HEIGHT = 24;

    /**
     * Side of the share and delete icons at the bottom of custom cards. render and mouseClicked
     * place them with the same offsets.
     */
    private static final int CUSTOM_ICON_SIZE = 16;

    /**
     * Both endpoints can be replaced with JVM system properties. TEXTURE_BASE is joined directly
     * with hash + ".png", so a replacement needs its trailing slash.
     */
    private static final String SEARCH_API = System.getProperty("capelib.searchApi", "https://laby.net/api/v3/search/textures/cloak");
    private static final String TEXTURE_BASE = System.getProperty("capelib.textureBase", "https://texture.laby.net/");
    /**
     * Results asked for per page and the threshold for hasNextPage; for example page 3 starts at
     * offset 72.
     */
    private static final int PAGE_SIZE = 36;

    /**
     * Hash to registered preview texture for the current library page, or the missing-texture
     * location after a failed load. textureDimensions holds source width and height for scaling,
     * loadingTextures marks hashes whose load has started, and capeEntryMap indexes entries by
     * hash. clearTextures empties all four.
     */
    private final Map<String, ResourceLocation> currentPageTextures = new HashMap<>();
    private final Map<String, int[]> textureDimensions = new HashMap<>();
    private final Map<String, Boolean> loadingTextures = new HashMap<>();
    private final Map<String, CapeEntry> capeEntryMap = new HashMap<>();

    /**
     * The star glyph sits STAR_MARGIN pixels in from the card's top-right corner. STAR_HIT_PADDING
     * widens its clickable square on every side.
     */
    private static final int STAR_MARGIN = 6;
    private static final int STAR_HIT_PADDING = 3;

    /**
     * HEADER_HEIGHT is the fixed band above the grid. Drawing is clipped so cards never cover it,
     * and clicks at or above it never reach cards.
     */
    private static final int BUTTON_SIZE = 20;
    private static final int BUTTON_MARGIN = 5;
    private static final int HEADER_HEIGHT = 74;
    private static final int SEARCH_BOX_Y = 30;
    private static final int SEARCH_BOX_HEIGHT = 16;
    private static final int SEARCH_BOX_WIDTH = 200;

    /**
     * canClick compares the clock with this to drop clicks that come within CLICK_COOLDOWN
     * milliseconds of the last accepted one.
     */
    private long lastClickTime = 0;
    private static final long CLICK_COOLDOWN = 300;

    /**
     * Drag state. A press on the scrollbar handle records the mouse Y and scroll offset at that
     * moment, so mouseDragged can move the offset relative to where the drag began.
     */
    private boolean isDraggingScrollbar = false;
    private int scrollBarDragStartY = 0;
    private int scrollOffsetDragStart = 0;

    /**
     * Reads the equipped cape from CapeRegistry once. For a custom cape the registry title is
     * taken as its name, which is how custom cards are later matched to the worn cape.
     */
    public CapeSelectionScreen(Screen parent) {
        super(Component.literal("Cape Selection"));
        this.parent = parent;
        this.hasCurrentCape = CapeRegistry.hasMyCape();
        this.currentCapeIsCustom = CapeRegistry.isMyCapeCustom();
        this.currentCapeHash = currentCapeIsCustom ? null : CapeRegistry.getMyCapeHash();
        this.currentCapeCustomName = currentCapeIsCustom ? CapeRegistry.getMyCapeTitle() : null;
    }

    /**
     * Releases every preview texture this screen registered and puts back the blur level saved by
     * the first init.
     */
    @Override
    public void onClose() {
        clearTextures();
        clearCustomTextures();

        Minecraft.getInstance().options.menuBackgroundBlurriness().set(previousMenuBlurriness);
        super.onClose();
    }

    /**
     * Only ids this screen registered are released. The shared missing-texture placeholder, stored
     * after failed decodes, is skipped. All three custom maps are then emptied, so the next frame
     * starts fresh decodes.
     */
    private void clearCustomTextures() {
        TextureManager textureManager = Minecraft.getInstance().getTextureManager();
        for (ResourceLocation textureId : this.customCapeTextures.values()) {
            if (textureId != MissingTextureAtlasSprite.getLocation()) {
                textureManager.release(textureId);
            }
        }
        this.customCapeTextures.clear();
        this.customCapeTextureDimensions.clear();
        this.loadingCustomTextures.clear();
    }

    /**
     * Drops all library previews. Because loadingTextures is emptied too, a download that finishes
     * afterwards finds no pending mark and is thrown away by preloadCapeTexture. capeEntries
     * itself is left to the caller.
     */
    private void clearTextures() {
        TextureManager textureManager = Minecraft.getInstance().getTextureManager();
        for (ResourceLocation textureId : currentPageTextures.values()) {
            if (textureId != MissingTextureAtlasSprite.getLocation()) {
                textureManager.release(textureId);
            }
        }
        this.currentPageTextures.clear();
        this.textureDimensions.clear();
        this.loadingTextures.clear();
        this.capeEntryMap.clear();
        Capelib.LOGGER.debug("[Capelib] Cleared all cape textures from RAM");
    }

    /**
     * Runs on first display, on resize and each time a child screen returns here. It rebuilds
     * every widget from the current fields, so select and remove show their changes by calling
     * init again.
     */
    @Override
    protected void init() {
        super.init();
        // Removes the previous widgets first, so repeated init calls don't stack duplicate
        // buttons.
        this.clearWidgets();

        // Only the first call records the user's blur level. Later calls would otherwise record
        // the 0 set here and restore that on close.
        if (!blurAlreadyDisabled) {
            previousMenuBlurriness = Minecraft.getInstance().options.menuBackgroundBlurriness().get();
            Minecraft.getInstance().options.menuBackgroundBlurriness().set(0);
            blurAlreadyDisabled = true;
        }

        int headerY = 5;

        // Releases the old page's textures before stepping back, then loadCapes tries the page
        // cache before the web.
        prevPageButton = new ImageButton(
                BUTTON_MARGIN, headerY,
                BUTTON_SIZE, BUTTON_SIZE,
                PREV_SPRITES,
                button -> {
                    if (canClick() && currentPage > 1 && !isLoading) {
                        clearTextures();
                        currentPage--;
                        scrollOffset = 0;
                        loadCapes();
                    }
                },
                Component.literal("Previous Page")
        );
        // Active state reflects the flags at build time; the loaders set it again when a fetch
        // ends.
        prevPageButton.active = (currentPage > 1 && !isLoading);
        this.addRenderableWidget(prevPageButton);

        // Only shown while a cape is equipped, in the second slot from the left at x = 5 + 20 + 5
        // = 30.
        if (hasCurrentCape) {
            removeCapeButton = new ImageButton(
                    BUTTON_MARGIN + BUTTON_SIZE + BUTTON_MARGIN, headerY,
                    BUTTON_SIZE, BUTTON_SIZE,
                    DELETE_CAPE_SPRITES,
                    button -> {
                        if (canClick()) {
                            removeCurrentCape();
                        }
                    },
                    Component.literal("Remove current cape")
            );
            this.addRenderableWidget(removeCapeButton);
        }

        // Only present when page saving is on, at x = 5 + 40 + 10 = 55.
        if (SimpleConfig.isSavePagesEnabled()) {
            clearCacheButton = new ImageButton(
                    BUTTON_MARGIN + (BUTTON_SIZE * 2) + 10, headerY,
                    BUTTON_SIZE, BUTTON_SIZE,
                    CLEAR_CACHE_SPRITES,
                    button -> {
                        if (canClick()) {
                            showClearCacheConfirmation();
                        }
                    },
                    Component.literal("Clear cache")
            );
            this.addRenderableWidget(clearCacheButton);
        }

        // Does the same cleanup as onClose, then switches straight to the parent screen.
        closeButton = new ImageButton(
                width - BUTTON_SIZE - BUTTON_MARGIN, headerY,
                BUTTON_SIZE, BUTTON_SIZE,
                CLOSE_SPRITES,
                button -> {
                    if (canClick()) {
                        clearTextures();
                        clearCustomTextures();
                        Minecraft.getInstance().options.menuBackgroundBlurriness().set(previousMenuBlurriness);
                        this.minecraft.setScreen(parent);
                    }
                },
                Component.literal("Close")
        );
        this.addRenderableWidget(closeButton);

        // Right-hand buttons counted from the edge: close at width - 25, next at width - 50,
        // refresh at width - 75 and custom capes at width - 100. Each step is BUTTON_SIZE +
        // BUTTON_MARGIN.
        nextPageButton = new ImageButton(
                width - BUTTON_SIZE * 2 - BUTTON_MARGIN * 2, headerY,
                BUTTON_SIZE, BUTTON_SIZE,
                NEXT_SPRITES,
                button -> {
                    if (canClick() && hasNextPage && !isLoading) {
                        clearTextures();
                        currentPage++;
                        scrollOffset = 0;
                        loadCapes();
                    }
                },
                Component.literal("Next Page")
        );
        nextPageButton.active = (hasNextPage && !isLoading);
        this.addRenderableWidget(nextPageButton);

        customCapeButton = new ImageButton(
                width - BUTTON_SIZE * 4 - BUTTON_MARGIN * 4, headerY,
                BUTTON_SIZE, BUTTON_SIZE,
                CUSTOM_CAPE_SPRITES,
                button -> {
                    if (canClick()) {
                        // Passes this screen along. When it is shown again, init calls
                        // refreshCustomCapes, so capes added meanwhile appear.
                        this.minecraft.setScreen(new CustomCapeScreen(this));
                    }
                },
                Component.literal("Custom Capes")
        );
        this.addRenderableWidget(customCapeButton);

        refreshButton = new ImageButton(
                width - BUTTON_SIZE * 3 - BUTTON_MARGIN * 3, headerY,
                BUTTON_SIZE, BUTTON_SIZE,
                REFRESH_SPRITES,
                button -> {
                    // Skips the page cache. forceRefresh goes straight to loadCapesFromWeb, whose
                    // result is written back to the cache only if the page's hash list changed.
                    if (canClick() && !isLoading) {
                        clearTextures();

                        forceRefresh();
                    }
                },
                Component.literal("Refresh")
        );
        this.addRenderableWidget(refreshButton);

        // Centred under the title. setValue(searchQuery) puts the last search back after init
        // rebuilds the box, and the limit is 64 characters.
        this.searchBox = new EditBox(this.font, this.width / 2 - SEARCH_BOX_WIDTH / 2, SEARCH_BOX_Y, SEARCH_BOX_WIDTH, SEARCH_BOX_HEIGHT, Component.literal("Search"));
        this.searchBox.setMaxLength(64);
        this.searchBox.setHint(Component.literal("Search capes..."));
        this.searchBox.setValue(searchQuery);
        this.addRenderableWidget(this.searchBox);

        updatePageInfo();

        // Rebuilt on every init, so deletions and additions made in child screens show up on
        // return.
        refreshCustomCapes();

        // Only the first init, or one after an empty result, starts a load; later calls keep the
        // page already shown.
        if (capeEntries.isEmpty()) {
            loadCapes();
        }
    }

    /**
     * Skips the request when the same query already has results on page 1. Otherwise it resets to
     * page 1 and goes straight to the web, because searches are never cached. For example,
     * pressing Enter twice on "red" fetches once.
     */
    private void runSearch() {
        String newQuery = this.searchBox.getValue().trim();
        if (newQuery.equals(this.searchQuery) && this.currentPage == 1 && !this.capeEntries.isEmpty()) {
            return;
        }
        this.searchQuery = newQuery;
        this.currentPage = 1;
        this.scrollOffset = 0;
        clearTextures();
        loadCapesFromWeb();
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Enter in the focused search box is consumed even when the cooldown or a running load
        // blocks the search, so the key never reaches the other handlers.
        if (this.searchBox != null && this.searchBox.isFocused() && (keyCode == InputConstants.KEY_RETURN || keyCode == InputConstants.KEY_NUMPADENTER)) {
            if (canClick() && !isLoading) {
                runSearch();
            }
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * Either answer returns to this same instance through setScreen(this), which runs init again
     * with the loaded page kept.
     */
    private void showClearCacheConfirmation() {
        Component title = Component.literal("Clear Cache Confirmation");
        Component message = Component.literal(
                "Are you sure you want to clear the cache?\n\n" +
                        "This will remove all cached cape data and textures.\n" +
                        "You'll need to re-download capes when you view them again."
        );

        ConfirmScreen confirmScreen = new ConfirmScreen(
                confirmed -> {
                    if (confirmed) {
                        clearCache();
                    }
                    this.minecraft.setScreen(this);
                },
                title,
                message,
                Component.literal("Yes, Clear Cache"),
                Component.literal("Cancel")
        );

        this.minecraft.setScreen(confirmScreen);
    }

    /**
     * The cache is consulted only when page saving is on and there is no search. A missing or
     * empty cached page falls through to the web.
     */
    private void loadCapes() {
        if (isLoading) return;

        if (SimpleConfig.isSavePagesEnabled() && searchQuery.isEmpty()) {
            List<SimpleConfig.CapeEntryData> cachedData = SimpleConfig.getCachedPage(currentPage);
            if (cachedData != null && !cachedData.isEmpty()) {
                loadFromCache(cachedData);
                return;
            }
        }

        loadCapesFromWeb();
    }

    /**
     * Runs on the client thread and finishes before returning, so isLoading is only true inside
     * this method. Each entry still starts its own texture load through preloadCapeTexture, which
     * reads the disk texture cache before downloading.
     */
    private void loadFromCache(List<SimpleConfig.CapeEntryData> cachedData) {
        isLoading = true;
        updatePageInfo();

        clearTextures();
        capeEntries.clear();

        for (SimpleConfig.CapeEntryData data : cachedData) {
            CapeEntry entry = new CapeEntry();
            entry.id = data.id;
            entry.hash = data.hash;
            entry.title = data.title;
            entry.downloads = data.downloads;
            entry.type = data.type;
            entry.tags = data.tags;
            entry.isFromCache = true;

            capeEntries.add(entry);
            // capeEntryMap is filled here directly; the web path fills it through queued
            // client-thread tasks instead.
            capeEntryMap.put(entry.hash, entry);

            preloadCapeTexture(entry.hash);
        }

        sortFavoritesFirst();

        // Uses the flag stored with the page rather than counting entries, because skipped entries
        // were never cached.
        hasNextPage = SimpleConfig.getCachedPageHasMore(currentPage);

        isLoading = false;
        lastKnownGoodPage = currentPage;
        hasLoadedAnyPage = true;

        // No isLoading check is needed here, since the load finished above.
        prevPageButton.active = currentPage > 1;
        nextPageButton.active = hasNextPage;

        updatePageInfo();

        Capelib.LOGGER.info("[Capelib] Loaded {} capes from cache (page {})", capeEntries.size(), currentPage);
    }

    /**
     * Goes to the web whatever the cache holds; used by the refresh button.
     */
    private void forceRefresh() {
        loadCapesFromWeb();
    }

    /**
     * Form-encodes the search text for the input parameter, so "red cape" becomes "red+cape". The
     * catch keeps the raw text if the encoding name were rejected.
     */
    private static String urlEncode(String value) {
        try {
            return URLEncoder.encode(value, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * Accepts at most one click per CLICK_COOLDOWN. A call inside the window returns false without
     * moving the window, and an accepted call starts a new one. Example: calls at 0, 200 and 350
     * ms give true, false, true.
     */
    private boolean canClick() {
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastClickTime < CLICK_COOLDOWN) {
            return false;
        }
        lastClickTime = currentTime;
        return true;
    }

    /**
     * Example: page 2 with query "red" shows Page 2 - "red". While loading, only "Loading..." is
     * shown.
     */
    private void updatePageInfo() {
        if (isLoading) {
            pageInfo = Component.literal("Loading...");
        } else if (!searchQuery.isEmpty()) {
            pageInfo = Component.literal("Page " + currentPage + " - \"" + searchQuery + "\"");
        } else {
            pageInfo = Component.literal("Page " + currentPage);
        }
    }

    /**
     * Empties the grid at once, then fetches on a new thread. Everything that touches widgets,
     * maps or textures goes back through minecraft.execute. The worker reads currentPage and
     * searchQuery while it runs, and isLoading stops a second load from starting meanwhile.
     */
    private void loadCapesFromWeb() {
        if (isLoading) return;

        isLoading = true;
        // Both page buttons stay off until refreshOnMainThread or the failure handler turns them
        // back on.
        prevPageButton.active = false;
        nextPageButton.active = false;

        clearTextures();
        capeEntries.clear();
        pageInfo = Component.literal("Loading...");

        new Thread(() -> {
            try (CloseableHttpClient client = HttpClients.createDefault()) {
                // Example: page 1 asks for offset 0 and page 2 for offset 36, each with size 36 in
                // trending order.
                int offset = (currentPage - 1) * PAGE_SIZE;
                StringBuilder apiUrl = new StringBuilder(SEARCH_API)
                        .append("?order=trending_30d&size=").append(PAGE_SIZE).append("&offset=").append(offset);

                if (!searchQuery.isEmpty()) {
                    apiUrl.append("&input=").append(urlEncode(searchQuery));
                }

                Capelib.LOGGER.info("[Capelib] Loading page {} from API (offset {}, query '{}')", currentPage, offset, searchQuery);

                HttpGet request = new HttpGet(apiUrl.toString());
                request.addHeader("User-Agent", "Minecraft-Capelib-Mod/1.0");

                // A status other than 200 throws, which lands in the catch below. That catch falls
                // back to the cached page or reverts the page number.
                String response = client.execute(request, httpResponse -> {
                    if (httpResponse.getStatusLine().getStatusCode() != 200) {
                        throw new RuntimeException("HTTP " + httpResponse.getStatusLine().getStatusCode());
                    }
                    try (InputStream is = httpResponse.getEntity().getContent()) {
                        return new String(is.readAllBytes());
                    }
                });

                // Expects a top-level object with a results array. Each element needs image_hash,
                // while use_count and tags may be missing or null, defaulting to 0 and an empty
                // string.
                JsonObject json = JsonParser.parseString(response).getAsJsonObject();
                JsonArray results = json.getAsJsonArray("results");

                List<CapeEntry> newEntries = new ArrayList<>();
                List<SimpleConfig.CapeEntryData> cacheData = new ArrayList<>();

                // Each result is parsed on its own; one that fails is logged and skipped without
                // losing the rest of the page.
                for (int i = 0; i < results.size(); i++) {
                    try {
                        JsonObject cape = results.get(i).getAsJsonObject();
                        CapeEntry entry = new CapeEntry();

                        entry.hash = cape.get("image_hash").getAsString();
                        entry.id = entry.hash;
                        entry.downloads = cape.has("use_count") && !cape.get("use_count").isJsonNull()
                                ? cape.get("use_count").getAsInt() : 0;
                        entry.tags = cape.has("tags") && !cape.get("tags").isJsonNull()
                                ? cape.get("tags").getAsString() : "";

                        // Tags double as the title. Without tags a hash such as abcdef123456 gives
                        // "Cape abcdef12", and a hash shorter than 8 characters is used whole.
                        entry.title = entry.tags.isEmpty()
                                ? "Cape " + entry.hash.substring(0, Math.min(8, entry.hash.length()))
                                : entry.tags;

                        entry.type = 0;
                        entry.isFromCache = false;

                        // Only the whole words "ear" and "earring" (or their plurals) count, so
                        // titles such as "heart" or "year" stay. A skipped entry still counts toward
                        // the results size used for hasNextPage.
                        String titleLower = entry.title.toLowerCase();
                        if (titleLower.matches(".*\\b(ear|earring)s?\\b.*")) {
                            Capelib.LOGGER.debug("[Capelib] Skipping cape with ear tag: {}", entry.title);
                            continue;
                        }

                        newEntries.add(entry);
                        // The maps and textures belong to the client thread, so the entry is handed
                        // over to it.
                        this.minecraft.execute(() -> {
                            this.capeEntryMap.put(entry.hash, entry);
                            preloadCapeTexture(entry.hash);
                        });

                        // Cache records are only built when page saving is on; they copy the entry
                        // fields plus the time of the fetch.
                        if (SimpleConfig.isSavePagesEnabled()) {
                            SimpleConfig.CapeEntryData cacheEntry = new SimpleConfig.CapeEntryData();
                            cacheEntry.id = entry.id;
                            cacheEntry.hash = entry.hash;
                            cacheEntry.title = entry.title;
                            cacheEntry.downloads = entry.downloads;
                            cacheEntry.type = entry.type;
                            cacheEntry.tags = entry.tags;
                            cacheEntry.timestamp = System.currentTimeMillis();
                            cacheData.add(cacheEntry);
                        }
                    } catch (Exception e) {
                        Capelib.LOGGER.warn("[Capelib] Failed to parse cape: {}", e.getMessage());
                    }
                }
                // Counts raw results, unparsable ones included. So 36 results with 2 bad ones
                // still enable the next button, while 20 results disable it.
                hasNextPage = results.size() >= PAGE_SIZE;

                // Queued after the per-entry tasks above, so by the time capeEntries is swapped
                // in, each kept hash already has its map entry and texture load under way. The
                // cache is only written for unfiltered pages, and only when the ordered hash list
                // differs from what is stored.
                this.minecraft.execute(() -> {
                    if (SimpleConfig.isSavePagesEnabled() && !cacheData.isEmpty() && searchQuery.isEmpty()) {
                        List<SimpleConfig.CapeEntryData> existing = SimpleConfig.getCachedPage(currentPage);
                        if (existing == null || !sameCapeHashes(existing, cacheData)) {
                            SimpleConfig.cachePage(currentPage, cacheData, hasNextPage);
                            Capelib.LOGGER.info("[Capelib] Page {} changed since last cache - updated", currentPage);
                        }
                    }

                    this.capeEntries = newEntries;
                    sortFavoritesFirst();
                    lastKnownGoodPage = currentPage;
                    hasLoadedAnyPage = true;

                    Capelib.LOGGER.info("[Capelib] Loaded {} capes from page {}", capeEntries.size(), currentPage);
                });

                // Queued after the swap, so isLoading turns false only once the new entries are in
                // place.
                refreshOnMainThread();

            } catch (Exception e) {
                Capelib.LOGGER.error("[Capelib] Failed to load capes (page {}, query '{}')", currentPage, searchQuery, e);

                // For unfiltered pages a cached copy is shown instead of an error. loadFromCache
                // sets and clears isLoading itself, which ends the load started here.
                if (searchQuery.isEmpty() && SimpleConfig.isSavePagesEnabled()) {
                    List<SimpleConfig.CapeEntryData> offlinePage = SimpleConfig.getCachedPage(currentPage);
                    if (offlinePage != null && !offlinePage.isEmpty()) {
                        this.minecraft.execute(() -> loadFromCache(offlinePage));
                        return;
                    }
                }

                // Both values are read on the worker thread before the main-thread task runs. The
                // page then goes back to the last one that loaded. If no page has ever loaded, or
                // the failed page is that page, there is nothing to go back to, so only the failure
                // text is shown and no retry loop can start.
                boolean canRestorePreviousPage = hasLoadedAnyPage && lastKnownGoodPage != currentPage;
                int revertToPage = lastKnownGoodPage;
                this.minecraft.execute(() -> {
                    this.currentPage = revertToPage;
                    this.isLoading = false;
                    prevPageButton.active = currentPage > 1;
                    nextPageButton.active = hasNextPage;
                    pageInfo = Component.literal("Failed to load - try again");
                    if (canRestorePreviousPage) {
                        loadCapes();
                    }
                });
            }
        }).start();
    }

    /**
     * Called on the client thread, and each hash loads once per page. A hash already in
     * currentPageTextures, loaded or failed, or in loadingTextures, still pending, is skipped. A
     * disk cache hit registers at once without a thread; a miss downloads on a worker.
     */
    private void preloadCapeTexture(String hash) {
        if (currentPageTextures.containsKey(hash) || loadingTextures.containsKey(hash)) return;

        loadingTextures.put(hash, true);

        byte[] offlineData = TextureDiskCache.loadTexture(hash);
        if (offlineData != null) {
            registerPreviewTexture(hash, offlineData, false);
            return;
        }

        new Thread(() -> {
            try (CloseableHttpClient client = HttpClients.createDefault()) {
                // Example: hash abc becomes TEXTURE_BASE followed by abc.png.
                String textureUrl = TEXTURE_BASE + hash + ".png";
                HttpGet request = new HttpGet(textureUrl);

                byte[] imageData = client.execute(request, httpResponse -> {
                    if (httpResponse.getStatusLine().getStatusCode() != 200) {
                        // A refused request gives null, which is treated like an empty body below.
                        return null;
                    }
                    try (InputStream is = httpResponse.getEntity().getContent()) {
                        return is.readAllBytes();
                    }
                });

                if (imageData != null && imageData.length > 0) {
                    // A download that arrives after clearTextures emptied the maps is dropped, so
                    // no texture is registered that nothing would release.
                    this.minecraft.execute(() -> {
                        if (loadingTextures.containsKey(hash)) registerPreviewTexture(hash, imageData, true);
                    });
                } else {
                    // Empty or refused downloads store the missing-texture placeholder. The card
                    // then shows the hourglass, and the hash is not tried again until
                    // clearTextures runs.
                    this.minecraft.execute(() -> {
                        currentPageTextures.put(hash, MissingTextureAtlasSprite.getLocation());
                        loadingTextures.remove(hash);
                    });
                }

            } catch (Exception e) {
                Capelib.LOGGER.warn("[Capelib] Failed to preload texture {} (offline?): {}", hash, e.getMessage());
                this.minecraft.execute(() -> {
                    currentPageTextures.put(hash, MissingTextureAtlasSprite.getLocation());
                    loadingTextures.remove(hash);
                });
            }
        }).start();
    }

    /**
     * Decodes the PNG bytes into a new RGBA image and registers it under an id built from the hash
     * and the current time, so a reload after clearTextures normally gets a new id. Bytes reach
     * the disk cache only after a decode succeeds, and the finally block always clears the pending
     * mark, whatever the outcome.
     */
    private void registerPreviewTexture(String hash, byte[] imageData, boolean saveToDisk) {
        try {
            NativeImage nativeImage = NativeImage.read(new ByteArrayInputStream(imageData));

            // Every pixel is copied across, so the registered image has exactly the source's size,
            // and the source can be closed straight after.
            NativeImage rgbaImage = new NativeImage(nativeImage.getWidth(), nativeImage.getHeight(), false);
            for (int y = 0; y < nativeImage.getHeight(); y++) {
                for (int x = 0; x < nativeImage.getWidth(); x++) {
                    int color = nativeImage.getPixelRGBA(x, y);
                    rgbaImage.setPixelRGBA(x, y, color);
                }
            }

            int fullWidth = rgbaImage.getWidth();
            int fullHeight = rgbaImage.getHeight();

            nativeImage.close();

            DynamicTexture dynamicTexture = new DynamicTexture(rgbaImage);
            ResourceLocation textureId = ResourceLocation.fromNamespaceAndPath("capelib",
                    "cape_preview_" + hash + "_" + System.currentTimeMillis());

            TextureManager textureManager = Minecraft.getInstance().getTextureManager();
            textureManager.register(textureId, dynamicTexture);

            // Dimensions are kept next to the id because renderCapeThumbnail needs them to scale
            // images of any size into the square preview.
            currentPageTextures.put(hash, textureId);
            textureDimensions.put(hash, new int[]{fullWidth, fullHeight});
            if (saveToDisk) {
                TextureDiskCache.saveTexture(hash, imageData);
            }
        } catch (Exception e) {
            currentPageTextures.put(hash, MissingTextureAtlasSprite.getLocation());
        } finally {
            loadingTextures.remove(hash);
        }
    }

    /**
     * Restores buttons and the page label after a web load. Page buttons follow currentPage and
     * hasNextPage again now that isLoading is false.
     */
    private void refreshOnMainThread() {
        this.minecraft.execute(() -> {
            this.isLoading = false;
            prevPageButton.active = currentPage > 1;
            nextPageButton.active = hasNextPage;
            updatePageInfo();
        });
    }

    /**
     * Draws background and header texts, then the scrolling grid clipped below the header, then
     * the scrollbar and the loading or empty messages. super.render comes last, so widgets are
     * drawn on top.
     */
    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {

        guiGraphics.fill(0, 0, this.width, this.height, 0xFF0F0F10);

        int contentStartY = HEADER_HEIGHT;
        int contentHeight = this.height - contentStartY;

        guiGraphics.fill(0, 0, this.width, HEADER_HEIGHT, 0xCC111111);

        guiGraphics.hLine(0, this.width, HEADER_HEIGHT, 0xFF333333);

        guiGraphics.drawCenteredString(this.font, "Cape Selection", this.width / 2, 8, 0xFFFFFF);

        if (hasCurrentCape) {
            String currentTitle = CapeRegistry.getMyCapeTitle();
            if (currentTitle != null) {
                String displayTitle = currentTitle.length() > 30 ? currentTitle.substring(0, 30) + "..." : currentTitle;
                guiGraphics.drawCenteredString(this.font, "Current: " + displayTitle, this.width / 2, 50, 0xFFFFFF);
            }
        }

        if (SimpleConfig.isSavePagesEnabled()) {
            String cacheInfo = String.format("Cache: %d pages", SimpleConfig.getCachedPagesCount());
            guiGraphics.drawString(this.font, cacheInfo, 10, this.height - 20, 0xFFFFFF, false);
        }

        if (pageInfo != null) {
            guiGraphics.drawCenteredString(this.font, pageInfo, this.width / 2, 64, isLoading ? 0xFFAA00 : 0xAAAAAA);
        }

        int gridWidth = CAPES_PER_ROW * (CAPE_WIDTH + CAPE_MARGIN);
        int startX = this.width / 2 - gridWidth / 2 + 7;
        int startY = contentStartY + 10;
        int windowTop = startY;
        // Cards are skipped once they fall wholly outside windowTop to windowBottom. With a height
        // of 480 that band is 84 to 470.
        int windowBottom = startY + contentHeight - 20;

        // The offset is clamped here every frame, which also corrects it after a resize or after
        // entries disappear. Example: 3 custom and 36 library capes give 185 + 24 + 12 * 185 =
        // 2429; with a visible height of 386 the offset stays within 0 to 2043.
        int customHeight = computeCustomSectionHeight();
        int totalGridHeight = computeTotalGridHeight();
        int visibleHeight = contentHeight - 20;
        if (totalGridHeight < visibleHeight) {
            scrollOffset = 0;
        } else {
            int maxScroll = totalGridHeight - visibleHeight;
            if (scrollOffset > maxScroll) scrollOffset = maxScroll;
        }

        // Clips everything below the header, so cards scrolled upward vanish under it rather than
        // covering the buttons.
        guiGraphics.enableScissor(0, HEADER_HEIGHT, this.width, this.height);

        if (!customCapeEntries.isEmpty()) {
            for (int i = 0; i < customCapeEntries.size(); i++) {
                // Custom cards fill rows from the top. Example: index 4 is row 1, column 1, drawn
                // at startX + 155 and startY + 185 - scrollOffset.
                int row = i / CAPES_PER_ROW;
                int col = i % CAPES_PER_ROW;
                int capeTop = startY + row * (CAPE_HEIGHT + CAPE_MARGIN) - scrollOffset;
                int capeBottom = capeTop + CAPE_HEIGHT;
                if (capeBottom <= windowTop || capeTop >= windowBottom) continue;
                int x = startX + col * (CAPE_WIDTH + CAPE_MARGIN);
                renderCustomCapeEntry(guiGraphics, customCapeEntries.get(i), x, capeTop, mouseX, mouseY);
            }

            // Ceiling division gives the row count, so 4 custom capes take 2 rows. The divider
            // sits 12 pixels into the DIVIDER_HEIGHT band below them and is drawn while within 20
            // pixels of the window.
            int customRows = (customCapeEntries.size() + CAPES_PER_ROW - 1) / CAPES_PER_ROW;
            int dividerCenterY = startY + customRows * (CAPE_HEIGHT + CAPE_MARGIN) - scrollOffset + 12;
            if (dividerCenterY > windowTop - 20 && dividerCenterY < windowBottom + 20) {
                int dividerLeft = startX;
                int dividerRight = startX + gridWidth - CAPE_MARGIN;
                guiGraphics.drawCenteredString(this.font, "Cape Library", (dividerLeft + dividerRight) / 2, dividerCenterY - 4, 0xFF888888);
                // The two lines stop half the label width plus 8 pixels from the centre, which
                // leaves a gap around the text.
                int textHalfWidth = this.font.width("Cape Library") / 2 + 8;
                guiGraphics.hLine(dividerLeft, (dividerLeft + dividerRight) / 2 - textHalfWidth, dividerCenterY, 0xFF444444);
                guiGraphics.hLine((dividerLeft + dividerRight) / 2 + textHalfWidth, dividerRight, dividerCenterY, 0xFF444444);
            }
        }

        for (int i = 0; i < capeEntries.size(); i++) {
            int row = i / CAPES_PER_ROW;
            int col = i % CAPES_PER_ROW;
            // Library rows start after the custom section, so customHeight shifts every library
            // card down by the same amount.
            int capeTop = startY + customHeight + row * (CAPE_HEIGHT + CAPE_MARGIN) - scrollOffset;
            int capeBottom = capeTop + CAPE_HEIGHT;

            boolean isVisible = capeBottom > windowTop && capeTop < windowBottom;

            if (isVisible) {
                int x = startX + col * (CAPE_WIDTH + CAPE_MARGIN);
                renderCapeEntry(guiGraphics, capeEntries.get(i), x, capeTop, mouseX, mouseY);
            }
        }

        guiGraphics.disableScissor();

        // The bar only appears when the content is taller than the window, which also keeps
        // maxScroll above 0 inside renderScrollBar.
        if (totalGridHeight > visibleHeight) {
            renderScrollBar(guiGraphics, startY, visibleHeight, totalGridHeight, mouseX, mouseY);
        }

        // The loading text only appears for an empty first page; other pages show the grid area
        // blank while loading.
        if (isLoading && capeEntries.isEmpty() && currentPage == 1) {
            guiGraphics.drawCenteredString(this.font, "Loading capes...", this.width / 2, startY + visibleHeight / 2, 0xFFFFFF);
        } else if (capeEntries.isEmpty() && !isLoading) {
            String emptyMessage = searchQuery.isEmpty()
                    ? "No capes found"
                    : "No capes found for \"" + searchQuery + "\"";
            guiGraphics.drawCenteredString(this.font, emptyMessage, this.width / 2, startY + visibleHeight / 2, 0xFFFFFF);
        }

        super.render(guiGraphics, mouseX, mouseY, partialTick);
    }

    /**
     * Draws one library card. Its colours differ when its hash is the equipped library cape. Then
     * it draws a 100-pixel checkerboard preview with the thumbnail or an hourglass, the favourite
     * star, the title, the use count, and a hover overlay with a tooltip.
     */
    private void renderCapeEntry(GuiGraphics guiGraphics, CapeEntry entry, int x, int y, int mouseX, int mouseY) {
        boolean isCurrentCape = entry.hash.equals(currentCapeHash);

        int backgroundColor = isCurrentCape ? 0xAA2D4D2D : 0xAA2D2D2D;
        int borderColor = isCurrentCape ? 0xFF55AA55 : 0xFF555555;

        guiGraphics.fill(x, y, x + CAPE_WIDTH, y + CAPE_HEIGHT, backgroundColor);
        guiGraphics.renderOutline(x, y, CAPE_WIDTH, CAPE_HEIGHT, borderColor);

        int previewSize = 100;
        int previewX = x + (CAPE_WIDTH - previewSize) / 2;
        int previewY = y + 10;

        drawCheckerboard(guiGraphics, previewX, previewY, previewSize, previewSize);

        ResourceLocation texture = currentPageTextures.get(entry.hash);
        // The hourglass covers both a pending load and a failed one, since both lack a usable
        // texture.
        if (texture != null && texture != MissingTextureAtlasSprite.getLocation()) {
            renderCapeThumbnail(guiGraphics, texture, textureDimensions.get(entry.hash),
                    previewX, previewY, previewSize);
        } else {
            guiGraphics.drawCenteredString(this.font, "⏳", previewX + previewSize / 2, previewY + previewSize / 2 - 4, 0xFFFFFF);
        }

        guiGraphics.renderOutline(previewX, previewY, previewSize, previewSize, 0xFFFFFFFF);

        // Favourite state is read from SimpleConfig on every frame, so a toggle shows at once
        // without rebuilding the list.
        boolean isFavorite = SimpleConfig.isFavorite(entry.hash);
        boolean starHovered = isOverStar(mouseX, mouseY, x, y);
        String starGlyph = isFavorite ? "★" : "☆";
        int starColor = isFavorite ? 0xFFFFD700 : (starHovered ? 0xFFFFFFFF : 0xFFAAAAAA);
        guiGraphics.drawString(this.font, starGlyph, starX(x), starY(y), starColor, false);

        // Titles longer than 18 characters are cut to 18 plus "..."; the full title stays in the
        // tooltip.
        String displayTitle = isLoading ? "Loading..." :
                entry.title.length() > 18 ? entry.title.substring(0, 18) + "..." : entry.title;
        guiGraphics.drawCenteredString(this.font, displayTitle, x + CAPE_WIDTH/2, y + previewSize + 25,
                isLoading ? 0xFFAA00 : 0xFFFFFF);

        String downloadsText = isLoading ? "..." : "⬇ " + formatNumber(entry.downloads);
        guiGraphics.drawCenteredString(this.font, downloadsText, x + CAPE_WIDTH/2, y + previewSize + 45,
                isLoading ? 0xFFAA00 : 0xAAAAAA);

        // The top edge is raised to HEADER_HEIGHT, so the part of a card hidden under the header
        // never counts as hovered.
        boolean isMouseOverCape = mouseX >= x && mouseX <= x + CAPE_WIDTH &&
                mouseY >= Math.max(y, HEADER_HEIGHT) && mouseY <= y + CAPE_HEIGHT;
        if (isMouseOverCape) {
            guiGraphics.fill(x, y, x + CAPE_WIDTH, y + CAPE_HEIGHT, 0x44FFFFFF);

            if (mouseY > HEADER_HEIGHT && !isLoading) {
                List<Component> tooltip = new ArrayList<>();
                tooltip.add(Component.literal(entry.title));
                tooltip.add(Component.literal("Downloads: " + entry.downloads));
                if (!entry.tags.isEmpty()) {
                    tooltip.add(Component.literal("Tags: " + entry.tags));
                }
                // The action line follows the same order as mouseClicked: star first, then unequip
                // for the worn cape, otherwise equip.
                if (starHovered) {
                    tooltip.add(Component.literal(isFavorite ? "Click to unfavorite" : "Click to favorite"));
                } else if (isCurrentCape) {
                    tooltip.add(Component.literal("Currently equipped"));
                    tooltip.add(Component.literal("Click to unequip"));
                } else {
                    tooltip.add(Component.literal("Click to equip"));
                }
                guiGraphics.renderComponentTooltip(this.font, tooltip, mouseX, mouseY);
            }
        }
    }

    /**
     * Scales the whole source uniformly to fit the square preview and centres it. Example: a 64 x
     * 32 image in a 100-pixel preview gets scale min(1.5625, 3.125) = 1.5625 and is drawn 100 x
     * 50, 25 pixels down. Without stored dimensions the image is taken as previewSize square.
     */
    private void renderCapeThumbnail(GuiGraphics guiGraphics, ResourceLocation texture, int[] dimensions, int previewX, int previewY, int previewSize) {
        int fullWidth = dimensions != null ? dimensions[0] : previewSize;
        int fullHeight = dimensions != null ? dimensions[1] : previewSize;

        float scale = Math.min((float) previewSize / fullWidth, (float) previewSize / fullHeight);
        int destWidth = Math.max(1, Math.round(fullWidth * scale));
        int destHeight = Math.max(1, Math.round(fullHeight * scale));

        int destX = previewX + (previewSize - destWidth) / 2;
        int destY = previewY + (previewSize - destHeight) / 2;

        RenderSystem.setShaderTexture(0, texture);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();

        guiGraphics.pose().pushPose();
        guiGraphics.pose().translate(destX, destY, 0.0f);
        guiGraphics.pose().scale(scale, scale, 1.0f);

        // Draws the full texture at its own size; the pose scale applied above shrinks or
        // stretches it to destWidth by destHeight.
        guiGraphics.blit(texture, 0, 0, 0.0f, 0.0f, fullWidth, fullHeight, fullWidth, fullHeight);

        guiGraphics.pose().popPose();

        RenderSystem.disableBlend();
    }

    /**
     * Fills 8-pixel squares, shading each by the parity of its column plus row index, and cuts the
     * last row and column at the edge. A 100-pixel preview gets 13 columns, the last 4 pixels
     * wide.
     */
    private void drawCheckerboard(GuiGraphics guiGraphics, int x, int y, int width, int height) {
        int checkerSize = 8;
        for (int cy = 0; cy < height; cy += checkerSize) {
            for (int cx = 0; cx < width; cx += checkerSize) {
                boolean isDark = ((cx / checkerSize) + (cy / checkerSize)) % 2 == 0;
                int color = isDark ? 0xFF444444 : 0xFF666666;
                guiGraphics.fill(x + cx, y + cy,
                        Math.min(x + cx + checkerSize, x + width),
                        Math.min(y + cy + checkerSize, y + height),
                        color);
            }
        }
    }

    /**
     * Handle length is the visible share of the content, at least 20 pixels. Example: 386 visible
     * of 2429 gives 61 pixels, and the handle's top moves through the remaining 325 pixels in step
     * with scrollOffset / maxScroll.
     */
    private void renderScrollBar(GuiGraphics guiGraphics, int startY, int visibleHeight, int totalGridHeight, int mouseX, int mouseY) {
        int scrollBarWidth = 6;
        int scrollBarX = width - scrollBarWidth - 5;
        int scrollBarHeight = Math.max(20, (int)((float)visibleHeight / totalGridHeight * visibleHeight));

        int maxScroll = totalGridHeight - visibleHeight;
        int scrollBarY = startY + (int)((float)scrollOffset / maxScroll * (visibleHeight - scrollBarHeight));

        guiGraphics.fill(scrollBarX, startY, scrollBarX + scrollBarWidth, startY + visibleHeight, 0x66FFFFFF);

        int handleColor = isDraggingScrollbar ? 0xFF8888FF : 0xFFFFFFFF;
        guiGraphics.fill(scrollBarX, scrollBarY, scrollBarX + scrollBarWidth, scrollBarY + scrollBarHeight, handleColor);

        boolean isMouseOverTrack = mouseX >= scrollBarX && mouseX <= scrollBarX + scrollBarWidth &&
                mouseY >= startY && mouseY <= startY + visibleHeight;
        // While hovered and not being dragged, the handle is redrawn in a hover colour over its
        // normal fill.
        if (isMouseOverTrack && !isDraggingScrollbar) {
            guiGraphics.fill(scrollBarX, scrollBarY, scrollBarX + scrollBarWidth, scrollBarY + scrollBarHeight, 0xFFAAAAAA);
        }
    }

    /**
     * List.sort is stable, so favourites move to the front while each group keeps the API or cache
     * order.
     */
    private void sortFavoritesFirst() {
        capeEntries.sort((a, b) -> Boolean.compare(
                SimpleConfig.isFavorite(b.hash),
                SimpleConfig.isFavorite(a.hash)));
    }

    /**
     * Re-sorting right away moves the card at once; its old slot is taken by whatever follows.
     */
    private void toggleFavorite(CapeEntry entry) {
        SimpleConfig.toggleFavorite(entry.hash);
        sortFavoritesFirst();
    }

    /**
     * Places the star from the filled glyph's width for both glyphs, so it does not shift when
     * toggled.
     */
    private int starX(int cardX) {
        return cardX + CAPE_WIDTH - STAR_MARGIN - this.font.width("★");
    }

    private int starY(int cardTop) {
        return cardTop + STAR_MARGIN;
    }

    /**
     * The hit box is square, lineHeight on each side, widened by the padding. With a line height
     * of 9 it runs from sx - 3 to sx + 12.
     */
    private boolean isOverStar(double mouseX, double mouseY, int cardX, int cardTop) {
        int sx = starX(cardX), sy = starY(cardTop);
        int glyphSize = this.font.lineHeight;
        return mouseX >= sx - STAR_HIT_PADDING && mouseX <= sx + glyphSize + STAR_HIT_PADDING
                && mouseY >= sy - STAR_HIT_PADDING && mouseY <= sy + glyphSize + STAR_HIT_PADDING;
    }

    /**
     * Compares hashes position by position, so the same capes in a new order count as a change and
     * rewrite the cache.
     */
    private static boolean sameCapeHashes(List<SimpleConfig.CapeEntryData> a, List<SimpleConfig.CapeEntryData> b) {
        if (a.size() != b.size()) return false;
        for (int i = 0; i < a.size(); i++) {
            if (!Objects.equals(a.get(i).hash, b.get(i).hash)) return false;
        }
        return true;
    }

    /**
     * Example: 4 custom capes take 2 rows, 2 * 185 + 24 = 394 pixels; with none the section and
     * its divider take 0.
     */
    private int computeCustomSectionHeight() {
        if (customCapeEntries.isEmpty()) return 0;
        int rows = (customCapeEntries.size() + CAPES_PER_ROW - 1) / CAPES_PER_ROW;
        return rows * (CAPE_HEIGHT + CAPE_MARGIN) + DIVIDER_HEIGHT;
    }

    private int computeLibraryRows() {
        return (capeEntries.size() + CAPES_PER_ROW - 1) / CAPES_PER_ROW;
    }

    /**
     * Shared by render, mouseClicked, mouseDragged and mouseScrolled, so scroll limits agree
     * everywhere.
     */
    private int computeTotalGridHeight() {
        return computeCustomSectionHeight() + computeLibraryRows() * (CAPE_HEIGHT + CAPE_MARGIN);
    }

    /**
     * Favourite keys for custom capes get a "custom:" prefix, which keeps them apart from library
     * hashes in the same favourite set. Textures of capes that left the registry are then
     * released.
     */
    private void refreshCustomCapes() {
        customCapeEntries = new ArrayList<>(CustomCapeRegistry.getAll());
        customCapeEntries.sort((a, b) -> Boolean.compare(
                SimpleConfig.isFavorite(customFavoriteKey(b.name)),
                SimpleConfig.isFavorite(customFavoriteKey(a.name))));
        pruneCustomCapeTextures();
    }

    /**
     * Removes map entries whose name is no longer listed and releases their registered textures.
     * Dimensions go too, while pending decodes in loadingCustomTextures are left to finish.
     */
    private void pruneCustomCapeTextures() {
        TextureManager textureManager = Minecraft.getInstance().getTextureManager();
        Set<String> validNames = new HashSet<>();
        for (CustomCape cape : customCapeEntries) validNames.add(cape.name);
        customCapeTextures.keySet().removeIf(name -> {
            if (validNames.contains(name)) return false;
            ResourceLocation tex = customCapeTextures.get(name);
            if (tex != null && tex != MissingTextureAtlasSprite.getLocation()) {
                textureManager.release(tex);
            }
            customCapeTextureDimensions.remove(name);
            return true;
        });
    }

    private static String customFavoriteKey(String name) {
        return "custom:" + name;
    }

    /**
     * Edges are inclusive, so a 16-pixel icon answers over 17 pixels in each direction.
     */
    private boolean isOverRect(double mouseX, double mouseY, int rx, int ry, int rw, int rh) {
        return mouseX >= rx && mouseX <= rx + rw && mouseY >= ry && mouseY <= ry + rh;
    }

    /**
     * Draws one custom card: an 80-pixel preview loaded lazily from the cape's Base64 image, the
     * star, name and "Custom cape" label, and share and delete icons. The icon tooltips take
     * precedence over the card tooltip.
     */
    private void renderCustomCapeEntry(GuiGraphics guiGraphics, CustomCape cape, int x, int y, int mouseX, int mouseY) {
        boolean isCurrentCape = currentCapeIsCustom && cape.name.equals(currentCapeCustomName);

        int backgroundColor = isCurrentCape ? 0xAA2D4D2D : 0xAA2D2D40;
        int borderColor = isCurrentCape ? 0xFF55AA55 : 0xFF5B5BAA;

        guiGraphics.fill(x, y, x + CAPE_WIDTH, y + CAPE_HEIGHT, backgroundColor);
        guiGraphics.renderOutline(x, y, CAPE_WIDTH, CAPE_HEIGHT, borderColor);

        int previewSize = 80;
        int previewX = x + (CAPE_WIDTH - previewSize) / 2;
        int previewY = y + 8;

        drawCheckerboard(guiGraphics, previewX, previewY, previewSize, previewSize);

        // The first call starts a decode and returns null, so the hourglass shows for a frame or
        // more until the texture is registered.
        ResourceLocation texture = resolveCustomCapeTexture(cape);
        if (texture != null && texture != MissingTextureAtlasSprite.getLocation()) {
            renderCapeThumbnail(guiGraphics, texture, customCapeTextureDimensions.get(cape.name),
                    previewX, previewY, previewSize);
        } else {
            guiGraphics.drawCenteredString(this.font, "⏳", previewX + previewSize / 2, previewY + previewSize / 2 - 4, 0xFFFFFF);
        }

        guiGraphics.renderOutline(previewX, previewY, previewSize, previewSize, 0xFFFFFFFF);

        boolean isFavorite = SimpleConfig.isFavorite(customFavoriteKey(cape.name));
        boolean starHovered = isOverStar(mouseX, mouseY, x, y);
        String starGlyph = isFavorite ? "★" : "☆";
        int starColor = isFavorite ? 0xFFFFD700 : (starHovered ? 0xFFFFFFFF : 0xFFAAAAAA);
        guiGraphics.drawString(this.font, starGlyph, starX(x), starY(y), starColor, false);

        String displayTitle = cape.name.length() > 18 ? cape.name.substring(0, 18) + "..." : cape.name;
        guiGraphics.drawCenteredString(this.font, displayTitle, x + CAPE_WIDTH / 2, previewY + previewSize + 8, 0xFFFFFF);

        guiGraphics.drawCenteredString(this.font, "Custom cape", x + CAPE_WIDTH / 2, previewY + previewSize + 20, 0xAAAAFF);

        // Icons sit 6 pixels above the card bottom: y + 148, with share at x + 10 and delete at x
        // + 114. mouseClicked uses the same numbers.
        int iconY = y + CAPE_HEIGHT - CUSTOM_ICON_SIZE - 6;
        int shareX = x + 10;
        int deleteX = x + CAPE_WIDTH - CUSTOM_ICON_SIZE - 10;
        boolean shareHovered = isOverRect(mouseX, mouseY, shareX, iconY, CUSTOM_ICON_SIZE, CUSTOM_ICON_SIZE);
        boolean deleteHovered = isOverRect(mouseX, mouseY, deleteX, iconY, CUSTOM_ICON_SIZE, CUSTOM_ICON_SIZE);
        if (shareHovered) {
            guiGraphics.fill(shareX - 2, iconY - 2, shareX + CUSTOM_ICON_SIZE + 2, iconY + CUSTOM_ICON_SIZE + 2, 0x33FFFFFF);
        }
        guiGraphics.blitSprite(SHARE_TEXTURE, shareX, iconY, CUSTOM_ICON_SIZE, CUSTOM_ICON_SIZE);
        if (deleteHovered) {
            guiGraphics.fill(deleteX - 2, iconY - 2, deleteX + CUSTOM_ICON_SIZE + 2, iconY + CUSTOM_ICON_SIZE + 2, 0x33FFFFFF);
        }
        guiGraphics.blitSprite(CLOSE_TEXTURE, deleteX, iconY, CUSTOM_ICON_SIZE, CUSTOM_ICON_SIZE);

        boolean isMouseOverCape = mouseX >= x && mouseX <= x + CAPE_WIDTH &&
                mouseY >= Math.max(y, HEADER_HEIGHT) && mouseY <= y + CAPE_HEIGHT;
        if (shareHovered) {
            guiGraphics.renderTooltip(this.font, Component.literal("Share this cape"), mouseX, mouseY);
        } else if (deleteHovered) {
            guiGraphics.renderTooltip(this.font, Component.literal("Delete this cape"), mouseX, mouseY);
        } else if (isMouseOverCape) {
            guiGraphics.fill(x, y, x + CAPE_WIDTH, y + CAPE_HEIGHT, 0x22FFFFFF);
            if (mouseY > HEADER_HEIGHT) {
                List<Component> tooltip = new ArrayList<>();
                tooltip.add(Component.literal(cape.name));
                tooltip.add(Component.literal("Custom cape"));
                if (starHovered) {
                    tooltip.add(Component.literal(isFavorite ? "Click to unfavorite" : "Click to favorite"));
                } else if (isCurrentCape) {
                    tooltip.add(Component.literal("Currently equipped"));
                    tooltip.add(Component.literal("Click to unequip"));
                } else {
                    tooltip.add(Component.literal("Click to equip"));
                }
                guiGraphics.renderComponentTooltip(this.font, tooltip, mouseX, mouseY);
            }
        }
    }

    /**
     * Returns the registered texture or placeholder, or null while a decode is pending. Base64
     * decoding runs on a worker, and image decoding and registration run on the client thread. A
     * failure at either stage stores the placeholder, so a broken image is not retried until it is
     * pruned or cleared.
     */
    private ResourceLocation resolveCustomCapeTexture(CustomCape cape) {
        ResourceLocation cached = customCapeTextures.get(cape.name);
        if (cached != null) return cached;
        if (loadingCustomTextures.containsKey(cape.name)) return null;

        loadingCustomTextures.put(cape.name, true);

        new Thread(() -> {
            try {
                byte[] imageData = Base64.getDecoder().decode(cape.imageBase64);

                this.minecraft.execute(() -> {
                    try {
                        NativeImage sourceImage = NativeImage.read(new ByteArrayInputStream(imageData));
                        int w = sourceImage.getWidth();
                        int h = sourceImage.getHeight();
                        NativeImage rgbaImage = new NativeImage(w, h, false);
                        for (int y = 0; y < h; y++) {
                            for (int x = 0; x < w; x++) {
                                rgbaImage.setPixelRGBA(x, y, sourceImage.getPixelRGBA(x, y));
                            }
                        }
                        sourceImage.close();

                        DynamicTexture dynamicTexture = new DynamicTexture(rgbaImage);
                        ResourceLocation textureId = ResourceLocation.fromNamespaceAndPath("capelib",
                                "custom_cape_preview_" + Integer.toHexString(cape.name.hashCode()) + "_" + System.currentTimeMillis());
                        Minecraft.getInstance().getTextureManager().register(textureId, dynamicTexture);

                        customCapeTextures.put(cape.name, textureId);
                        customCapeTextureDimensions.put(cape.name, new int[]{w, h});
                    } catch (Exception e) {
                        customCapeTextures.put(cape.name, MissingTextureAtlasSprite.getLocation());
                    } finally {
                        loadingCustomTextures.remove(cape.name);
                    }
                });
            } catch (Exception e) {
                this.minecraft.execute(() -> {
                    customCapeTextures.put(cape.name, MissingTextureAtlasSprite.getLocation());
                    loadingCustomTextures.remove(cape.name);
                });
            }
        }).start();

        return null;
    }

    /**
     * Equips a custom cape locally with its Base64 image and sends the decoded bytes through
     * CapeSyncPacket. It then updates this screen's view of the worn cape and runs init to rebuild
     * the header. Without a player nothing happens.
     */
    private void selectCustomCape(CustomCape cape) {
        Player player = Minecraft.getInstance().player;
        if (player != null) {
            UUID playerUUID = player.getUUID();
            CapeRegistry.setMyCustomCape(playerUUID, cape.name, cape.imageBase64);

            byte[] textureBytes = Base64.getDecoder().decode(cape.imageBase64);
            CapeSyncPacket.updateMyCustomCape(playerUUID, cape.name, textureBytes);

            player.sendSystemMessage(Component.literal("Cape '" + cape.name + "' equipped!"));

            hasCurrentCape = true;
            currentCapeIsCustom = true;
            currentCapeCustomName = cape.name;
            currentCapeHash = null;

            // init then rebuilds the header with the remove button, because hasCurrentCape is now
            // true.
            ensureRemoveCapeButton();
            this.init();
        }
    }

    /**
     * Builds the remove button at the same spot init uses, if it does not exist yet, and makes it
     * visible and active.
     */
    private void ensureRemoveCapeButton() {
        if (removeCapeButton == null) {
            removeCapeButton = new ImageButton(
                    BUTTON_MARGIN + BUTTON_SIZE + BUTTON_MARGIN, 5,
                    BUTTON_SIZE, BUTTON_SIZE,
                    DELETE_CAPE_SPRITES,
                    button -> {
                        if (canClick()) {
                            removeCurrentCape();
                        }
                    },
                    Component.literal("Remove current cape")
            );
            this.addRenderableWidget(removeCapeButton);
        }
        removeCapeButton.visible = true;
        removeCapeButton.active = true;
    }

    /**
     * Builds a share code from the name and the decoded image bytes and opens the share screen
     * with this one as its parent.
     */
    private void openShareScreen(CustomCape cape) {
        byte[] imageBytes = Base64.getDecoder().decode(cape.imageBase64);
        String code = CapeCodeUtil.encode(cape.name, imageBytes);
        this.minecraft.setScreen(new ShareCapeCodeScreen(this, cape.name, code));
    }

    /**
     * On confirm, removes the cape from the registry and unequips it if it is the worn one.
     * refreshCustomCapes then drops its card and texture. Both answers come back to this instance.
     */
    private void confirmDeleteCustomCape(CustomCape cape) {
        Component title = Component.literal("Delete Custom Cape");
        Component message = Component.literal("Delete '" + cape.name + "'?\n\nThis can't be undone unless you've saved its share code.");

        ConfirmScreen confirmScreen = new ConfirmScreen(
                confirmed -> {
                    if (confirmed) {
                        CustomCapeRegistry.remove(cape.name);
                        if (currentCapeIsCustom && cape.name.equals(currentCapeCustomName)) {
                            removeCurrentCape();
                        }
                        refreshCustomCapes();
                    }
                    this.minecraft.setScreen(this);
                },
                title,
                message,
                Component.literal("Yes, Delete"),
                Component.literal("Cancel")
        );

        this.minecraft.setScreen(confirmScreen);
    }

    /**
     * Examples: 999 stays "999", 1500 becomes "1.5K" and 2345678 becomes "2.3M".
     */
    private String formatNumber(int number) {
        if (number >= 1000000) {
            return String.format("%.1fM", number / 1000000.0);
        } else if (number >= 1000) {
            return String.format("%.1fK", number / 1000.0);
        }
        return String.valueOf(number);
    }

    /**
     * Widgets get the click first, then the scrollbar, then the cards. startY, visibleHeight and
     * customHeight are worked out as render does, so hits land on what is drawn.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        boolean buttonClicked = super.mouseClicked(mouseX, mouseY, button);
        if (buttonClicked) {
            return true;
        }

        int startY = HEADER_HEIGHT + 10;

        int visibleHeight = height - HEADER_HEIGHT - 20;
        int customHeight = computeCustomSectionHeight();
        int totalGridHeight = computeTotalGridHeight();

        if (totalGridHeight > visibleHeight) {
            int scrollBarWidth = 6;
            int scrollBarX = width - scrollBarWidth - 5;
            int scrollBarHeight = Math.max(20, (int)((float)visibleHeight / totalGridHeight * visibleHeight));
            int maxScroll = totalGridHeight - visibleHeight;
            int scrollBarY = startY + (int)((float)scrollOffset / maxScroll * (visibleHeight - scrollBarHeight));

            boolean isMouseOverScrollBar = mouseX >= scrollBarX && mouseX <= scrollBarX + scrollBarWidth &&
                    mouseY >= scrollBarY && mouseY <= scrollBarY + scrollBarHeight;

            boolean isMouseOverTrack = mouseX >= scrollBarX && mouseX <= scrollBarX + scrollBarWidth &&
                    mouseY >= startY && mouseY <= startY + visibleHeight;

            // A press on the handle starts a drag. A press elsewhere on the track jumps, turning
            // the click's share of the track into the same share of maxScroll. Example: 193 pixels
            // into a 386-pixel track with maxScroll 2043 gives 1021.
            if (button == 0 && isMouseOverTrack) {
                if (isMouseOverScrollBar) {
                    isDraggingScrollbar = true;
                    scrollBarDragStartY = (int)mouseY;
                    scrollOffsetDragStart = scrollOffset;
                } else {
                    int clickPosition = (int)mouseY - startY;
                    float proportion = (float)clickPosition / visibleHeight;
                    scrollOffset = (int)(proportion * (totalGridHeight - visibleHeight));
                    scrollOffset = Math.max(0, Math.min(scrollOffset, totalGridHeight - visibleHeight));
                }
                return true;
            }
        }

        // Card clicks need the left button, the pointer below the header, an accepted cooldown and
        // no running load.
        if (button == 0 && mouseY > HEADER_HEIGHT && canClick() && !isLoading) {
            int gridWidth = CAPES_PER_ROW * (CAPE_WIDTH + CAPE_MARGIN);
            int startX = width / 2 - gridWidth / 2 + 7;
            int windowTop = startY;
            int windowBottom = height;

            for (int i = 0; i < customCapeEntries.size(); i++) {
                int row = i / CAPES_PER_ROW;
                int col = i % CAPES_PER_ROW;
                int capeTop = startY + row * (CAPE_HEIGHT + CAPE_MARGIN) - scrollOffset;
                int capeBottom = capeTop + CAPE_HEIGHT;
                boolean isVisible = capeBottom > windowTop && capeTop < windowBottom;
                if (!isVisible) continue;

                int x = startX + col * (CAPE_WIDTH + CAPE_MARGIN);
                int visibleCapeTop = Math.max(capeTop, HEADER_HEIGHT);
                CustomCape cape = customCapeEntries.get(i);

                // The star is checked before the card body, so favouriting a card does not also
                // equip it.
                if (isOverStar(mouseX, mouseY, x, capeTop)) {
                    SimpleConfig.toggleFavorite(customFavoriteKey(cape.name));
                    refreshCustomCapes();
                    return true;
                }

                int iconY = capeTop + CAPE_HEIGHT - CUSTOM_ICON_SIZE - 6;
                int shareX = x + 10;
                int deleteX = x + CAPE_WIDTH - CUSTOM_ICON_SIZE - 10;

                // Icons are checked before the body for the same reason; each action returns at
                // once.
                if (isOverRect(mouseX, mouseY, shareX, iconY, CUSTOM_ICON_SIZE, CUSTOM_ICON_SIZE)) {
                    openShareScreen(cape);
                    return true;
                }
                if (isOverRect(mouseX, mouseY, deleteX, iconY, CUSTOM_ICON_SIZE, CUSTOM_ICON_SIZE)) {
                    confirmDeleteCustomCape(cape);
                    return true;
                }

                // Clicking the worn custom cape unequips it, and clicking any other equips it.
                if (mouseX >= x && mouseX <= x + CAPE_WIDTH && mouseY >= visibleCapeTop && mouseY <= capeBottom) {
                    if (currentCapeIsCustom && cape.name.equals(currentCapeCustomName)) {
                        removeCurrentCape();
                    } else {
                        selectCustomCape(cape);
                    }
                    return true;
                }
            }

            for (int i = 0; i < capeEntries.size(); i++) {
                int row = i / CAPES_PER_ROW;
                int col = i % CAPES_PER_ROW;
                int capeTop = startY + customHeight + row * (CAPE_HEIGHT + CAPE_MARGIN) - scrollOffset;
                int capeBottom = capeTop + CAPE_HEIGHT;
                boolean isVisible = capeBottom > windowTop && capeTop < windowBottom;
                if (!isVisible) continue;

                int x = startX + col * (CAPE_WIDTH + CAPE_MARGIN);
                int visibleCapeTop = Math.max(capeTop, HEADER_HEIGHT);

                if (isOverStar(mouseX, mouseY, x, capeTop)) {
                    toggleFavorite(capeEntries.get(i));
                    return true;
                }

                // Clicking the worn library cape unequips it, and clicking any other equips it;
                // visibleCapeTop ignores the part under the header.
                if (mouseX >= x && mouseX <= x + CAPE_WIDTH && mouseY >= visibleCapeTop && mouseY <= capeBottom) {
                    CapeEntry clickedCape = capeEntries.get(i);
                    if (!currentCapeIsCustom && clickedCape.hash.equals(currentCapeHash)) {
                        removeCurrentCape();
                    } else {
                        selectCape(clickedCape);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Ends a scrollbar drag and consumes the release; other releases go to the widgets.
     */
    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (button == 0 && isDraggingScrollbar) {
            isDraggingScrollbar = false;
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    /**
     * Moves the offset by the pointer's travel since the press, scaled from track pixels to
     * content pixels and clamped. Example: 77 pixels down on a 386-pixel track with maxScroll 2043
     * adds 407.
     */
    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (isDraggingScrollbar) {
            int startY = HEADER_HEIGHT + 10;
            int visibleHeight = height - HEADER_HEIGHT - 20;
            int totalGridHeight = computeTotalGridHeight();

            if (totalGridHeight > visibleHeight) {
                int mouseDeltaY = (int)mouseY - scrollBarDragStartY;
                float proportion = (float)mouseDeltaY / visibleHeight;
                scrollOffset = scrollOffsetDragStart + (int)(proportion * (totalGridHeight - visibleHeight));
                scrollOffset = Math.max(0, Math.min(scrollOffset, totalGridHeight - visibleHeight));
                return true;
            }
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    /**
     * Equips a library cape locally and through CapeSyncPacket by hash and title, updates this
     * screen's view of the worn cape and rebuilds the widgets. Without a player nothing happens.
     */
    private void selectCape(CapeEntry cape) {
        Player player = Minecraft.getInstance().player;
        if (player != null) {
            UUID playerUUID = player.getUUID();
            CapeRegistry.setMyCape(playerUUID, cape.hash, cape.title);
            CapeSyncPacket.updateMyCape(playerUUID, cape.hash, cape.title);

            player.sendSystemMessage(Component.literal("Cape '" + cape.title + "' equipped!"));

            hasCurrentCape = true;
            currentCapeHash = cape.hash;
            currentCapeIsCustom = false;
            currentCapeCustomName = null;

            ensureRemoveCapeButton();
            this.init();
        }
    }

    /**
     * Works only when a player exists and a cape is worn. It clears the registry, tells the sync
     * layer, hides the remove button and rebuilds the widgets.
     */
    private void removeCurrentCape() {
        Player player = Minecraft.getInstance().player;
        if (player != null && hasCurrentCape) {
            CapeRegistry.clearMyCape();
            CapeSyncPacket.removeMyCape(player.getUUID());

            player.sendSystemMessage(Component.literal("Cape removed!"));

            hasCurrentCape = false;
            currentCapeHash = null;
            currentCapeIsCustom = false;
            currentCapeCustomName = null;

            if (removeCapeButton != null) {
                removeCapeButton.visible = false;
                removeCapeButton.active = false;
            }
            this.init();
        }
    }

    /**
     * Empties the page cache, then loads the current page again. With the cache empty, loadCapes
     * falls through to the web.
     */
    private void clearCache() {
        SimpleConfig.clearCache();
        Player player = Minecraft.getInstance().player;
        if (player != null) {
            player.sendSystemMessage(Component.literal("Cache cleared!"));
        }
        loadCapes();
    }

    /**
     * Each wheel step moves 20 pixels, up when scrollY is positive, clamped to 0..maxScroll.
     * Scrolling is ignored over the header and while loading.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (!isLoading && mouseY > HEADER_HEIGHT) {
            int totalGridHeight = computeTotalGridHeight();
            int visibleHeight = height - HEADER_HEIGHT - 20;
            if (totalGridHeight > visibleHeight) {
                int maxScroll = totalGridHeight - visibleHeight;
                scrollOffset = (int) Math.max(0, Math.min(scrollOffset - scrollY * 20, maxScroll));
                return true;
            }
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    /**
     * One library card's data as parsed from the search response or restored from SimpleConfig.
     * For web entries id is set equal to hash.
     */
    private static class CapeEntry {
        String id;
        String hash;
        String title;
        int downloads;
        int type;
        String tags;
        boolean isFromCache = false;
    }

}
