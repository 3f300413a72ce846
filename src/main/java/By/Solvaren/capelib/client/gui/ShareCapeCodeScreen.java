/*
 * Shows one cape code in an editable box with all of its text selected, so it can be copied by
 * hand or through the copy button. The button puts the code on the clipboard, shows a green
 * confirmation and selects the text again. Done and onClose both return to the parent screen.
 */
package By.Solvaren.capelib.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;

/**
 * Screen that shows a shareable cape code in a selectable text box, plus a copy-to-clipboard button.
 */
public class ShareCapeCodeScreen extends Screen {

    private final Screen parent;
    private final String capeName;
    private final String code;

    private EditBox codeBox;
    /**
     * Stays null until the first copy; it is not reset by init(), so a resize keeps the message.
     */
    private net.minecraft.network.chat.Component statusMessage = null;

    public ShareCapeCodeScreen(Screen parent, String capeName, String code) {
        super(net.minecraft.network.chat.Component.literal("Share Cape"));
        this.parent = parent;
        this.capeName = capeName;
        this.code = code;
    }

    @Override
    protected void init() {
        int boxWidth = Math.min(400, this.width - 40);
        int boxY = this.height / 2 - 10;

        codeBox = new EditBox(
                this.font,
                this.width / 2 - boxWidth / 2, boxY,
                boxWidth, 20,
                net.minecraft.network.chat.Component.literal("Cape code")
        );
        // The code can be far longer than the EditBox default limit, so the limit is lifted before
        // the value is set.
        codeBox.setMaxLength(Integer.MAX_VALUE);
        // The box is editable, but copying uses the stored code field, so edits in the box never
        // change what gets copied.
        codeBox.setValue(code);
        this.addRenderableWidget(codeBox);

        this.addRenderableWidget(Button.builder(
                net.minecraft.network.chat.Component.literal("Copy to Clipboard"),
                btn -> {
                    Minecraft.getInstance().keyboardHandler.setClipboard(code);
                    statusMessage = net.minecraft.network.chat.Component.literal("Copied!")
                            .withStyle(net.minecraft.ChatFormatting.GREEN);
                    // Re-select the box so the user sees/copies it again if they want
                    codeBox.setFocused(true);
                    selectAll();
                }
        ).bounds(this.width / 2 - 100, boxY + 30, 200, 20).build());

        this.addRenderableWidget(Button.builder(
                net.minecraft.network.chat.Component.literal("Done"),
                btn -> this.minecraft.setScreen(parent)
        ).bounds(this.width / 2 - 100, boxY + 56, 200, 20).build());

        // Focusing the box on open lets Ctrl+C copy straight away, together with the selection
        // made next.
        setInitialFocus(codeBox);
        selectAll();
    }

    private void selectAll() {
        // Select the entire text so ctrl+C copies the whole code wherever the cursor was
        codeBox.setHighlightPos(0);
        codeBox.setCursorPosition(code.length());
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        this.renderBackground(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.drawCenteredString(this.font, "Share '" + capeName + "'", this.width / 2, this.height / 2 - 40, 0xFFFFFF);
        guiGraphics.drawCenteredString(this.font, "Anyone can paste this code into \"Add Custom Cape\" to get this exact cape.",
                this.width / 2, this.height / 2 - 26, 0xAAAAAA);
        // Widgets are drawn after the heading and hint text and before the status line below the
        // Done button.
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        if (statusMessage != null) {
            guiGraphics.drawCenteredString(this.font, statusMessage, this.width / 2, this.height / 2 + 86, 0xFFFFFF);
        }
    }

    @Override
    public void onClose() {
        this.minecraft.setScreen(parent);
    }
}
