// Stand-in for Minecraft's EditBox: a real one-line text box (cursor, filter, responder, typing, focus).
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    /**
     * Only a cursor is kept. Minecraft's box also keeps a selection and a scroll offset, so
     * selecting, replacing a selection and horizontal scrolling don't happen here.
     */
    private int cursorPos;
    private boolean bordered = true;
    private boolean canLoseFocus = true;
    private boolean isEditable = true;
    private int textColor = 0xE0E0E0;
    private int textColorUneditable = 0x707070;
    private Component hint;
    private Predicate<String> filter = value -> true;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setValue(String text) {
        if (!filter.test(text))
            return;
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursorPos = value.length();
        onValueChange(value);
    }

    public String getValue() {
        return value;
    }

    public void insertText(String text) {
        StringBuilder allowed = new StringBuilder();
        for (char c : text.toCharArray())
            if (isAllowedChatCharacter(c))
                allowed.append(c);
        int room = maxLength - value.length();
        if (room <= 0 || allowed.isEmpty())
            return;
        String added = allowed.length() > room ? allowed.substring(0, room) : allowed.toString();
        String next = value.substring(0, cursorPos) + added + value.substring(cursorPos);
        if (!filter.test(next))
            return;
        value = next;
        cursorPos += added.length();
        onValueChange(value);
    }

    public void deleteChars(int count) {
        int target = Math.max(0, Math.min(value.length(), cursorPos + count));
        int start = Math.min(cursorPos, target);
        int end = Math.max(cursorPos, target);
        if (start == end)
            return;
        String next = value.substring(0, start) + value.substring(end);
        if (!filter.test(next))
            return;
        value = next;
        cursorPos = start;
        onValueChange(value);
    }

    private void onValueChange(String text) {
        if (responder != null)
            responder.accept(text);
    }

    private static boolean isAllowedChatCharacter(char c) {
        return c != '\u00a7' && c >= ' ' && c != 127;
    }

    public boolean canConsumeInput() {
        return visible && isFocused() && isEditable;
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!canConsumeInput() || !isAllowedChatCharacter(codePoint))
            return false;
        insertText(Character.toString(codePoint));
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!canConsumeInput())
            return false;
        // Modifiers are ignored. Ctrl word moves and deletes, Shift selection and the Ctrl
        // clipboard and select-all keys, which Minecraft's box handles, here return false or act
        // one character at a time.
        switch (keyCode) {
            case 259 -> deleteChars(-1);
            case 261 -> deleteChars(1);
            case 262 -> cursorPos = Math.min(value.length(), cursorPos + 1);
            case 263 -> cursorPos = Math.max(0, cursorPos - 1);
            case 268 -> cursorPos = 0;
            case 269 -> cursorPos = value.length();
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        int offset = (int) mouseX - getX() - (bordered ? 4 : 0);
        // The offset counts from the first character of the value, as there is no scroll offset.
        cursorPos = font.plainSubstrByWidth(value, Math.max(0, offset)).length();
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The whole value is passed to drawString. Minecraft draws only the part that fits the
        // box, so drawnText holds the full text even when it overflows.
        int textX = getX() + (bordered ? 4 : 0);
        int textY = getY() + (bordered ? (height - 8) / 2 : 0);
        if (value.isEmpty() && hint != null && !isFocused())
            graphics.drawString(font, hint, textX, textY, textColor);
        else
            graphics.drawString(font, value, textX, textY, isEditable ? textColor : textColorUneditable);
    }

    @Override
    public void setFocused(boolean focused) {
        if (canLoseFocus || focused)
            super.setFocused(focused);
    }

    public void setMaxLength(int length) {
        maxLength = length;
        if (value.length() > length) {
            value = value.substring(0, length);
            cursorPos = Math.min(cursorPos, length);
            onValueChange(value);
        }
    }

    public void setFilter(Predicate<String> filter) {
        this.filter = filter;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setBordered(boolean bordered) {
        this.bordered = bordered;
    }

    public void setCanLoseFocus(boolean canLoseFocus) {
        this.canLoseFocus = canLoseFocus;
    }

    public void setEditable(boolean editable) {
        this.isEditable = editable;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

    public void setTextColorUneditable(int color) {
        this.textColorUneditable = color;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }
}
