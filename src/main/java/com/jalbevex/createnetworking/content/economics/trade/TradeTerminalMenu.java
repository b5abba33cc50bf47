/*
 * Serves as the container menu for a trade terminal block, with no item slots. It keeps one
 * player's shopping cart as product id to quantity, syncs that player's account balance to the
 * client through data slots, and turns numbered button clicks into cart edits, station choice,
 * shopping-list import and export, checkout and configuration. Carts outlive the menu in a static
 * map keyed by player, dimension and the linked controller's position, or the terminal's own
 * position when it has no controller. Each cart change calls persistCart, and removed persists
 * once more on the server. The block entity is looked up from the level on each call.
 */
package com.jalbevex.createnetworking.content.economics.trade;

import com.jalbevex.createnetworking.content.economics.controller.EconomicControllerBlockEntity;
import com.jalbevex.createnetworking.content.economics.market.MarketCheckoutResult;
import com.jalbevex.createnetworking.content.economics.market.MarketProduct;
import com.jalbevex.createnetworking.registry.ModMenuTypes;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public class TradeTerminalMenu extends AbstractContainerMenu {
    /**
     * Ids passed to clickMenuButton: values below 1000 are configuration actions, while each
     * *_BASE value starts a range whose offset is the product or station index; id 1005 adds one
     * of product 5, and id 2005 removes one.
     */
    public static final int BUTTON_THEME_GREEN = 1;
    public static final int BUTTON_THEME_BLUE = 2;
    public static final int BUTTON_THEME_RED = 3;
    public static final int BUTTON_CONFIGURE = 10;
    public static final int BUTTON_TOGGLE_ENABLED = 11;
    public static final int BUTTON_RESET = 12;
    public static final int BUTTON_USE_NETWORK_BRANDING = 13;
    public static final int BUTTON_PRODUCT_ADD_BASE = 1000;
    public static final int BUTTON_PRODUCT_REMOVE_BASE = 2000;
    public static final int BUTTON_STATION_BASE = 3000;
    public static final int BUTTON_CHECKOUT = 4000;
    public static final int BUTTON_CLEAR_CART = 4001;
    public static final int BUTTON_IMPORT_HELD_LIST = 4002;
    public static final int BUTTON_EXPORT_CART_LIST = 4003;
    public static final int BUTTON_PRODUCT_CLEAR_BASE = 5000;
    /**
     * Widths of the product and station id ranges, so product index 256 or station index 128 and
     * above cannot be reached by a button.
     */
    public static final int MAX_PRODUCTS = 256;
    public static final int MAX_STATIONS = 128;
    /**
     * Static, so saved carts are shared by every menu instance and outlive closing the menu, but
     * live only in memory; stored values are copies, never the live cart of an open menu.
     */
    private static final Map<CartKey, LinkedHashMap<String, Integer>> SAVED_CARTS = new ConcurrentHashMap<>();
    private final BlockPos blockPos;
    private final Player player;
    /**
     * Insertion-ordered map from product id to a positive quantity; every path that would leave
     * zero removes the entry instead.
     */
    private final LinkedHashMap<String, Integer> cart = new LinkedHashMap<>();
    /**
     * Not saved with the cart, so it is 0 each time the menu opens.
     */
    private int selectedStationIndex;
    /**
     * Client-side balance pieces, low 16 bits first, written by DataSlot.set and joined again in
     * getAccountBalanceCentums.
     */
    private final int[] syncedBalanceChunks = new int[4];

    public TradeTerminalMenu(int containerId, Inventory inventory, RegistryFriendlyByteBuf extraData) {
        this(containerId, inventory, extraData.readBlockPos());
    }

    public TradeTerminalMenu(int containerId, Inventory inventory, BlockPos blockPos) {
        super(ModMenuTypes.TRADE_TERMINAL.get(), containerId);
        this.player = inventory.player;
        this.blockPos = blockPos;
        // Runs in the constructor, where cartKey already reads the terminal's linked controller,
        // so the saved cart is loaded before any button can change it.
        this.restoreCart();

        this.addBalanceSyncSlots();
    }

    // The balance is synced to the client as four 16-bit chunks of a long.
    private void addBalanceSyncSlots() {
        for (int chunk = 0; chunk < this.syncedBalanceChunks.length; chunk++) {
            final int index = chunk;
            // Piece 0 holds bits 0 to 15 and piece 3 bits 48 to 63, so each fits the 16 bits a
            // data slot value carries.
            final int shift = chunk * 16;
            this.addDataSlot(new DataSlot() {
                @Override
                public int get() {
                    // The server recomputes the live balance each time the slot is polled, so a
                    // change made in the controller reaches the client on the next sync. For a
                    // balance of 70000 (0x11170), piece 0 is 4464 and piece 1 is 1.
                    if (!TradeTerminalMenu.this.player.level().isClientSide) {
                        return (int) ((resolveServerBalance() >>> shift) & 0xFFFFL);
                    }
                    return TradeTerminalMenu.this.syncedBalanceChunks[index] & 0xFFFF;
                }

                @Override
                public void set(int value) {
                    TradeTerminalMenu.this.syncedBalanceChunks[index] = value & 0xFFFF;
                }
            });
        }
    }

    private long resolveServerBalance() {
        TradeTerminalBlockEntity terminal = this.getTerminal();
        if (terminal == null) {
            return 0L;
        }

        EconomicControllerBlockEntity controller = terminal.getLinkedController();
        // A missing terminal, a missing controller and a negative balance all yield zero.
        return controller == null ? 0L : Math.max(0L, controller.getBalance(this.player));
    }

    public long getAccountBalanceCentums() {
        if (!this.player.level().isClientSide) {
            return resolveServerBalance();
        }

        // Pieces [4464, 1, 0, 0] give 4464 | (1 << 16) = 70000; the final max turns a result with
        // bit 63 set, which is negative as a long, into zero.
        long value = 0L;
        for (int chunk = 0; chunk < this.syncedBalanceChunks.length; chunk++) {
            value |= ((long) this.syncedBalanceChunks[chunk] & 0xFFFFL) << (chunk * 16);
        }
        return Math.max(0L, value);
    }

    public BlockPos getBlockPos() {
        return this.blockPos;
    }

    public TradeTerminalBlockEntity getTerminal() {
        Level level = this.player.level();
        // Null once the block at blockPos is no longer a trade terminal; callers treat null as
        // nothing to do or as zero.
        return level.getBlockEntity(this.blockPos) instanceof TradeTerminalBlockEntity terminal ? terminal : null;
    }

    private CartKey cartKey() {
        TradeTerminalBlockEntity terminal = this.getTerminal();
        // Terminals linked to the same controller in the same dimension give the same key, so they
        // share one player's cart.
        BlockPos networkAnchor = terminal != null && terminal.getLinkedControllerPos() != null
                ? terminal.getLinkedControllerPos()
                : this.blockPos;
        String dimension = this.player.level().dimension().location().toString();
        return new CartKey(this.player.getUUID(), dimension, networkAnchor.asLong());
    }

    private void restoreCart() {
        LinkedHashMap<String, Integer> stored = SAVED_CARTS.get(this.cartKey());
        if (stored != null) {
            // Copies the entries into the empty cart, so later edits do not reach the saved map.
            this.cart.putAll(stored);
        }
    }

    private void persistCart() {
        CartKey key = this.cartKey();
        // An empty cart deletes its entry rather than saving an empty map.
        if (this.cart.isEmpty()) {
            SAVED_CARTS.remove(key);
            return;
        }

        SAVED_CARTS.put(key, new LinkedHashMap<>(this.cart));
    }

    public Map<String, Integer> getCart() {
        // Unmodifiable copy; unlike the cart, its iteration order is unspecified.
        return Map.copyOf(this.cart);
    }

    public int getSelectedStationIndex() {
        return this.selectedStationIndex;
    }

    public void selectStationLocally(int index) {
        TradeTerminalBlockEntity terminal = this.getTerminal();
        int count = terminal == null ? 0 : terminal.getPickupStations().size();
        // With 3 stations, index 7 becomes 2 and -1 becomes 0; with none, the index is 0.
        this.selectedStationIndex = count <= 0 ? 0 : Math.max(0, Math.min(index, count - 1));
    }

    public void adjustCartLocally(int productIndex, int delta) {
        TradeTerminalBlockEntity terminal = this.getTerminal();
        if (terminal == null) {
            return;
        }

        List<MarketProduct> products = terminal.getMarketProducts();
        if (productIndex < 0 || productIndex >= products.size()) {
            return;
        }

        MarketProduct product = products.get(productIndex);
        // Disabled products can be neither raised nor lowered here; clearCartLineLocally removes
        // them regardless.
        if (!product.enabled()) {
            return;
        }

        int current = this.cart.getOrDefault(product.id(), 0);
        // With maxPerOrder 16, current 16 plus 1 stays 16; current 1 minus 1 gives 0, and the line
        // is removed.
        int next = Math.max(0, Math.min(product.maxPerOrder(), current + delta));
        if (next <= 0) {
            this.cart.remove(product.id());
        } else {
            this.cart.put(product.id(), next);
        }
        this.persistCart();
    }

    public void clearCartLocally() {
        this.cart.clear();
        this.persistCart();
    }

    public void clearCartLineLocally(int productIndex) {
        TradeTerminalBlockEntity terminal = this.getTerminal();
        if (terminal == null) {
            return;
        }

        List<MarketProduct> products = terminal.getMarketProducts();
        if (productIndex < 0 || productIndex >= products.size()) {
            return;
        }

        MarketProduct product = products.get(productIndex);
        // Ignores the enabled flag, so a line for a disabled product can still be dropped.
        this.cart.remove(product.id());
        this.persistCart();
    }

    public TradeTerminalShoppingList.ParsedList getHeldShoppingList() {
        return TradeTerminalShoppingList.parse(this.player.getMainHandItem());
    }

    public void importHeldListLocally() {
        TradeTerminalBlockEntity terminal = this.getTerminal();
        if (terminal == null) {
            return;
        }

        TradeTerminalShoppingList.ParsedList parsed = this.getHeldShoppingList();
        if (!parsed.supported()) {
            return;
        }

        // Import replaces the whole cart; if no entry resolves, the cart ends empty and its saved
        // entry is removed.
        this.cart.clear();
        List<MarketProduct> products = terminal.getMarketProducts();
        for (TradeTerminalShoppingList.Entry entry : parsed.entries()) {
            MarketProduct product = TradeTerminalShoppingList.findProduct(products, entry);
            // Entries with no matching product, or a disabled one, are skipped; a later entry for
            // the same product overwrites an earlier one.
            if (product == null || !product.enabled()) {
                continue;
            }

            // Stock is capped to int before the cast. Example: stock 5, maxPerOrder 16 and a
            // request of 10 give 5; zero stock adds nothing.
            long stock = Math.max(0L, terminal.getStockCount(product.stack()));
            int available = (int) Math.min(Integer.MAX_VALUE, stock);
            int amount = Math.max(0, Math.min(entry.count(), Math.min(product.maxPerOrder(), available)));
            if (amount > 0) {
                this.cart.put(product.id(), amount);
            }
        }
        this.persistCart();
    }

    public boolean canExportShoppingList() {
        ItemStack held = this.player.getMainHandItem();
        // Same conditions the server checks before exporting.
        return !this.cart.isEmpty() && (held.is(Items.BOOK) || held.is(Items.WRITABLE_BOOK));
    }

    public int getQuantity(String productId) {
        return Math.max(0, this.cart.getOrDefault(productId, 0));
    }

    public int getTotalItemCount() {
        int total = 0;
        for (int amount : this.cart.values()) {
            total += Math.max(0, amount);
        }
        return total;
    }

    public long getTotalPriceCentums() {
        TradeTerminalBlockEntity terminal = this.getTerminal();
        if (terminal == null) {
            return 0L;
        }

        long total = 0L;
        for (MarketProduct product : terminal.getMarketProducts()) {
            int amount = this.cart.getOrDefault(product.id(), 0);
            if (amount <= 0) {
                continue;
            }

            // Each line and the running sum saturate at Long.MAX_VALUE instead of overflowing;
            // price 250 times 3 adds 750. Cart ids missing from the terminal's product list add
            // nothing.
            long line = product.buyPriceCentums() > Long.MAX_VALUE / amount
                    ? Long.MAX_VALUE
                    : product.buyPriceCentums() * amount;
            total = total > Long.MAX_VALUE - line ? Long.MAX_VALUE : total + line;
        }
        return total;
    }

    @Override
    public boolean clickMenuButton(Player player, int buttonId) {
        // The isClientSide and ServerPlayer checks let this run on either side: cart and station
        // changes happen wherever it runs, while chat messages, export and checkout act only on
        // the server.
        TradeTerminalBlockEntity terminal = this.getTerminal();
        if (terminal == null) {
            return false;
        }

        // Cart, station and import or export buttons are checked before canPlayerConfigure, so any
        // player may use them; only ids reaching the switch need permission.
        if (buttonId >= BUTTON_PRODUCT_ADD_BASE && buttonId < BUTTON_PRODUCT_ADD_BASE + MAX_PRODUCTS) {
            this.adjustCartLocally(buttonId - BUTTON_PRODUCT_ADD_BASE, 1);
            return true;
        }

        if (buttonId >= BUTTON_PRODUCT_REMOVE_BASE && buttonId < BUTTON_PRODUCT_REMOVE_BASE + MAX_PRODUCTS) {
            this.adjustCartLocally(buttonId - BUTTON_PRODUCT_REMOVE_BASE, -1);
            return true;
        }

        if (buttonId >= BUTTON_STATION_BASE && buttonId < BUTTON_STATION_BASE + MAX_STATIONS) {
            this.selectStationLocally(buttonId - BUTTON_STATION_BASE);
            return true;
        }

        if (buttonId >= TradeTerminalMenu.BUTTON_PRODUCT_CLEAR_BASE
                && buttonId < TradeTerminalMenu.BUTTON_PRODUCT_CLEAR_BASE + MAX_PRODUCTS) {
            this.clearCartLineLocally(buttonId - TradeTerminalMenu.BUTTON_PRODUCT_CLEAR_BASE);
            return true;
        }

        if (buttonId == BUTTON_CLEAR_CART) {
            this.cart.clear();
            this.persistCart();
            return true;
        }

        if (buttonId == BUTTON_IMPORT_HELD_LIST) {
            TradeTerminalShoppingList.ParsedList parsed = this.getHeldShoppingList();
            if (!parsed.supported()) {
                // Only the server sends the message, so it shows once; returning true still marks
                // the click as handled.
                if (!player.level().isClientSide) {
                    player.displayClientMessage(Component.literal(
                            "Hold a Create Material Checklist or Create: Networking Shopping List."), false);
                }
                return true;
            }

            this.importHeldListLocally();
            if (!player.level().isClientSide) {
                // Counts cart entries after import, which can be fewer than the list's entries
                // when products are missing, disabled, out of stock or repeated.
                int importedTypes = this.cart.size();
                int requestedTypes = parsed.entries().size();
                player.displayClientMessage(Component.literal(
                        "Loaded " + importedTypes + " / " + requestedTypes + " list entries into the cart."), false);
            }
            return true;
        }

        if (buttonId == BUTTON_EXPORT_CART_LIST) {
            // On the client the click is only accepted; the server makes and hands out the list.
            if (!(player instanceof ServerPlayer serverPlayer)) {
                return true;
            }

            if (this.cart.isEmpty()) {
                player.displayClientMessage(Component.literal(
                        "Add products to the cart before creating a Shopping List."), false);
                return true;
            }

            ItemStack held = player.getMainHandItem();
            if (!held.is(Items.BOOK) && !held.is(Items.WRITABLE_BOOK)) {
                player.displayClientMessage(Component.literal(
                        "Hold a Book or Book & Quill to create a Shopping List."), false);
                return true;
            }

            ItemStack shoppingList = TradeTerminalShoppingList.createShoppingList(
                    terminal.getMarketProducts(),
                    Map.copyOf(this.cart),
                    serverPlayer.getGameProfile().getName()
            );
            // Creative players keep the book. When the single held book is used up, the list takes
            // its place in the main hand; otherwise it goes into the inventory, or is dropped if
            // that is full.
            if (!serverPlayer.getAbilities().instabuild) {
                held.shrink(1);
            }
            if (held.isEmpty()) {
                serverPlayer.setItemInHand(InteractionHand.MAIN_HAND, shoppingList);
            } else if (!serverPlayer.getInventory().add(shoppingList)) {
                serverPlayer.drop(shoppingList, false);
            }
            player.displayClientMessage(Component.literal("Shopping List created from the current cart."), false);
            return true;
        }

        if (buttonId == BUTTON_CHECKOUT) {
            if (!(player instanceof ServerPlayer serverPlayer)) {
                return true;
            }

            // Checkout gets a copy of the cart and the station index last chosen on this side.
            MarketCheckoutResult result = terminal.checkout(serverPlayer, Map.copyOf(this.cart), this.selectedStationIndex);
            player.displayClientMessage(result.component(), false);
            // Success empties the cart and closes the menu; failure keeps the cart saved so the
            // player can retry.
            if (result.success()) {
                this.cart.clear();
                this.persistCart();
                serverPlayer.closeContainer();
            } else {
                this.persistCart();
            }
            return true;
        }

        // Every remaining id needs configure permission, and ids matching no case return false.
        if (!terminal.canPlayerConfigure(player)) {
            return false;
        }

        switch (buttonId) {
            case BUTTON_THEME_GREEN -> terminal.setTheme(TradeTerminalTheme.GREEN, player);
            case BUTTON_THEME_BLUE -> terminal.setTheme(TradeTerminalTheme.BLUE, player);
            case BUTTON_THEME_RED -> terminal.setTheme(TradeTerminalTheme.RED, player);
            case BUTTON_CONFIGURE -> terminal.configure(player);
            case BUTTON_TOGGLE_ENABLED -> terminal.toggleEnabled(player);
            case BUTTON_RESET -> terminal.resetConfiguration(player);
            // Only ever switches network branding on, and passes no player, unlike the other
            // actions.
            case BUTTON_USE_NETWORK_BRANDING -> terminal.setUseNetworkBranding(true);
            default -> {
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean stillValid(Player player) {
        // Open while the terminal block entity exists and the player is within 8 blocks (64
        // squared) of the block's centre.
        return player.level().getBlockEntity(this.blockPos) instanceof TradeTerminalBlockEntity
                && player.distanceToSqr(this.blockPos.getX() + 0.5D, this.blockPos.getY() + 0.5D, this.blockPos.getZ() + 0.5D) <= 64.0D;
    }

    @Override
    public void removed(Player player) {
        // Only the server saves on close.
        if (!player.level().isClientSide) {
            this.persistCart();
        }
        super.removed(player);
    }

    /**
     * Key for SAVED_CARTS; the compact constructor rejects a null player id or dimension.
     */
    private record CartKey(UUID playerId, String dimension, long networkAnchor) {
        private CartKey {
            Objects.requireNonNull(playerId);
            Objects.requireNonNull(dimension);
        }
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // The menu has no slots, so shift-clicking moves nothing.
        return ItemStack.EMPTY;
    }
}
