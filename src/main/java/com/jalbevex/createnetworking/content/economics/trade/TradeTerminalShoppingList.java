/*
 * Turns a trade-terminal cart into a written-book shopping list and reads such lists back as
 * entries. createShoppingList writes the cart as book pages of six entries each and also stores
 * the same entries in the item's custom data. parse first tries that custom data, then falls back
 * to scanning a written book authored "Schematicannon" for item names followed by "x N" amounts.
 * findProduct then links each parsed entry to a market product by registry id or description id.
 * The class holds no mutable state.
 */
package com.jalbevex.createnetworking.content.economics.trade;

import com.jalbevex.createnetworking.content.economics.market.MarketProduct;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.network.Filterable;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.WrittenBookContent;

public final class TradeTerminalShoppingList {
    /**
     * Custom-data key whose int value must be positive for parseNetworkingList to accept the
     * stored entries.
     */
    private static final String MARKER = "CreateNetworkingTradeShoppingList";
    private static final String ENTRIES = "Entries";
    private static final String ITEM_ID = "ItemId";
    private static final String DESCRIPTION_ID = "DescriptionId";
    private static final String DISPLAY_NAME = "DisplayName";
    private static final String COUNT = "Count";
    /**
     * Matches an "x" that starts the text or follows whitespace, then optional spaces and digits,
     * in either case: " x 12" gives 12 and "X5" gives 5, but "box5" gives no match.
     */
    private static final Pattern AMOUNT_PATTERN =
            Pattern.compile("(?:^|\\s)x\\s*(\\d+)", Pattern.CASE_INSENSITIVE);
    private static final int ENTRIES_PER_PAGE = 6;

    private TradeTerminalShoppingList() {
    }

    public enum SourceType {
        NONE("No supported list"),
        CREATE_MATERIAL_CHECKLIST("Create Material Checklist"),
        NETWORKING_SHOPPING_LIST("Shopping List");

        private final String displayName;

        SourceType(String displayName) {
            this.displayName = displayName;
        }

        public String displayName() {
            return displayName;
        }
    }

    /**
     * Nulls become empty strings so callers can test isBlank without null checks, a blank name
     * becomes "Unknown Item", and negative counts clamp to 0.
     */
    public record Entry(String itemId, String descriptionId, String displayName, int count) {
        public Entry {
            itemId = itemId == null ? "" : itemId;
            descriptionId = descriptionId == null ? "" : descriptionId;
            displayName = displayName == null || displayName.isBlank() ? "Unknown Item" : displayName;
            count = Math.max(0, count);
        }
    }

    public record ParsedList(SourceType sourceType, List<Entry> entries) {
        public ParsedList {
            sourceType = sourceType == null ? SourceType.NONE : sourceType;
            entries = entries == null ? List.of() : List.copyOf(entries);
        }

        /**
         * Needs both a known source and at least one entry, so a marked list whose counts are all
         * zero is unsupported and parse goes on to the checklist reader.
         */
        public boolean supported() {
            return sourceType != SourceType.NONE && !entries.isEmpty();
        }
    }

    public static ParsedList parse(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return new ParsedList(SourceType.NONE, List.of());
        }

        // The structured custom data is tried first because a list made by createShoppingList is
        // itself a written book.
        ParsedList networkingList = parseNetworkingList(stack);
        if (networkingList.supported()) {
            return networkingList;
        }

        ParsedList materialChecklist = parseCreateMaterialChecklist(stack);
        if (materialChecklist.supported()) {
            return materialChecklist;
        }

        return new ParsedList(SourceType.NONE, List.of());
    }

    /**
     * Returns the first product in list order that matches on either id, so a description-id match
     * on an earlier product wins over an item-id match on a later one. Blank ids are skipped, an
     * entry with both blank never matches, and null means no match.
     */
    public static MarketProduct findProduct(List<MarketProduct> products, Entry entry) {
        if (products == null || entry == null) {
            return null;
        }

        for (MarketProduct product : products) {
            ItemStack stack = product.stack();
            String itemId = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
            if (!entry.itemId().isBlank() && itemId.equals(entry.itemId())) {
                return product;
            }
            if (!entry.descriptionId().isBlank() && stack.getDescriptionId().equals(entry.descriptionId())) {
                return product;
            }
        }

        return null;
    }

    public static ItemStack createShoppingList(List<MarketProduct> products, Map<String, Integer> cart, String author) {
        ItemStack stack = new ItemStack(Items.WRITTEN_BOOK);
        List<Entry> entries = new ArrayList<>();

        // Walks products rather than the cart, so entries follow product order, cart keys with no
        // product are ignored, and zero or negative quantities are dropped.
        if (products != null && cart != null) {
            for (MarketProduct product : products) {
                int count = Math.max(0, cart.getOrDefault(product.id(), 0));
                if (count <= 0) {
                    continue;
                }

                ItemStack itemStack = product.stack();
                entries.add(new Entry(
                        BuiltInRegistries.ITEM.getKey(itemStack.getItem()).toString(),
                        itemStack.getDescriptionId(),
                        itemStack.getHoverName().getString(),
                        count));
            }
        }

        List<Filterable<Component>> pages = new ArrayList<>();
        MutableComponent currentPage = Component.empty();
        int entriesOnPage = 0;
        int pageNumber = 1;

        // Pages fill six entries at a time: 13 entries give pages titled "Shopping List 1", "2"
        // and "3" holding 6, 6 and 1 entries.
        for (Entry entry : entries) {
            // A fresh header page starts whenever the previous page was just closed or on the
            // first entry.
            if (entriesOnPage == 0) {
                currentPage = Component.literal("Shopping List " + pageNumber + "\n\n")
                        .withStyle(ChatFormatting.AQUA);
            }

            currentPage.append(Component.literal(entry.displayName()).withStyle(ChatFormatting.DARK_GRAY));
            currentPage.append(Component.literal("\n x" + entry.count() + "\n").withStyle(ChatFormatting.BLACK));
            entriesOnPage++;

            if (entriesOnPage >= ENTRIES_PER_PAGE) {
                pages.add(Filterable.passThrough(currentPage));
                pageNumber++;
                entriesOnPage = 0;
            }
        }

        // Adds the trailing partial page, or a "No items." page when there were no entries; with
        // exactly 12 entries the counter is back to 0, so no empty third page is added.
        if (entriesOnPage > 0 || pages.isEmpty()) {
            if (entries.isEmpty()) {
                currentPage = Component.literal("Shopping List\n\nNo items.")
                        .withStyle(ChatFormatting.GRAY);
            }
            pages.add(Filterable.passThrough(currentPage));
        }

        // Author falls back to "Trade Terminal" when missing or blank; generation is 0.
        stack.set(DataComponents.WRITTEN_BOOK_CONTENT, new WrittenBookContent(
                Filterable.passThrough("Shopping List"),
                author == null || author.isBlank() ? "Trade Terminal" : author,
                0,
                pages,
                true));
        stack.set(DataComponents.CUSTOM_NAME, Component.literal("Shopping List").withStyle(ChatFormatting.AQUA));
        // Stores the entries in structured form so parse can read them back without reading page
        // text; the marker is what parseNetworkingList checks for.
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            tag.putInt(MARKER, 1);
            ListTag encodedEntries = new ListTag();
            for (Entry entry : entries) {
                CompoundTag encodedEntry = new CompoundTag();
                encodedEntry.putString(ITEM_ID, entry.itemId());
                encodedEntry.putString(DESCRIPTION_ID, entry.descriptionId());
                encodedEntry.putString(DISPLAY_NAME, entry.displayName());
                encodedEntry.putInt(COUNT, entry.count());
                encodedEntries.add(encodedEntry);
            }
            tag.put(ENTRIES, encodedEntries);
        });
        return stack;
    }

    private static ParsedList parseNetworkingList(ItemStack stack) {
        CustomData customData = stack.get(DataComponents.CUSTOM_DATA);
        if (customData == null || !customData.contains(MARKER)) {
            return new ParsedList(SourceType.NONE, List.of());
        }

        CompoundTag tag = customData.copyTag();
        // getInt gives 0 for a missing key, so a marker of 0 or an Entries tag that is not a list
        // is rejected.
        if (tag.getInt(MARKER) <= 0 || !tag.contains(ENTRIES, Tag.TAG_LIST)) {
            return new ParsedList(SourceType.NONE, List.of());
        }

        // Reading with the compound type yields an empty list if the elements are of another type.
        ListTag encodedEntries = tag.getList(ENTRIES, Tag.TAG_COMPOUND);
        List<Entry> entries = new ArrayList<>();
        for (int i = 0; i < encodedEntries.size(); i++) {
            CompoundTag encodedEntry = encodedEntries.getCompound(i);
            // Entries with zero or negative counts are skipped rather than kept as empty lines.
            int count = Math.max(0, encodedEntry.getInt(COUNT));
            if (count <= 0) {
                continue;
            }
            entries.add(new Entry(
                    encodedEntry.getString(ITEM_ID),
                    encodedEntry.getString(DESCRIPTION_ID),
                    encodedEntry.getString(DISPLAY_NAME),
                    count));
        }

        return new ParsedList(SourceType.NETWORKING_SHOPPING_LIST, entries);
    }

    /**
     * Reads each page as a small state machine: a translatable block or item name opens a pending
     * item, a check mark marks it resolved, and the next text holding an amount closes it, adding
     * the count unless resolved. Totals are keyed by description id in first-seen order, and item
     * id stays blank, so findProduct can only match these entries by description id.
     */
    private static ParsedList parseCreateMaterialChecklist(ItemStack stack) {
        WrittenBookContent book = stack.get(DataComponents.WRITTEN_BOOK_CONTENT);
        if (book == null || !"Schematicannon".equalsIgnoreCase(book.author())) {
            return new ParsedList(SourceType.NONE, List.of());
        }

        Map<String, Entry> counts = new LinkedHashMap<>();
        for (Filterable<Component> page : book.pages()) {
            List<Component> components = new ArrayList<>();
            // Flattening puts each component before its siblings, which keeps the name-then-amount
            // order of the page.
            flatten(page.raw(), components);

            // Pending state starts fresh on every page, so a name at the end of one page never
            // pairs with an amount on the next.
            String pendingDescriptionId = null;
            String pendingDisplayName = null;
            boolean pendingResolved = false;
            for (Component component : components) {
                if (component.getContents() instanceof TranslatableContents translatable) {
                    String key = translatable.getKey();
                    if (key.startsWith("block.") || key.startsWith("item.")) {
                        pendingDescriptionId = key;
                        pendingDisplayName = component.getString();
                        pendingResolved = false;
                        continue;
                    }
                }

                // Text seen before any item name is ignored.
                if (pendingDescriptionId == null) {
                    continue;
                }

                String text = component.getString();
                // A check mark means the item is already fully supplied
                if (text.contains("\u2714")) {
                    pendingResolved = true;
                    continue;
                }

                Matcher matcher = AMOUNT_PATTERN.matcher(text);
                // Text with no amount leaves the pending item open for a later component.
                if (!matcher.find()) {
                    continue;
                }

                int count;
                // Digits beyond int range, such as "x99999999999", throw here; the count becomes
                // 0, so that item is dropped but still closes the pending state.
                try {
                    count = Integer.parseInt(matcher.group(1));
                } catch (NumberFormatException ignored) {
                    count = 0;
                }

                // The same item listed with "x 3" on one page and "x 5" on another ends up with a
                // count of 8.
                if (!pendingResolved && count > 0) {
                    Entry existing = counts.get(pendingDescriptionId);
                    int nextCount = existing == null
                            ? count
                            : saturatingAdd(existing.count(), count);
                    counts.put(pendingDescriptionId, new Entry(
                            "",
                            pendingDescriptionId,
                            pendingDisplayName == null ? humanizeDescriptionId(pendingDescriptionId) : pendingDisplayName,
                            nextCount));
                }

                // Reset after every amount, whether or not it was counted, so one amount never
                // applies to two names.
                pendingDescriptionId = null;
                pendingDisplayName = null;
                pendingResolved = false;
            }
        }

        return new ParsedList(SourceType.CREATE_MATERIAL_CHECKLIST, new ArrayList<>(counts.values()));
    }

    /**
     * Depth-first, adding each component before its siblings and their children.
     */
    private static void flatten(Component component, List<Component> destination) {
        if (component == null) {
            return;
        }

        destination.add(component);
        for (Component sibling : component.getSiblings()) {
            flatten(sibling, destination);
        }
    }

    /**
     * Adding in long avoids int overflow and clamps at Integer.MAX_VALUE: MAX_VALUE - 1 plus 5
     * gives MAX_VALUE.
     */
    private static int saturatingAdd(int left, int right) {
        long result = (long) left + right;
        return result > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) result;
    }

    /**
     * Builds a readable name from the last dotted segment: "block.minecraft.oak_planks" becomes
     * "Oak Planks". Only first letters are upper-cased, and an empty last segment such as
     * "item.foo." returns the id unchanged.
     */
    private static String humanizeDescriptionId(String descriptionId) {
        if (descriptionId == null || descriptionId.isBlank()) {
            return "Unknown Item";
        }

        int lastDot = descriptionId.lastIndexOf('.');
        String raw = lastDot >= 0 ? descriptionId.substring(lastDot + 1) : descriptionId;
        raw = raw.replace('_', ' ').trim();
        if (raw.isEmpty()) {
            return descriptionId;
        }

        String[] words = raw.split("\\s+");
        StringBuilder displayName = new StringBuilder();
        for (String word : words) {
            if (word.isEmpty()) {
                continue;
            }
            if (!displayName.isEmpty()) {
                displayName.append(' ');
            }
            displayName.append(word.substring(0, 1).toUpperCase(Locale.ROOT));
            if (word.length() > 1) {
                displayName.append(word.substring(1));
            }
        }
        return displayName.toString();
    }
}
