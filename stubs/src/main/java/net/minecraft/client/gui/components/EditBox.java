// Stand-in for Minecraft's EditBox (see README): a one-line text field. It takes typed characters,
// Backspace and Ctrl+V while focused, cuts its value at maxLength and tells its responder of each
// change; it draws the part of its value that fits, or its hint while empty and unfocused.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursorPos;
    private int highlightPos;
    private Component hint;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            value = value.substring(0, maxLength);
            onValueChange();
        }
    }

    public String getValue() {
        return value;
    }

    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursorPos = value.length();
        highlightPos = cursorPos;
        onValueChange();
    }

    public void setCursorPosition(int pos) {
        cursorPos = Math.max(0, Math.min(pos, value.length()));
    }

    public void setHighlightPos(int pos) {
        highlightPos = Math.max(0, Math.min(pos, value.length()));
    }

    private void onValueChange() {
        if (responder != null) responder.accept(value);
    }

    /** Replaces the selection with the text, cut to the room left under maxLength. */
    public void insertText(String text) {
        int start = Math.min(cursorPos, highlightPos);
        int end = Math.max(cursorPos, highlightPos);
        int room = maxLength - value.length() + (end - start);
        String inserted = text.length() > room ? text.substring(0, Math.max(0, room)) : text;
        value = value.substring(0, start) + inserted + value.substring(end);
        cursorPos = start + inserted.length();
        highlightPos = cursorPos;
        onValueChange();
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        // '§' gets through here, whereas Minecraft's EditBox refuses it because it is not an
        // allowed chat character.
        if (!visible || !isFocused() || codePoint < ' ' || codePoint == 127) return false;
        insertText(String.valueOf(codePoint));
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!visible || !isFocused()) return false;
        if (keyCode == 86 && (modifiers & 2) != 0) {
            insertText(Minecraft.getInstance().keyboardHandler.getClipboard());
            return true;
        }
        if (keyCode == 259) {
            if (cursorPos != highlightPos) {
                insertText("");
            } else if (cursorPos > 0) {
                highlightPos = cursorPos - 1;
                insertText("");
            }
            return true;
        }
        // Every other key returns false, while Minecraft's EditBox also handles Delete, the arrow
        // keys, Home, End and Ctrl+A, C and X.
        return false;
    }

    @Override
    protected void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        if (value.isEmpty() && hint != null && !isFocused()) {
            guiGraphics.drawString(font, hint, getX() + 4, getY() + (height - 8) / 2, 0x707070, true);
        } else {
            // Only the first (width - 8) / 6 characters show, 15 for a width of 100; Minecraft
            // instead scrolls the visible part to follow the cursor.
            int fits = Math.max(0, (width - 8) / font.width(" "));
            guiGraphics.drawString(font, value.length() > fits ? value.substring(0, fits) : value,
                    getX() + 4, getY() + (height - 8) / 2, 0xE0E0E0, true);
        }
    }
}
