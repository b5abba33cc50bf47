/*
 * Registers one creative tab for the mod, whose title is a translation key and whose icon is the
 * limiter controller item. Its contents are filled by a callback that adds each item in a fixed
 * order. The tab is bound once register attaches the deferred register to the mod event bus.
 */
package com.jalbevex.createnetworking.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModCreativeTabs {
    /**
     * Uses the same createnetworking namespace as the block and block entity registries.
     */
    public static final DeferredRegister<CreativeModeTab> TABS = DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "createnetworking");

    /**
     * The icon supplier and the displayItems callback run later, not at class load, so the
     * ModItems holders are resolved only after item registration.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> MAIN = TABS.register("main", () -> CreativeModeTab.builder()
            .title(Component.translatable("itemGroup.createnetworking"))
            .icon(() -> new ItemStack(ModItems.LIMITER_CONTROLLER.get()))
            .displayItems((parameters, output) -> {
                // Items appear in the tab in the order they are accepted here, and an item left
                // out of this list is not shown in this tab.
                output.accept(ModItems.LIMITER_CONTROLLER.get());
                output.accept(ModItems.NETWORK_CONNECTOR.get());
                // Next come three wires, the zinc sheet and four fuse items, the burnt fuse
                // included.
                output.accept(ModItems.ZINC_WIRE.get());
                output.accept(ModItems.COPPER_WIRE.get());
                output.accept(ModItems.BRASS_WIRE.get());
                output.accept(ModItems.ZINC_SHEET.get());
                output.accept(ModItems.ZINC_FUSE.get());
                output.accept(ModItems.COPPER_FUSE.get());
                output.accept(ModItems.BRASS_FUSE.get());
                output.accept(ModItems.BURNT_FUSE.get());
                // The placeable blocks follow in item form, with iron casing placed ahead of the
                // trade terminal.
                output.accept(ModItems.CONTRACT_ANCHOR.get());
                output.accept(ModItems.NETWORK_LIMITER.get());
                output.accept(ModItems.COMPACT_FUSE.get());
                output.accept(ModItems.ECONOMIC_CONTROLLER.get());
                output.accept(ModItems.ECONOMIC_LINK.get());
                output.accept(ModItems.ATM.get());
                output.accept(ModItems.IRON_CASING.get());
                output.accept(ModItems.TRADE_TERMINAL.get());
                output.accept(ModItems.ORDER_INTERFACE.get());
                output.accept(ModItems.PACKAGE_HATCH.get());
                // Then come the ticket, five bank card colours, three coins, five notes from 5 to
                // 100 and the receipt, with a music disc last.
                output.accept(ModItems.ORDER_TICKET.get());
                output.accept(ModItems.BANK_CARD_BLUE.get());
                output.accept(ModItems.BANK_CARD_GREEN.get());
                output.accept(ModItems.BANK_CARD_BURGUNDY.get());
                output.accept(ModItems.BANK_CARD_BLACK.get());
                output.accept(ModItems.BANK_CARD_WHITE.get());
                output.accept(ModItems.CURRENCY_COIN_COPPER.get());
                output.accept(ModItems.CURRENCY_COIN_ZINC.get());
                output.accept(ModItems.CURRENCY_COIN_BRASS.get());
                output.accept(ModItems.CURRENCY_NOTE_5.get());
                output.accept(ModItems.CURRENCY_NOTE_10.get());
                output.accept(ModItems.CURRENCY_NOTE_20.get());
                output.accept(ModItems.CURRENCY_NOTE_50.get());
                output.accept(ModItems.CURRENCY_NOTE_100.get());
                output.accept(ModItems.RECEIPT.get());
                output.accept(ModItems.MUSIC_DISC_COPPER_GRID.get());
            })
            .build());

    private ModCreativeTabs() {
    }

    public static void register(IEventBus eventBus) {
        TABS.register(eventBus);
    }
}
