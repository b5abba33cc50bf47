/*
 * Tests the limits and bookkeeping beneath the controller's features: category and product caps,
 * price clamping, the storage-link tree, the order in which board faults are reported, and saving
 * and loading through NBT. Most tests press menu buttons as the owner through Bank and then read
 * the controller's getters. The product-cap and price tests also call EconomicMarketData directly,
 * bypassing the menu. The save test round-trips a controller through saveWithoutMetadata and
 * loadWithComponents into a new block entity, then edits the tag and loads it again.
 */
package com.jalbevex.createnetworking.controller;

import static com.jalbevex.createnetworking.content.economics.controller.EconomicControllerMenu.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.jalbevex.createnetworking.content.economics.controller.EconomicControllerBlockEntity;
import com.jalbevex.createnetworking.content.economics.controller.EconomicControllerBlockEntity.ScreenStatus;
import com.jalbevex.createnetworking.content.economics.link.EconomicLinkBlockEntity;
import com.jalbevex.createnetworking.content.economics.market.BankBrandingPreset;
import com.jalbevex.createnetworking.content.economics.market.EconomicMarketData;
import com.jalbevex.createnetworking.content.economics.market.MarketStockEntry;
import com.jalbevex.createnetworking.content.economics.market.StorageLinkTreeEntry;
import com.jalbevex.createnetworking.registry.ModBlocks;
import com.jalbevex.createnetworking.registry.ModItems;
import com.simibubi.create.AllBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;

/** The rules under the controller's jobs: limits, price clamping, storage tree re-rooting, board status order, NBT. */
class ControllerRulesTest {

    @Test
    void categoriesStopAt12AndTheLastOneIsNeverRemovedProductsStopAt128() {
        Bank bank = new Bank();
        bank.open();
        // The seven starting categories plus six adds would make 13, so the count of 12 shows the
        // sixth add is refused.
        bank.click(BUTTON_ADD_CATEGORY, BUTTON_ADD_CATEGORY, BUTTON_ADD_CATEGORY, BUTTON_ADD_CATEGORY, BUTTON_ADD_CATEGORY, BUTTON_ADD_CATEGORY); // 7 defaults + 6 asked
        assertEquals(12, bank.controller().getMarketCategories().size());
        // Each round selects index 0 and removes it. Twelve rounds on twelve categories remove
        // eleven and leave one, because the last removal is ignored. The survivor is the newest
        // category, Category 12.
        for (int i = 0; i < 12; i++)
            bank.click(BUTTON_SELECT_CATEGORY_BASE, BUTTON_CATEGORY_REMOVE);
        assertEquals(List.of("Category 12"), bank.controller().getMarketCategories().stream().map(c -> c.name()).toList());

        EconomicMarketData market = bank.controller().getMarketData();
        // Each book carries a different Edition value in its custom data, giving 130 distinct
        // stacks added to category 0, of which the market keeps 128.
        for (int i = 0; i < 130; i++) {
            ItemStack variant = new ItemStack(Items.BOOK);
            CompoundTag tag = new CompoundTag();
            tag.putInt("Edition", i);
            CustomData.set(DataComponents.CUSTOM_DATA, variant, tag);
            market.addProduct(0, variant);
        }
        assertEquals(128, market.getProducts().size());
    }

    @Test
    void pricesStayBetweenZeroAndTheCap() {
        Bank bank = new Bank();
        bank.open();
        bank.owner.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_INGOT));
        // Two decrements from the listing price are expected to stop at 0 rather than go negative.
        bank.click(BUTTON_ADD_PRODUCT, BUTTON_PRODUCT_PRICE_MINUS_1, BUTTON_PRODUCT_PRICE_MINUS_1); // list the held item (1.00 NC), then -1 twice
        assertEquals(0L, bank.controller().getMarketProducts().get(0).buyPriceCentums());
        // This direct adjustment pushes the stored price far above the cap. The next +10 click
        // must leave it clamped at 999,999,999 rather than overflowing.
        bank.controller().getMarketData().adjustProductPrice(0, Long.MAX_VALUE / 2);
        bank.click(BUTTON_PRODUCT_PRICE_PLUS_10);
        assertEquals(999_999_999L, bank.controller().getMarketProducts().get(0).buyPriceCentums());
    }

    @Test
    void aRootJoiningAnotherBranchIsReRootedAndAChildMovesBetweenParents() {
        Bank bank = new Bank();
        // Each vault gets an Economic Link on its east face, and a, b and c are those link
        // positions, which connect works on.
        BlockPos vaultA = new BlockPos(-3, 1, 2), vaultB = new BlockPos(-3, 1, -2), vaultC = new BlockPos(3, 1, -2);
        BlockPos a = vaultA.relative(Direction.EAST), b = vaultB.relative(Direction.EAST), c = vaultC.relative(Direction.EAST);
        bank.storage(vaultA, new ItemStack(Items.IRON_INGOT, 20));
        bank.storage(vaultB, new ItemStack(Items.BOOK, 5));
        bank.storage(vaultC, new ItemStack(Items.REDSTONE, 7));
        // B joins under A, then A joins the controller, giving the chain controller, A, B.
        bank.connect(b, a);
        bank.connect(a, bank.controllerPos);

        // Connecting root A to C moves A's whole branch under C. C has no controller, so the
        // controller's storage link count drops to 0.
        bank.connect(a, c);                    // the root joins C's branch: C is not under the controller yet
        assertEquals(0, bank.controller().getStorageLinkCount());
        bank.connect(c, bank.controllerPos);
        // After C joins the controller and B moves to C, the tree lists C, then A, then B, and A
        // has no children left.
        bank.connect(b, c);                    // B moves from A to C
        List<BlockPos> order = bank.controller().getStorageLinkTree().stream().map(StorageLinkTreeEntry::position).toList();
        assertEquals(List.of(c, a, b), order);
        EconomicLinkBlockEntity linkA = (EconomicLinkBlockEntity) bank.game.level.getBlockEntity(a);
        assertEquals(0, linkA.getChildLinkCount());
        bank.game.tick(10);
        // Three stock entries, one for each vault's item: iron, books and redstone.
        assertEquals(3, bank.controller().getMarketStock().size());
    }

    @Test
    void theFirstFaultFoundNamesTheBoardStatus() {
        // Each board carries two faults, so the reported statuses show which fault takes
        // precedence.
        Bank bank = new Bank();
        BlockPos changedAndUnpowered = new BlockPos(2, 1, -3), claimedAndUnpowered = new BlockPos(-3, 1, -3);
        bank.board(changedAndUnpowered, 1, false);
        bank.board(claimedAndUnpowered, 1, false);
        ServerPlayer rival = bank.game.join("Rival", 0);
        BlockPos rivalPos = new BlockPos(0, 1, 3);
        bank.game.place(rival, ModItems.ECONOMIC_CONTROLLER.get(), rivalPos);
        ItemStack rivalLink = new ItemStack(ModItems.ECONOMIC_LINK.get());
        // The rival selects the second board and binds it to their own controller before the
        // Banker binds both boards.
        bank.game.useOn(rival, rivalLink, claimedAndUnpowered, Direction.SOUTH);
        bank.game.useOn(rival, rivalLink, rivalPos, Direction.UP);
        bank.bindBoards(changedAndUnpowered, claimedAndUnpowered);

        // Widening the first board changes its structure. It is reported as STRUCTURE_CHANGED
        // rather than unpowered, and the claimed board is reported as CONTROLLER_CONFLICT rather
        // than unpowered.
        bank.game.place(bank.owner, AllBlocks.DISPLAY_BOARD.get(), changedAndUnpowered.relative(Direction.EAST));
        bank.game.tick(20);
        assertEquals(List.of(ScreenStatus.STRUCTURE_CHANGED, ScreenStatus.CONTROLLER_CONFLICT),
                bank.controller().getScreenBindings().stream().map(EconomicControllerBlockEntity.ScreenBinding::getStatus).toList());
        // Breaking both the first board and the link above the controller makes binding 0 report
        // LINK_MISSING, so a missing link takes precedence over a missing screen.
        bank.owner.gameMode.destroyBlock(changedAndUnpowered);
        bank.owner.gameMode.destroyBlock(bank.controllerPos.above());
        bank.game.tick(20);
        assertEquals(ScreenStatus.LINK_MISSING, bank.controller().getScreenBinding(0).getStatus());
    }

    @Test
    void aSavedControllerLoadsBackItsBankMarketScreensDevicesAndStorage() {
        Bank bank = new Bank();
        // A three-wide powered board, a vault link connected to the controller, a bank name, the
        // green preset, a mode cycle on screen 0 and a listed product make up the state that must
        // survive a save.
        bank.board(new BlockPos(2, 1, -3), 3, true);
        bank.bindBoards(new BlockPos(2, 1, -3));
        bank.storage(new BlockPos(-3, 1, 2), new ItemStack(Items.IRON_INGOT, 20));
        bank.connect(new BlockPos(-2, 1, 2), bank.controllerPos);
        bank.open();
        bank.type("Zinc Savings", BUTTON_BANK_NAME_CLEAR, BUTTON_BANK_NAME_APPEND_BASE, BUTTON_SAVE_BANK_NAME);
        bank.click(BUTTON_BRANDING_GREEN, BUTTON_SELECT_SCREEN_BASE, BUTTON_CYCLE_MODE);
        bank.owner.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_INGOT));
        // Category 1 is selected when the iron is listed. After that category is removed, the
        // loaded product's categoryId equals the id of the first remaining category.
        bank.click(BUTTON_SELECT_CATEGORY_BASE + 1, BUTTON_ADD_PRODUCT, BUTTON_PRODUCT_PRICE_PLUS_10, BUTTON_CATEGORY_REMOVE); // list it under Metals, +10, then remove Metals

        EconomicControllerBlockEntity saved = bank.controller();
        CompoundTag tag = saved.saveWithoutMetadata(RegistryAccess.EMPTY);
        // The tag is loaded into a fresh block entity at the same position, so every value checked
        // below came through NBT.
        EconomicControllerBlockEntity loaded = new EconomicControllerBlockEntity(bank.controllerPos, ModBlocks.ECONOMIC_CONTROLLER.get().defaultBlockState());
        loaded.loadWithComponents(tag, RegistryAccess.EMPTY);

        assertEquals(saved.getNetworkId(), loaded.getNetworkId());
        assertEquals("Zinc Savings", loaded.getConfiguredBankName());
        assertEquals(BankBrandingPreset.CN_GREEN, loaded.getBrandingPreset());
        assertEquals(saved.getMarketCategories().stream().map(c -> c.id() + c.name()).toList(),
                loaded.getMarketCategories().stream().map(c -> c.id() + c.name()).toList());
        // The price of 110 centums is read back unchanged with the scale key present.
        assertEquals(110L, loaded.getMarketProducts().get(0).buyPriceCentums());
        assertEquals(loaded.getMarketCategories().get(0).id(), loaded.getMarketProducts().get(0).categoryId());
        assertEquals(EconomicControllerBlockEntity.ScreenDisplayMode.CASH_RESERVE, loaded.getScreenBinding(0).getMode());
        assertEquals(saved.getStorageLinkPositions(), loaded.getStorageLinkPositions());

        tag.getCompound("MarketData").remove("MarketPriceScale"); // a save from before the price scale
        // Reloading the same tag without MarketPriceScale into the same entity gives 11 instead of
        // 110 for the same product.
        loaded.loadWithComponents(tag, RegistryAccess.EMPTY);
        assertEquals(11L, loaded.getMarketProducts().get(0).buyPriceCentums());
    }
}
