/*
 * Builds Economic Link trees over vaults with a Bank fixture. It checks how the controller indexes
 * their stock and how links are joined, detached, broken and bound to Create Stock Links. Most
 * tests start from tree(), which attaches link B under link A before A reaches the controller, so
 * the controller learns of both through A. stock() runs ten ticks before reading counts, so the
 * controller can re-index after each change. The tree is then changed through the controller's
 * Storage tab, the link's own menu, block breaking or the connector, and the counts are read
 * again.
 */
package com.jalbevex.createnetworking.controller;

import static com.jalbevex.createnetworking.content.economics.controller.EconomicControllerMenu.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.jalbevex.createnetworking.content.economics.link.EconomicLinkBlockEntity;
import com.jalbevex.createnetworking.content.economics.link.EconomicLinkMenu;
import com.jalbevex.createnetworking.content.economics.market.MarketStockEntry;
import com.jalbevex.createnetworking.content.economics.market.StorageLinkTreeEntry;
import com.simibubi.create.content.logistics.packagerLink.PackagerLinkBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Economic Links over containers, the storage tree, the Storage tab, the link GUI, Create Stock Links. */
class StorageNetworkTest {
    /**
     * The two vaults are four blocks apart along z, and each link block sits one block east of its
     * vault.
     */
    static final BlockPos VAULT_A = new BlockPos(-3, 1, 2), VAULT_B = new BlockPos(-3, 1, -2);

    /** Link B (5 books) is a child of link A (20 iron), A a root of the controller. */
    private static Bank tree(Bank bank) {
        bank.storage(VAULT_A, new ItemStack(Items.IRON_INGOT, 20));
        bank.storage(VAULT_B, new ItemStack(Items.BOOK, 5));
        // B is joined to A while A has no controller yet, so the action bar tells the player to
        // connect the parent branch next.
        bank.connect(linkB(), linkA());
        assertEquals("Branch connected. Connect the parent branch to an Economic Controller.", bank.lastActionBar(bank.owner));
        bank.connect(linkA(), bank.controllerPos);
        return bank;
    }

    static BlockPos linkA() { return VAULT_A.relative(Direction.EAST); }
    static BlockPos linkB() { return VAULT_B.relative(Direction.EAST); }

    /**
     * Returns the count of each market stock row after ten ticks, in the controller's row order.
     */
    private static List<Long> stock(Bank bank) {
        bank.game.tick(10);
        return bank.controller().getMarketStock().stream().map(MarketStockEntry::count).toList();
    }

    @Test
    void linksJoinIntoATreeUnderTheControllerWhichIndexesTheirStockAndLoopsAreRefused() {
        Bank bank = tree(new Bank());
        // A is already B's parent, so making B the parent of A would close a loop. The connection
        // is refused and the tree keeps its shape.
        bank.connect(linkA(), linkB());
        assertEquals("Connection rejected: this would create an Economic Link loop.", bank.lastActionBar(bank.owner));

        // The tree lists root A first and its child B after it.
        assertEquals(List.of(linkA(), linkB()), bank.controller().getStorageLinkTree().stream().map(StorageLinkTreeEntry::position).toList());
        // The counts are sorted because only the values, 5 books and 20 iron, are checked and not
        // the row order.
        assertEquals(List.of(5L, 20L), stock(bank).stream().sorted().toList());
    }

    @Test
    void storageTabDetachesTheSelectedNodeAndClearsTheRoots() {
        Bank bank = tree(new Bank());
        bank.open();
        // Storage row 0 is A and row 1 is B, so Detach Node removes B and its 5 books from the
        // stock.
        bank.click(BUTTON_REFRESH_STOCK, BUTTON_SELECT_STORAGE_BASE + 1, BUTTON_REMOVE_STORAGE); // refresh, select link B, Detach Node
        assertEquals(List.of(20L), stock(bank));
        assertEquals(1, bank.controller().getStorageLinkTree().size());

        bank.click(BUTTON_CLEAR_STORAGE); // Clear Roots
        // Clearing the roots drops A and everything under it, and A no longer points at the
        // controller.
        assertEquals(List.of(), stock(bank));
        assertNull(((EconomicLinkBlockEntity) bank.game.level.getBlockEntity(linkA())).getControllerPos());
    }

    @Test
    void linkScreenRenamesAndDisconnectsAChildThenDetachesItsBranch() {
        Bank bank = tree(new Bank());
        EconomicLinkBlockEntity a = (EconomicLinkBlockEntity) bank.game.level.getBlockEntity(linkA());
        // Right-clicking the link opens its own menu, and the buttons pressed next go to that
        // menu, not to the controller's.
        bank.rightClick(bank.owner, linkA());
        assertInstanceOf(EconomicLinkMenu.class, bank.owner.containerMenu);

        bank.type("North Vault", EconomicLinkMenu.BUTTON_NAME_CLEAR, EconomicLinkMenu.BUTTON_NAME_APPEND_BASE, EconomicLinkMenu.BUTTON_SAVE_NAME);
        assertEquals("North Vault", a.getDisplayName());
        // Child 0 is B, the only child. After it is disconnected, A's 20 iron stay in the stock.
        bank.click(EconomicLinkMenu.BUTTON_SELECT_CHILD_BASE, EconomicLinkMenu.BUTTON_DISCONNECT_CHILD); // select child 0, Disconnect Child
        assertEquals(0, a.getChildLinkCount());
        assertEquals(List.of(20L), stock(bank));
        // Detach Branch then cuts A itself from the controller, leaving no links and no stock.
        bank.click(EconomicLinkMenu.BUTTON_DETACH); // Detach Branch
        assertEquals(List.of(), stock(bank));
        assertEquals(0, bank.controller().getStorageLinkCount());
    }

    @Test
    void breakingALinkDropsItFromTheControllerAndOrphansItsChildren() {
        Bank bank = tree(new Bank());
        // Only A is broken. B stays in place but loses its parent, and because it reached the
        // controller only through A, it loses its controller as well.
        bank.owner.gameMode.destroyBlock(linkA());

        assertEquals(List.of(), stock(bank));
        EconomicLinkBlockEntity b = (EconomicLinkBlockEntity) bank.game.level.getBlockEntity(linkB());
        assertNull(b.getParentLinkPos());
        assertNull(b.getControllerPos());
    }

    @Test
    void aStockLinkBoundWithTheConnectorOrFoundNearbyMakesLogisticsReady() {
        Bank bank = tree(new Bank());
        // Each 40-tick wait lets the controller re-check its logistics status after a change.
        bank.game.tick(40);
        assertEquals("No Create Stock Link network detected", bank.controller().getCreateLogisticsStatus());

        // A Stock Link placed by the vault is picked up without any binding and is reported as
        // auto.
        PackagerLinkBlockEntity stockLink = bank.stockLink(VAULT_A);
        bank.game.tick(40);
        assertEquals("Create logistics ready (auto)", bank.controller().getCreateLogisticsStatus());

        // Binding link A to the Stock Link's position with the connector switches the status to
        // bound, and the controller then reports that Stock Link's frequency.
        bank.connect(linkA(), stockLink.getBlockPos());
        bank.game.tick(40);
        assertEquals("Create logistics ready (bound)", bank.controller().getCreateLogisticsStatus());
        assertEquals(stockLink.behaviour.freqId.toString(), bank.controller().getCreateLogisticsFrequency());

        bank.rightClick(bank.owner, linkA());
        // After unbinding, the Stock Link is still by the vault, so the status falls back to auto
        // rather than none.
        bank.click(EconomicLinkMenu.BUTTON_UNBIND_CREATE_STOCK_LINK); // Unbind Stock Link
        bank.game.tick(40);
        assertEquals("Create logistics ready (auto)", bank.controller().getCreateLogisticsStatus());
    }
}
