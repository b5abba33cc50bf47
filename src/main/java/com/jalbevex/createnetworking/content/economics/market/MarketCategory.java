/*
 * A mutable market category holding a stable id, a sanitised display name, a one-item icon and a
 * visibility flag, saved to and loaded from NBT. create, copy and load all go through the private
 * constructor, so every instance gets the same id fallback, name cleanup and icon normalisation.
 * After construction, setName ignores input that sanitises to blank, while setIcon and setVisible
 * always apply.
 */
package com.jalbevex.createnetworking.content.economics.market;

import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public final class MarketCategory {
    private static final String ID_TAG = "Id";
    private static final String NAME_TAG = "Name";
    private static final String ICON_TAG = "Icon";
    private static final String VISIBLE_TAG = "Visible";
    /**
     * The limit counts characters kept after control characters are dropped and before trimming,
     * so a trimmed name can be shorter than 24.
     */
    private static final int MAX_NAME_LENGTH = 24;
    private static final String DEFAULT_NAME = "Category";

    private final String id;
    private String name;
    private ItemStack icon;
    private boolean visible;

    private MarketCategory(String id, String name, ItemStack icon, boolean visible) {
        // A tag without an Id reads as an empty string, so such a category gets a fresh random
        // UUID here.
        this.id = id == null || id.isBlank() ? UUID.randomUUID().toString() : id;
        String safeName = sanitizeName(name);
        // A name that sanitises to blank becomes "Category", so a stored name is never blank.
        this.name = safeName.isBlank() ? DEFAULT_NAME : safeName;
        this.icon = normalizeIcon(icon);
        this.visible = visible;
    }

    public static MarketCategory create(String name, ItemStack icon) {
        return new MarketCategory(UUID.randomUUID().toString(), name, icon, true);
    }

    public String id() {
        return id;
    }

    public String name() {
        return name;
    }

    public ItemStack icon() {
        return icon;
    }

    public boolean visible() {
        return visible;
    }

    /**
     * Example: setName("\n  ") sanitises to "", so the previous name is kept.
     */
    public void setName(String name) {
        String safeName = sanitizeName(name);
        if (!safeName.isBlank()) {
            this.name = safeName;
        }
    }

    public void setIcon(ItemStack icon) {
        this.icon = normalizeIcon(icon);
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Going through the constructor copies the icon again in normalizeIcon, so the copy does not
     * share its ItemStack.
     */
    public MarketCategory copy() {
        return new MarketCategory(id, name, icon, visible);
    }

    public CompoundTag save(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        tag.putString(ID_TAG, id);
        tag.putString(NAME_TAG, name);
        tag.putBoolean(VISIBLE_TAG, visible);
        // An empty icon is left out of the tag; load turns a missing Icon back into
        // ItemStack.EMPTY.
        if (!icon.isEmpty()) {
            tag.put(ICON_TAG, icon.save(registries));
        }
        return tag;
    }

    public static MarketCategory load(CompoundTag tag, HolderLookup.Provider registries) {
        // Returns null for a null tag, so callers must handle a null category.
        if (tag == null) {
            return null;
        }
        ItemStack icon = tag.contains(ICON_TAG)
                ? ItemStack.parseOptional(registries, tag.getCompound(ICON_TAG))
                : ItemStack.EMPTY;
        // A missing Visible tag loads as visible.
        return new MarketCategory(
                tag.getString(ID_TAG),
                tag.getString(NAME_TAG),
                icon,
                !tag.contains(VISIBLE_TAG) || tag.getBoolean(VISIBLE_TAG)
        );
    }

    private static String sanitizeName(String value) {
        if (value == null) {
            return "";
        }

        StringBuilder result = new StringBuilder();
        // Example: "\tOres " drops the tab, giving "Ores ", and trims to "Ores". For a 30-letter
        // name the loop stops after appending 24 characters.
        for (int index = 0; index < value.length() && result.length() < MAX_NAME_LENGTH; index++) {
            char character = value.charAt(index);
            if (!Character.isISOControl(character)) {
                result.append(character);
            }
        }

        return result.toString().trim();
    }

    /**
     * The icon is a copy with count 1, so later changes to the caller's stack do not affect it.
     */
    private static ItemStack normalizeIcon(ItemStack icon) {
        if (icon == null || icon.isEmpty()) {
            return ItemStack.EMPTY;
        }
        ItemStack copy = icon.copy();
        copy.setCount(1);
        return copy;
    }
}
