/*
 * Declares every item of the mod as deferred entries in the item registry: block items for the
 * mod's blocks, plain materials, economy items built from their own classes, and a music disc tied
 * to a jukebox song key. Nothing is built until register hands the register to the mod event bus
 * and the item registry event runs each supplier. Block item suppliers call get() on ModBlocks
 * holders, which works because the block registry is filled before the item registry. Other code
 * reaches the items through these static holders.
 */
package com.jalbevex.createnetworking.registry;

import com.jalbevex.createnetworking.content.economics.item.BankCardItem;
import com.jalbevex.createnetworking.content.economics.item.CurrencyCoinItem;
import com.jalbevex.createnetworking.content.economics.item.CurrencyNoteItem;
import com.jalbevex.createnetworking.content.economics.item.OrderTicketItem;
import com.jalbevex.createnetworking.content.economics.item.ReceiptItem;
import com.jalbevex.createnetworking.content.economics.link.EconomicLinkItem;
import com.jalbevex.createnetworking.content.networkconnector.NetworkConnectorItem;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.JukeboxSong;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModItems {
    /**
     * This is only a key into the data-driven jukebox song registry, and no song is registered
     * here. A song with this id has to be supplied as data for the disc below to play it.
     */
    public static final ResourceKey<JukeboxSong> COPPER_GRID_SONG = ResourceKey.create(
            Registries.JUKEBOX_SONG,
            ResourceLocation.fromNamespaceAndPath("createnetworking", "copper_grid")
    );
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(Registries.ITEM, "createnetworking");

    /**
     * Each block item's supplier looks up its block through ModBlocks when the item registry runs,
     * so that block holder must already be registered.
     */
    public static final DeferredHolder<Item, BlockItem> NETWORK_LIMITER = ITEMS.register("network_limiter",
            () -> new BlockItem(ModBlocks.NETWORK_LIMITER.get(), new Item.Properties()));

    public static final DeferredHolder<Item, BlockItem> CONTRACT_ANCHOR = ITEMS.register("contract_anchor",
            () -> new BlockItem(ModBlocks.CONTRACT_ANCHOR.get(), new Item.Properties()));

    public static final DeferredHolder<Item, BlockItem> COMPACT_FUSE = ITEMS.register("compact_fuse",
            () -> new BlockItem(ModBlocks.COMPACT_FUSE.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> ECONOMIC_CONTROLLER = ITEMS.register("economic_controller",
            () -> new BlockItem(ModBlocks.ECONOMIC_CONTROLLER.get(), new Item.Properties()));
    /**
     * Unlike the other block items, this one uses its own class and stacks to 16 instead of the
     * default 64.
     */
    public static final DeferredHolder<Item, EconomicLinkItem> ECONOMIC_LINK = ITEMS.register("economic_link",
            () -> new EconomicLinkItem(ModBlocks.ECONOMIC_LINK.get(), new Item.Properties().stacksTo(16)));
    public static final DeferredHolder<Item, BlockItem> ATM = ITEMS.register("atm",
            () -> new BlockItem(ModBlocks.ATM.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> TRADE_TERMINAL = ITEMS.register("trade_terminal",
            () -> new BlockItem(ModBlocks.TRADE_TERMINAL.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> ORDER_INTERFACE = ITEMS.register("order_interface",
            () -> new BlockItem(ModBlocks.ORDER_INTERFACE.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> PACKAGE_HATCH = ITEMS.register("package_hatch",
            () -> new BlockItem(ModBlocks.PACKAGE_HATCH.get(), new Item.Properties()));
    /**
     * Order tickets, bank cards, the limiter controller and the connector stack to 1, so every
     * stack holds exactly one item.
     */
    public static final DeferredHolder<Item, Item> ORDER_TICKET = ITEMS.register("order_ticket",
            () -> new OrderTicketItem(new Item.Properties().stacksTo(1)));

    /**
     * A plain Item with no behaviour of its own, so anything it does has to come from other code
     * that checks for this holder.
     */
    public static final DeferredHolder<Item, Item> LIMITER_CONTROLLER = ITEMS.register("limiter_controller",
            () -> new Item(new Item.Properties().stacksTo(1)));
    /**
     * The field is named NETWORK_CONNECTOR but its registry path is limiter_connector. The path is
     * the id that saved worlds and recipes store, so changing it would leave existing stacks
     * unresolved.
     */
    public static final DeferredHolder<Item, NetworkConnectorItem> NETWORK_CONNECTOR = ITEMS.register("limiter_connector",
            () -> new NetworkConnectorItem(new Item.Properties().stacksTo(1)));
    /**
     * An alias to the same holder, not a second registration, so both names give the identical
     * item. It is deprecated but not marked for removal.
     */
    @Deprecated(forRemoval = false)
    public static final DeferredHolder<Item, NetworkConnectorItem> LIMITER_CONNECTOR = NETWORK_CONNECTOR;

    /**
     * Fuses, wires and the zinc sheet are plain items with default properties and no behaviour of
     * their own.
     */
    public static final DeferredHolder<Item, Item> GLASS_FUSE = ITEMS.register("glass_fuse",
            () -> new Item(new Item.Properties()));
    public static final DeferredHolder<Item, Item> ZINC_FUSE = ITEMS.register("zinc_fuse",
            () -> new Item(new Item.Properties()));
    public static final DeferredHolder<Item, Item> COPPER_FUSE = ITEMS.register("copper_fuse",
            () -> new Item(new Item.Properties()));
    public static final DeferredHolder<Item, Item> BRASS_FUSE = ITEMS.register("brass_fuse",
            () -> new Item(new Item.Properties()));
    public static final DeferredHolder<Item, Item> BURNT_FUSE = ITEMS.register("burnt_fuse",
            () -> new Item(new Item.Properties()));
    public static final DeferredHolder<Item, Item> ZINC_WIRE = ITEMS.register("zinc_wire",
            () -> new Item(new Item.Properties()));
    public static final DeferredHolder<Item, Item> COPPER_WIRE = ITEMS.register("copper_wire",
            () -> new Item(new Item.Properties()));
    public static final DeferredHolder<Item, Item> BRASS_WIRE = ITEMS.register("brass_wire",
            () -> new Item(new Item.Properties()));
    public static final DeferredHolder<Item, Item> ZINC_SHEET = ITEMS.register("zinc_sheet",
            () -> new Item(new Item.Properties()));
    /**
     * Receipts stack to 16, the same limit as the economic link.
     */
    public static final DeferredHolder<Item, Item> RECEIPT = ITEMS.register("receipt",
            () -> new ReceiptItem(new Item.Properties().stacksTo(16)));
    public static final DeferredHolder<Item, Item> BANK_CARD_BLUE = ITEMS.register("bank_card_blue",
            () -> new BankCardItem(new Item.Properties().stacksTo(1)));
    public static final DeferredHolder<Item, Item> BANK_CARD_GREEN = ITEMS.register("bank_card_green",
            () -> new BankCardItem(new Item.Properties().stacksTo(1)));
    public static final DeferredHolder<Item, Item> BANK_CARD_BURGUNDY = ITEMS.register("bank_card_burgundy",
            () -> new BankCardItem(new Item.Properties().stacksTo(1)));
    public static final DeferredHolder<Item, Item> BANK_CARD_BLACK = ITEMS.register("bank_card_black",
            () -> new BankCardItem(new Item.Properties().stacksTo(1)));
    public static final DeferredHolder<Item, Item> BANK_CARD_WHITE = ITEMS.register("bank_card_white",
            () -> new BankCardItem(new Item.Properties().stacksTo(1)));
    /**
     * The integers passed to the coins and notes sit on one scale. The coins pass 1, 5 and 10, and
     * each note passes ten times the number in its registry name. For example, currency_note_20
     * passes 200, the same total as twenty brass coins at 10 each.
     */
    public static final DeferredHolder<Item, Item> CURRENCY_COIN_COPPER = ITEMS.register("currency_coin_copper",
            () -> new CurrencyCoinItem(new Item.Properties(), 1));
    public static final DeferredHolder<Item, Item> CURRENCY_COIN_ZINC = ITEMS.register("currency_coin_zinc",
            () -> new CurrencyCoinItem(new Item.Properties(), 5));
    public static final DeferredHolder<Item, Item> CURRENCY_COIN_BRASS = ITEMS.register("currency_coin_brass",
            () -> new CurrencyCoinItem(new Item.Properties(), 10));
    public static final DeferredHolder<Item, Item> CURRENCY_NOTE_5 = ITEMS.register("currency_note_5",
            () -> new CurrencyNoteItem(new Item.Properties(), 50));
    public static final DeferredHolder<Item, Item> CURRENCY_NOTE_10 = ITEMS.register("currency_note_10",
            () -> new CurrencyNoteItem(new Item.Properties(), 100));
    public static final DeferredHolder<Item, Item> CURRENCY_NOTE_20 = ITEMS.register("currency_note_20",
            () -> new CurrencyNoteItem(new Item.Properties(), 200));
    public static final DeferredHolder<Item, Item> CURRENCY_NOTE_50 = ITEMS.register("currency_note_50",
            () -> new CurrencyNoteItem(new Item.Properties(), 500));
    public static final DeferredHolder<Item, Item> CURRENCY_NOTE_100 = ITEMS.register("currency_note_100",
            () -> new CurrencyNoteItem(new Item.Properties(), 1000));
    /**
     * jukeboxPlayable attaches the song key declared above, and stacksTo(1) matches the limit of
     * vanilla discs.
     */
    public static final DeferredHolder<Item, Item> MUSIC_DISC_COPPER_GRID = ITEMS.register("music_disc_copper_grid",
            () -> new Item(new Item.Properties()
                    .stacksTo(1)
                    .jukeboxPlayable(COPPER_GRID_SONG)));

    public static final DeferredHolder<Item, BlockItem> IRON_CASING = ITEMS.register("iron_casing",
            () -> new BlockItem(ModBlocks.IRON_CASING.get(), new Item.Properties()));

    private ModItems() {
    }

    public static void register(IEventBus modEventBus) {
        // Call once with the mod event bus; until the item registry event has fired, calling get()
        // on any holder above throws.
        ITEMS.register(modEventBus);
    }
}
