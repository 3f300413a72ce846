/*
 * Builds a settings screen for the page cache. It holds a button that flips SimpleConfig's
 * savePages flag, read-only lines with the cached page count and cache file size, a Clear Cache
 * button guarded by a confirmation dialog, and Save and Cancel buttons that return to the screen
 * that opened it. Each change goes through SimpleConfig at the moment its button is pressed, so
 * leaving by either bottom button keeps the toggle as set. The statistics are read once in init
 * and change only when init runs again, as after a confirmed clear.
 */
package By.Solvaren.capelib.client.gui;

import By.Solvaren.capelib.SimpleConfig;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class CapeConfigScreen extends Screen {
    /**
     * The screen restored on Save, Cancel, Escape or after the dialog.
     */
    private final Screen parent;
    private Button toggleCacheButton;
    private Button saveButton;
    private Button cancelButton;
    private Button clearCacheButton;

    /**
     * These place the bottom buttons: Cancel spans centerX-155 to centerX-5 and Save spans
     * centerX+5 to centerX+155, leaving a 10-pixel gap.
     */
    private static final int BUTTON_WIDTH = 150;
    private static final int BUTTON_HEIGHT = 20;
    private static final int MARGIN = 10;

    public CapeConfigScreen(Screen parent) {
        super(Component.literal("CapeLib Config"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        super.init();

        // Rows are laid out relative to the centre. For a 240-pixel-high window, the toggle sits
        // at y 60, the three statistic lines at 95, 115 and 135, Clear Cache at 165 and the bottom
        // buttons at 200.
        int centerX = this.width / 2;
        int centerY = this.height / 2;

        // Cache toggle button
        int toggleY = centerY - 60;
        // The label comes from the current flag and is refreshed by toggleCache after each press.
        toggleCacheButton = Button.builder(getCacheStatusText(), button -> toggleCache())
                .bounds(centerX - 100, toggleY, 200, BUTTON_HEIGHT)
                .build();
        this.addRenderableWidget(toggleCacheButton);

        // Statistics display
        int statsY = toggleY + 35;
        this.addRenderableWidget(new StringWidget(centerX - 150, statsY, 300, BUTTON_HEIGHT,
                Component.literal("Cached Pages: ")
                        .withStyle(ChatFormatting.GRAY)
                        .append(Component.literal(String.valueOf(SimpleConfig.getCachedPagesCount()))
                                .withStyle(ChatFormatting.WHITE)),
                this.font));

        // Cache size
        long cacheSize = SimpleConfig.getCacheFileSize();
        // formatFileSize turns the byte count into a short string; a missing cache file shows as 0
        // B.
        String sizeText = formatFileSize(cacheSize);
        this.addRenderableWidget(new StringWidget(centerX - 150, statsY + 20, 300, BUTTON_HEIGHT,
                Component.literal("Cache Size: ")
                        .withStyle(ChatFormatting.GRAY)
                        .append(Component.literal(sizeText)
                                .withStyle(ChatFormatting.WHITE)),
                this.font));

        // Cache location info
        this.addRenderableWidget(new StringWidget(centerX - 150, statsY + 40, 300, BUTTON_HEIGHT,
                Component.literal("Location: config/capelib/cache.json")
                        .withStyle(ChatFormatting.GRAY),
                this.font));

        // Clear cache button
        int clearButtonY = statsY + 70;
        clearCacheButton = Button.builder(Component.literal("Clear Cache"), button -> clearCache())
                .bounds(centerX - 50, clearButtonY, 100, BUTTON_HEIGHT)
                .build();
        // Disabled when no page is cached; updateButtonStates below applies the same rule again
        // along with the colour.
        clearCacheButton.active = SimpleConfig.getCachedPagesCount() > 0;
        this.addRenderableWidget(clearCacheButton);

        // Bottom buttons
        int bottomButtonY = this.height - 40;

        // Cancel button
        cancelButton = Button.builder(Component.literal("Cancel"), button -> {
                    this.minecraft.setScreen(parent);
                })
                .bounds(centerX - BUTTON_WIDTH - MARGIN/2, bottomButtonY, BUTTON_WIDTH, BUTTON_HEIGHT)
                .build();
        this.addRenderableWidget(cancelButton);

        // Save button
        saveButton = Button.builder(Component.literal("Save"), button -> {
                    saveSettings();
                    this.minecraft.setScreen(parent);
                })
                .bounds(centerX + MARGIN/2, bottomButtonY, BUTTON_WIDTH, BUTTON_HEIGHT)
                .build();
        this.addRenderableWidget(saveButton);

        // Must run after clearCacheButton is built, because updateButtonStates dereferences it.
        updateButtonStates();
    }

    private Component getCacheStatusText() {
        if (SimpleConfig.isSavePagesEnabled()) {
            return Component.literal("Save viewed pages: ")
                    .append(Component.literal("Enabled").withStyle(ChatFormatting.GREEN));
        } else {
            return Component.literal("Save viewed pages: ")
                    .append(Component.literal("Disabled").withStyle(ChatFormatting.RED));
        }
    }

    private void toggleCache() {
        // The new state is read from SimpleConfig rather than from a field on this screen, and
        // setSavePages writes settings.json before the label is redrawn.
        boolean newState = !SimpleConfig.isSavePagesEnabled();
        SimpleConfig.setSavePages(newState);
        toggleCacheButton.setMessage(getCacheStatusText());
        updateButtonStates();

        // Show feedback
        if (this.minecraft.player != null) {
            // Chat feedback is only possible inside a world; from the title screen the player is
            // null and the toggle gives no message.
            Component message = newState ?
                    Component.literal("Cache enabled").withStyle(ChatFormatting.GREEN) :
                    Component.literal("Cache disabled").withStyle(ChatFormatting.RED);
            this.minecraft.player.sendSystemMessage(message);
        }
    }

    private void updateButtonStates() {
        boolean hasCache = SimpleConfig.getCachedPagesCount() > 0;
        boolean cacheEnabled = SimpleConfig.isSavePagesEnabled();

        // Only the page count decides whether clearing is possible; the enabled flag only picks
        // the colour.
        clearCacheButton.active = hasCache;

        // Visual indicator when cache is disabled but has data
        if (!cacheEnabled && hasCache) {
            // Yellow marks data still held while no new pages are being saved, for example after
            // disabling with 12 pages cached.
            clearCacheButton.setMessage(Component.literal("Clear Cache")
                    .withStyle(ChatFormatting.YELLOW));
        } else {
            clearCacheButton.setMessage(Component.literal("Clear Cache"));
        }
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Tooltips are drawn after super.render so they appear over the widgets.
        this.renderTransparentBackground(guiGraphics);

        // Title
        guiGraphics.drawCenteredString(this.font, this.title, this.width / 2, 20, 0xFFFFFF);

        // Widgets
        super.render(guiGraphics, mouseX, mouseY, partialTick);

        // Tooltips
        if (toggleCacheButton.isHovered()) {
            List<Component> tooltip = Arrays.asList(
                    Component.literal("Toggle whether visited cape pages are saved to disk"),
                    Component.literal("Enabled: Pages are cached permanently"),
                    Component.literal("Disabled: No new pages will be cached")
            );
            guiGraphics.renderComponentTooltip(this.font, tooltip, mouseX, mouseY);
        }

        // The active check hides the warning while there is nothing to clear.
        if (clearCacheButton.isHovered() && clearCacheButton.active) {
            List<Component> tooltip = Arrays.asList(
                    Component.literal("Permanently delete ALL cached data"),
                    Component.literal("This action cannot be undone!")
                            .withStyle(ChatFormatting.RED),
                    Component.literal("Cache file will be deleted")
            );
            guiGraphics.renderComponentTooltip(this.font, tooltip, mouseX, mouseY);
        }

        if (saveButton.isHovered()) {
            guiGraphics.renderTooltip(this.font,
                    Component.literal("Save settings and return"), mouseX, mouseY);
        }

        if (cancelButton.isHovered()) {
            guiGraphics.renderTooltip(this.font,
                    Component.literal("Discard changes and return"), mouseX, mouseY);
        }
    }

    /**
     * Each step divides by 1024; for example, 1536 bytes gives 1.5 KB and 5242880 gives 5.0 MB.
     * The int products stay within range, the largest being 1073741824.
     */
    private String formatFileSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format("%.1f KB", bytes / 1024.0);
        if (bytes < 1024 * 1024 * 1024) return String.format("%.1f MB", bytes / (1024.0 * 1024.0));
        return String.format("%.1f GB", bytes / (1024.0 * 1024.0 * 1024.0));
    }

    private void saveSettings() {
        try {
            // Settings are already saved through SimpleConfig as they're applied immediately
            if (this.minecraft.player != null) {
                this.minecraft.player.sendSystemMessage(Component.literal("CapeLib settings saved!")
                        .withStyle(ChatFormatting.GREEN));
            }
        } catch (Exception e) {
            if (this.minecraft.player != null) {
                this.minecraft.player.sendSystemMessage(Component.literal("Error saving settings!")
                        .withStyle(ChatFormatting.RED));
            }
        }
    }

    /**
     * The page count in the message is taken when the dialog opens. The callback runs before the
     * dialog's own switch to its parent, so on Yes the stats are rebuilt first, and on No or
     * Escape this screen is simply shown again.
     */
    private void clearCache() {
        // Show confirmation dialog
        this.minecraft.setScreen(new ConfirmationScreen(this,
                Component.literal("Clear Cache?"),
                Component.literal("Are you sure you want to permanently delete ALL cached cape data?\n\n" +
                        "This will delete " + SimpleConfig.getCachedPagesCount() + " cached pages."),
                result -> {
                    if (result) {
                        // This also deletes every texture file through TextureDiskCache.clearAll.
                        SimpleConfig.clearCache();
                        if (this.minecraft.player != null) {
                            this.minecraft.player.sendSystemMessage(Component.literal("Cache permanently cleared!")
                                    .withStyle(ChatFormatting.GREEN));
                        }
                        // Refresh the screen to update cache stats
                        this.init();
                    }
                    // Runs for both answers. The dialog then sets its parent, which is this same
                    // screen, a second time.
                    this.minecraft.setScreen(this);
                }));
    }

    @Override
    public void onClose() {
        // Escape returns to the parent directly, with no chat message.
        this.minecraft.setScreen(parent);
    }

    /**
     * Simple confirmation dialog
     */
    private static class ConfirmationScreen extends Screen {
        private final Screen parent;
        /**
         * Kept apart from the title passed to super and drawn in red by render.
         */
        private final Component title;
        private final Component message;
        private final Consumer<Boolean> callback;

        /**
         * The callback receives true only from the Yes button; Cancel and Escape both pass false.
         */
        protected ConfirmationScreen(Screen parent, Component title, Component message, Consumer<Boolean> callback) {
            super(title);
            this.parent = parent;
            this.title = title;
            this.message = message;
            this.callback = callback;
        }

        @Override
        protected void init() {
            // Both 100-pixel buttons sit 20 pixels below the centre, spanning centerX-105 to
            // centerX-5 and centerX+5 to centerX+105.
            int centerX = this.width / 2;
            int centerY = this.height / 2;

            // Yes button
            this.addRenderableWidget(Button.builder(Component.literal("Yes, Clear Cache"), button -> {
                        this.callback.accept(true);
                        this.minecraft.setScreen(this.parent);
                    })
                    .bounds(centerX - 105, centerY + 20, 100, 20)
                    .build());

            // No button
            this.addRenderableWidget(Button.builder(Component.literal("Cancel"), button -> {
                        this.callback.accept(false);
                        this.minecraft.setScreen(this.parent);
                    })
                    .bounds(centerX + 5, centerY + 20, 100, 20)
                    .build());
        }

        @Override
        public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
            this.renderTransparentBackground(guiGraphics);

            guiGraphics.drawCenteredString(this.font, this.title, this.width / 2, 40, 0xFF5555);

            // Draw multi-line message
            String[] lines = this.message.getString().split("\n");
            for (int i = 0; i < lines.length; i++) {
                guiGraphics.drawCenteredString(this.font, lines[i], this.width / 2, 70 + i * 12, 0xFFFFFF);
            }

            // Widgets are drawn after the text, so the buttons cover it wherever they overlap.
            super.render(guiGraphics, mouseX, mouseY, partialTick);
        }

        @Override
        public void onClose() {
            // Closing with Escape counts as a refusal, so the callback still runs once on this
            // path too.
            this.callback.accept(false);
            this.minecraft.setScreen(this.parent);
        }
    }
}
