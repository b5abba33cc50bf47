/*
 * Registers the mod's six menu types as deferred entries in the menu registry. Each one is created
 * from its menu class's constructor once register has handed the register to the mod event bus.
 */
package com.jalbevex.createnetworking.registry;

import com.jalbevex.createnetworking.content.economics.atm.AtmMenu;
import com.jalbevex.createnetworking.content.economics.controller.EconomicControllerMenu;
import com.jalbevex.createnetworking.content.economics.link.EconomicLinkMenu;
import com.jalbevex.createnetworking.content.economics.orderinterface.OrderInterfaceMenu;
import com.jalbevex.createnetworking.content.economics.trade.TradeTerminalMenu;
import com.jalbevex.createnetworking.content.networklimiter.NetworkLimiterMenu;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModMenuTypes {
    public static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(Registries.MENU, "createnetworking");

    /**
     * IMenuTypeExtension.create takes a factory of window id, player inventory and byte buffer, so
     * each menu class here needs a constructor of that shape. The buffer carries whatever extra
     * data the server writes when it opens the menu, and the client rebuilds its copy of the menu
     * from that data.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<NetworkLimiterMenu>> NETWORK_LIMITER =
            MENUS.register("network_limiter", () -> IMenuTypeExtension.create(NetworkLimiterMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<AtmMenu>> ATM =
            MENUS.register("atm", () -> IMenuTypeExtension.create(AtmMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<EconomicControllerMenu>> ECONOMIC_CONTROLLER =
            MENUS.register("economic_controller", () -> IMenuTypeExtension.create(EconomicControllerMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<TradeTerminalMenu>> TRADE_TERMINAL =
            MENUS.register("trade_terminal", () -> IMenuTypeExtension.create(TradeTerminalMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<OrderInterfaceMenu>> ORDER_INTERFACE =
            MENUS.register("order_interface", () -> IMenuTypeExtension.create(OrderInterfaceMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<EconomicLinkMenu>> ECONOMIC_LINK =
            MENUS.register("economic_link", () -> IMenuTypeExtension.create(EconomicLinkMenu::new));

    private ModMenuTypes() {
    }

    public static void register(IEventBus modEventBus) {
        // Call once with the mod event bus; a holder's get() fails until the menu registry event
        // has run.
        MENUS.register(modEventBus);
    }
}
