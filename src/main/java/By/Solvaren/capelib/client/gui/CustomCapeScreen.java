/*
 * A two-tab screen that adds capes to the library held by CustomCapeRegistry. On the ADD tab, each
 * edit to the code box runs onCodeChanged, which decodes the code with CapeCodeUtil and registers
 * a preview texture. On the CREATE tab, a background file dialog loads an image, re-encodes it as
 * PNG and previews it before it is saved under a typed name. init() rebuilds every widget from the
 * fields, so tab switches, picker results and save or add actions all end by calling it. Preview
 * textures are released when replaced and on close.
 */
package By.Solvaren.capelib.client.gui;

import By.Solvaren.capelib.CapeCodeUtil;
import By.Solvaren.capelib.Capelib;
import By.Solvaren.capelib.CustomCapeRegistry;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.ImageButton;
import net.minecraft.client.gui.components.WidgetSprites;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

/**
 * Full-screen GUI with two tabs:
 *   - ADD: paste a cape code, get a preview, confirm to add to your library.
 *   - CREATE: pick a local image file, name it, save it to your library.
 */
public class CustomCapeScreen extends Screen {

    /**
     * The same sprite is given for all four widget states, so the close button looks the same when
     * enabled, disabled or focused.
     */
    private static final ResourceLocation CLOSE_TEXTURE = ResourceLocation.fromNamespaceAndPath("capelib", "close");
    private static final WidgetSprites CLOSE_SPRITES = new WidgetSprites(CLOSE_TEXTURE, CLOSE_TEXTURE, CLOSE_TEXTURE, CLOSE_TEXTURE);

    private final Screen parent;

    /**
     * Picks which of initAddTab/initCreateTab and renderAddTab/renderCreateTab run; it survives
     * init(), so a resize keeps the current tab.
     */
    private enum Tab { ADD, CREATE }
    private Tab activeTab = Tab.ADD;

    // ====== ADD tab ======
    private EditBox codeInputBox;
    private Button addButton;
    /**
     * Set only by a successful decode; it gates the Add button and the preview card, and supplies
     * the name and bytes given to the registry.
     */
    private CapeCodeUtil.Decoded decodedPreview = null;
    private net.minecraft.network.chat.Component addStatus = null;
    private ResourceLocation addPreviewTexture = null;
    /**
     * Null whenever the preview image failed to decode or nothing is decoded; renderPreviewCard
     * then shows the placeholder glyph.
     */
    private int[] addPreviewDimensions = null; // { width, height }

    // ====== CREATE tab ======
    private EditBox nameInputBox;
    /**
     * Always PNG bytes, because the picker re-encodes whatever it reads; non-null means an image
     * is picked and Save is enabled.
     */
    private byte[] selectedImageBytes = null;
    private ResourceLocation createPreviewTexture = null;
    private int[] createPreviewDimensions = null;
    private net.minecraft.network.chat.Component createStatus = null;

    public CustomCapeScreen(Screen parent) {
        super(net.minecraft.network.chat.Component.literal("Custom Capes"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Clearing first lets init() be called again at any time without piling up duplicate
        // widgets.
        this.clearWidgets();

        // Tab switcher at the top (always present)
        int tabWidth = 160;
        int tabY = 24;
        this.addRenderableWidget(Button.builder(
                net.minecraft.network.chat.Component.literal("Add Custom Cape"),
                btn -> switchTab(Tab.ADD)
        ).bounds(this.width / 2 - tabWidth - 5, tabY, tabWidth, 20).build());
        this.addRenderableWidget(Button.builder(
                net.minecraft.network.chat.Component.literal("Create Custom Cape"),
                btn -> switchTab(Tab.CREATE)
        ).bounds(this.width / 2 + 5, tabY, tabWidth, 20).build());

        // Close button
        this.addRenderableWidget(new ImageButton(this.width - 25, 5, 20, 20, CLOSE_SPRITES,
                button -> this.onClose(),
                net.minecraft.network.chat.Component.literal("Close")));

        if (activeTab == Tab.ADD) {
            initAddTab();
        } else {
            initCreateTab();
        }
    }

    private void switchTab(Tab tab) {
        activeTab = tab;
        init();
    }

    // ============ ADD tab ============

    private void initAddTab() {
        int boxWidth = Math.min(420, this.width - 60);
        int boxY = 70;

        // A new EditBox is built on every init(), so the typed code is carried over from the old
        // box to survive tab switches and resizes.
        String previousValue = codeInputBox != null ? codeInputBox.getValue() : "";
        codeInputBox = new EditBox(
                this.font,
                this.width / 2 - boxWidth / 2, boxY,
                boxWidth, 20,
                net.minecraft.network.chat.Component.literal("Cape code")
        );
        // Cape codes carry a whole encoded image, so the box's length limit is lifted instead of
        // keeping the EditBox default.
        codeInputBox.setMaxLength(Integer.MAX_VALUE);
        codeInputBox.setHint(net.minecraft.network.chat.Component.literal("Paste a cape code here..."));
        // The value is set before the responder is attached, so it does not fire here; the
        // explicit call below rebuilds the preview instead.
        codeInputBox.setValue(previousValue);
        codeInputBox.setResponder(this::onCodeChanged);
        this.addRenderableWidget(codeInputBox);

        onCodeChanged(previousValue);

        Button addBtn = Button.builder(
                net.minecraft.network.chat.Component.literal("Add"),
                btn -> confirmAddCode()
        ).bounds(this.width / 2 - 50, boxY + 26, 100, 20).build();
        // addButton still points at the previous build's button when onCodeChanged runs above, so
        // the new button's state is set from decodedPreview here.
        addBtn.active = (decodedPreview != null);
        this.addButton = addBtn;
        this.addRenderableWidget(addBtn);
    }

    private void onCodeChanged(String text) {
        // Every branch below replaces the preview, so the one shown so far is released first.
        releasePreviewTexture(addPreviewTexture);
        // Null or whitespace-only input clears the preview and status silently instead of showing
        // a decode error.
        if (text == null || text.isBlank()) {
            decodedPreview = null;
            addPreviewTexture = null;
            addPreviewDimensions = null;
            addStatus = null;
            if (addButton != null) addButton.active = false;
            return;
        }

        try {
            decodedPreview = CapeCodeUtil.decode(text);
            addStatus = null;
            loadAddPreviewTexture(decodedPreview.imageBytes);
        } catch (IllegalArgumentException ex) {
            decodedPreview = null;
            addPreviewTexture = null;
            addPreviewDimensions = null;
            // The decoder's exception message becomes the red status line, so its wording is what
            // the user sees.
            addStatus = net.minecraft.network.chat.Component.literal(ex.getMessage()).withStyle(net.minecraft.ChatFormatting.RED);
        }
        if (addButton != null) addButton.active = (decodedPreview != null);
    }

    private void confirmAddCode() {
        if (decodedPreview == null) return;
        // The registry reports failure as a non-null message and success as null.
        String err = CustomCapeRegistry.add(decodedPreview.name, decodedPreview.imageBytes);
        net.minecraft.network.chat.Component status;
        if (err != null) {
            status = net.minecraft.network.chat.Component.literal(err).withStyle(net.minecraft.ChatFormatting.RED);
        } else {
            status = net.minecraft.network.chat.Component.literal("Added '" + decodedPreview.name + "' to your custom capes!")
                    .withStyle(net.minecraft.ChatFormatting.GREEN);
            // Clear the input so the user can paste another code
            decodedPreview = null;
            releasePreviewTexture(addPreviewTexture);
            addPreviewTexture = null;
            addPreviewDimensions = null;
            codeInputBox.setValue("");
        }
        init();
        // Rebuilding the tab re-runs onCodeChanged, which resets the status
        addStatus = status;
    }

    private void loadAddPreviewTexture(byte[] imageBytes) {
        // Each decode registers a texture under a new timestamped id, which is why the previous
        // one is released first.
        PreviewTexture preview = decodeToPreviewTexture(imageBytes, "custom_cape_add_preview");
        addPreviewTexture = preview.location;
        addPreviewDimensions = preview.dimensions;
    }

    // ============ CREATE tab ============

    private void initCreateTab() {
        int contentY = 70;
        int margin = 30;
        // The controls take the left half of the screen, minus the 30 px margin and a 10 px gap;
        // the preview card goes in the right half.
        int leftWidth = this.width / 2 - margin - 10;
        int leftX = margin;

        this.addRenderableWidget(Button.builder(
                net.minecraft.network.chat.Component.literal("Select Image..."),
                btn -> openFilePicker()
        ).bounds(leftX, contentY, Math.min(200, leftWidth), 20).build());

        nameInputBox = new EditBox(
                this.font,
                leftX, contentY + 30,
                Math.min(240, leftWidth), 20,
                net.minecraft.network.chat.Component.literal("Cape name")
        );
        nameInputBox.setMaxLength(48);
        nameInputBox.setHint(net.minecraft.network.chat.Component.literal("Name this cape..."));
        this.addRenderableWidget(nameInputBox);

        Button saveBtn = Button.builder(
                net.minecraft.network.chat.Component.literal("Save"),
                btn -> saveCreatedCape()
        ).bounds(leftX, contentY + 60, Math.min(150, leftWidth), 20).build();
        // Save stays disabled until the picker has stored image bytes; init() re-runs after each
        // pick so this reflects the latest result.
        saveBtn.active = (selectedImageBytes != null);
        this.addRenderableWidget(saveBtn);
    }

    private void openFilePicker() {
        // Run the file dialog on a background thread so it doesn't block the render thread
        new Thread(() -> {
            String path = null;
            try (MemoryStack stack = MemoryStack.stackPush()) {
                // Room for exactly three pattern strings; flip() then sets the limit to the three
                // written so the dialog reads only those.
                PointerBuffer filters = stack.mallocPointer(3);
                filters.put(stack.UTF8("*.png"));
                filters.put(stack.UTF8("*.jpg"));
                filters.put(stack.UTF8("*.jpeg"));
                filters.flip();
                // Returns null when the user cancels, and that null is passed through to the
                // client-thread task.
                path = TinyFileDialogs.tinyfd_openFileDialog(
                        "Select Cape Image",
                        null,
                        filters,
                        "Image files (*.png, *.jpg, *.jpeg)",
                        false
                );
            } catch (Exception e) {
                Capelib.LOGGER.error("[Capelib] Failed to open file dialog", e);
            }

            final String finalPath = path;
            // The result is handed back to the client thread because textures, fields and widgets
            // below must be touched from there, not from the dialog thread.
            Minecraft.getInstance().execute(() -> {
                if (finalPath == null) return; // cancelled or dialog failed
                try {
                    byte[] rawBytes = Files.readAllBytes(Path.of(finalPath));
                    // Decode to validate + re-encode as PNG so what we store is always PNG
                    NativeImage img = NativeImage.read(new ByteArrayInputStream(rawBytes));
                    byte[] pngBytes = img.asByteArray();
                    img.close();

                    selectedImageBytes = pngBytes;
                    createStatus = null;

                    // Load preview
                    releasePreviewTexture(createPreviewTexture);
                    PreviewTexture p = decodeToPreviewTexture(pngBytes, "custom_cape_create_preview");
                    createPreviewTexture = p.location;
                    createPreviewDimensions = p.dimensions;
                } catch (Exception e) {
                    // A failed read drops any earlier selection, which disables Save after init();
                    // the earlier preview texture is kept registered.
                    selectedImageBytes = null;
                    createStatus = net.minecraft.network.chat.Component.literal("Failed to read image: " + e.getMessage())
                            .withStyle(net.minecraft.ChatFormatting.RED);
                }
                init();
            });
        }).start();
    }

    private void saveCreatedCape() {
        if (selectedImageBytes == null) return;
        // The trimmed name is what gets stored and shown in the success message.
        String name = nameInputBox.getValue().trim();
        String err = CustomCapeRegistry.add(name, selectedImageBytes);
        if (err != null) {
            createStatus = net.minecraft.network.chat.Component.literal(err).withStyle(net.minecraft.ChatFormatting.RED);
        } else {
            createStatus = net.minecraft.network.chat.Component.literal("Saved '" + name + "' to your custom capes!")
                    .withStyle(net.minecraft.ChatFormatting.GREEN);
            // Clear
            selectedImageBytes = null;
            releasePreviewTexture(createPreviewTexture);
            createPreviewTexture = null;
            createPreviewDimensions = null;
            nameInputBox.setValue("");
        }
        // Rebuilding re-evaluates the Save button; createStatus is not touched by init(), so the
        // message set above stays visible.
        init();
    }

    // ============ Shared preview texture loading ============

    private record PreviewTexture(ResourceLocation location, int[] dimensions) {}

    /**
     * Decodes the bytes, copies every pixel into a freshly allocated image of the same size, frees
     * the decoded one and registers the copy as a dynamic texture. Any failure returns the
     * missing-texture location with null dimensions, which the release and render code both treat
     * as "no preview".
     */
    private PreviewTexture decodeToPreviewTexture(byte[] pngBytes, String idPrefix) {
        try {
            NativeImage img = NativeImage.read(new ByteArrayInputStream(pngBytes));
            int w = img.getWidth();
            int h = img.getHeight();
            NativeImage rgba = new NativeImage(w, h, false);
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    rgba.setPixelRGBA(x, y, img.getPixelRGBA(x, y));
                }
            }
            img.close();
            DynamicTexture tex = new DynamicTexture(rgba);
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(
                    "capelib", idPrefix + "_" + System.currentTimeMillis()
            );
            TextureManager texMgr = Minecraft.getInstance().getTextureManager();
            texMgr.register(id, tex);
            return new PreviewTexture(id, new int[]{w, h});
        } catch (Exception e) {
            return new PreviewTexture(MissingTextureAtlasSprite.getLocation(), null);
        }
    }

    private void releasePreviewTextures() {
        releasePreviewTexture(addPreviewTexture);
        releasePreviewTexture(createPreviewTexture);
        addPreviewTexture = null;
        createPreviewTexture = null;
    }

    private void releasePreviewTexture(ResourceLocation texture) {
        // The shared missing-texture location is never released, since it is only used as the
        // failure marker from decodeToPreviewTexture.
        if (texture != null && texture != MissingTextureAtlasSprite.getLocation()) {
            Minecraft.getInstance().getTextureManager().release(texture);
        }
    }

    @Override
    public void onClose() {
        // Both tabs' previews are released on close because either may still hold a registered
        // texture.
        releasePreviewTextures();
        this.minecraft.setScreen(parent);
    }

    // ============ Render ============

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // An opaque fill covers the whole screen instead of the default background.
        guiGraphics.fill(0, 0, this.width, this.height, 0xFF101010);
        guiGraphics.drawCenteredString(this.font, "Custom Capes", this.width / 2, 8, 0xFFFFFF);

        // Render widgets (tab buttons, edit boxes, action buttons)
        super.render(guiGraphics, mouseX, mouseY, partialTick);

        if (activeTab == Tab.ADD) {
            renderAddTab(guiGraphics, mouseX, mouseY);
        } else {
            renderCreateTab(guiGraphics, mouseX, mouseY);
        }
    }

    private void renderAddTab(GuiGraphics g, int mouseX, int mouseY) {
        // Hint text above the input box
        g.drawCenteredString(this.font,
                "Paste a cape code someone shared with you - it'll preview automatically.",
                this.width / 2, 55, 0xAAAAAA);

        // Status message (errors / confirmation)
        if (addStatus != null) {
            // Drawn just below the Add button, which sits at y 96 to 116.
            g.drawCenteredString(this.font, addStatus, this.width / 2, 122, 0xFFFFFF);
        }

        // Preview card if a code is currently decoded
        if (decodedPreview != null) {
            int cardX = this.width / 2 - 60;
            int cardY = 145;
            renderPreviewCard(g, addPreviewTexture, addPreviewDimensions, decodedPreview.imageBytes.length,
                    decodedPreview.name, cardX, cardY);
        }
    }

    private void renderCreateTab(GuiGraphics g, int mouseX, int mouseY) {
        g.drawString(this.font, "Pick an image and give it a name.", 30, 55, 0xAAAAAA, false);

        if (createStatus != null) {
            g.drawString(this.font, createStatus, 30, 160, 0xFFFFFF, false);
        }

        if (selectedImageBytes != null) {
            int cardX = this.width / 2 + 40;
            int cardY = 70;
            // The card shows the name as currently typed, or "(unnamed)" while the box is blank.
            String previewName = (nameInputBox != null && !nameInputBox.getValue().isBlank())
                    ? nameInputBox.getValue() : "(unnamed)";
            renderPreviewCard(g, createPreviewTexture, createPreviewDimensions, selectedImageBytes.length,
                    previewName, cardX, cardY);
        }
    }

    private void renderPreviewCard(GuiGraphics g, ResourceLocation texture, int[] dimensions,
                                   int byteSize, String name, int x, int y) {
        // The preview area is a fixed 100 px square; the card frame adds 10 px around it and 58 px
        // below for the text lines.
        int size = 100;

        // Card background
        g.fill(x - 10, y - 10, x + size + 10, y + size + 58, 0xAA2D2D2D);
        g.renderOutline(x - 10, y - 10, size + 20, size + 68, 0xFF555555);

        // Checkerboard transparency background
        int checkerSize = 8;
        // Eight-pixel tiles over 100 px leave a last row and column of 4 px, clipped by the
        // Math.min calls.
        for (int cy = 0; cy < size; cy += checkerSize) {
            for (int cx = 0; cx < size; cx += checkerSize) {
                // Tiles alternate by the parity of their column plus row index, so the top-left
                // tile is dark.
                boolean dark = ((cx / checkerSize + cy / checkerSize) % 2 == 0);
                int c = dark ? 0xFF444444 : 0xFF666666;
                g.fill(x + cx, y + cy, x + Math.min(cx + checkerSize, size), y + Math.min(cy + checkerSize, size), c);
            }
        }

        // Aspect-fit image
        if (texture != null && texture != MissingTextureAtlasSprite.getLocation() && dimensions != null) {
            int fullWidth = dimensions[0];
            int fullHeight = dimensions[1];
            // The smaller ratio fits the whole image; for 64 x 32, scale is min(1.5625, 3.125) =
            // 1.5625, giving 100 x 50 drawn at y + 25.
            float scale = Math.min((float) size / fullWidth, (float) size / fullHeight);
            // The 1 px floor keeps a very long, thin image from vanishing when rounded.
            int destWidth = Math.max(1, Math.round(fullWidth * scale));
            int destHeight = Math.max(1, Math.round(fullHeight * scale));
            int destX = x + (size - destWidth) / 2;
            int destY = y + (size - destHeight) / 2;

            RenderSystem.setShaderTexture(0, texture);
            // Blending lets transparent pixels show the checkerboard behind them.
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            g.pose().pushPose();
            g.pose().translate(destX, destY, 0.0F);
            g.pose().scale(scale, scale, 1.0F);
            // The texture is drawn at its native size and shrunk or enlarged by the pose scale set
            // above.
            g.blit(texture, 0, 0, 0.0F, 0.0F, fullWidth, fullHeight, fullWidth, fullHeight);
            g.pose().popPose();
            RenderSystem.disableBlend();
        } else {
            // Shown while there is no usable texture, including after a failed decode.
            g.drawCenteredString(this.font, "⏳", x + size / 2, y + size / 2 - 4, 0xFFFFFF);
        }

        g.renderOutline(x, y, size, size, 0xFFFFFFFF);

        // Name + dimensions + size below
        String displayName = name.length() > 16 ? name.substring(0, 16) + "..." : name;
        g.drawCenteredString(this.font, displayName, x + size / 2, y + size + 8, 0xFFFFFF);
        if (dimensions != null) {
            String dim = dimensions[0] + " x " + dimensions[1];
            g.drawCenteredString(this.font, dim, x + size / 2, y + size + 20, 0xAAAAAA);
        }
        if (byteSize > 0) {
            g.drawCenteredString(this.font, formatFileSize(byteSize), x + size / 2, y + size + 32, 0xAAAAAA);
        }
    }

    /**
     * Uses 1024-based units with one decimal: 1536 bytes gives "1.5 KB", and 1023 stays "1023 B".
     */
    private static String formatFileSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format("%.1f KB", bytes / 1024.0);
        return String.format("%.1f MB", bytes / (1024.0 * 1024.0));
    }
}
