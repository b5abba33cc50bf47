/*
 * Tests the rules behind ATM jobs directly, with no session. It checks exact-value extraction from
 * a cash reserve, including backtracking and the empty result when no exact payout exists. It also
 * checks all-or-nothing inserts into the reserve, filtering of typed bank names, and the PNG
 * store's checks on content, size, checksum and path. Last, it checks the server's refusals of
 * upload-begin payloads. Amounts are in centums, and 10 centums make 1 NC.
 */
package com.jalbevex.createnetworking.atm;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.UUID;

import com.jalbevex.createnetworking.content.economics.assets.AtmVisualAssetSlot;
import com.jalbevex.createnetworking.content.economics.assets.EconomicsAssetStore;
import com.jalbevex.createnetworking.content.economics.assets.network.AtmAssetUploadBeginPayload;
import com.jalbevex.createnetworking.content.economics.common.CurrencyOperations;
import com.jalbevex.createnetworking.registry.ModItems;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The rules under the jobs: exact payouts, all-or-nothing reserve inserts, bank names, upload limits. */
class AtmRulesTest {
    /**
     * begin sets the simulated sender, so the sender is cleared after each test and later sends
     * are not charged to a player from an earlier test.
     */
    @AfterEach
    void disconnect() {
        PacketDistributor.serverPlayerOfClient = () -> null;
    }

    /**
     * Fills a nine-slot container from pairs of item and count, putting pair i/2 in slot i/2. An
     * odd number of arguments throws.
     */
    private static SimpleContainer cash(Object... itemsAndCounts) {
        SimpleContainer container = new SimpleContainer(9);
        for (int i = 0; i < itemsAndCounts.length; i += 2)
            container.setItem(i / 2, new ItemStack((Item) itemsAndCounts[i], (Integer) itemsAndCounts[i + 1]));
        return container;
    }

    /**
     * ItemStack has no value equality, so stacks are compared as count and item text.
     */
    private static List<String> describe(List<ItemStack> stacks) {
        return stacks.stream().map(s -> s.getCount() + "x" + s.getItem()).toList();
    }

    @Test
    void exactPayoutTakesLargestNotesFirstBacktracksWhenGreedyFailsAndTouchesNothingWhenImpossible() {
        // The world is built only to load the mod, so that the currency items exist.
        new AtmWorld();
        Item n50 = ModItems.CURRENCY_NOTE_50.get(), n20 = ModItems.CURRENCY_NOTE_20.get(), n5 = ModItems.CURRENCY_NOTE_5.get(), brass = ModItems.CURRENCY_COIN_BRASS.get();
        // The reserve holds one 20 note (200), three 5 notes (50 each) and four brass coins (10
        // each). 350 is taken as 200 + 3 × 50, largest first, which leaves 40 in brass.
        SimpleContainer reserve = cash(n20, 1, n5, 3, brass, 4);
        assertEquals(describe(List.of(new ItemStack(n20, 1), new ItemStack(n5, 3))), describe(CurrencyOperations.extractExactValue(reserve, 350)));
        assertEquals(40, CurrencyOperations.getPhysicalValue(reserve));

        // Greedy selection would take the 50 note (500) and then find no way to pay the remaining
        // 100 from 200s. Backtracking instead pays 600 as three 20 notes and leaves the 50 note in
        // slot 0.
        SimpleContainer greedyTrap = cash(n50, 1, n20, 3);
        assertEquals(describe(List.of(new ItemStack(n20, 3))), describe(CurrencyOperations.extractExactValue(greedyTrap, 600)));
        assertEquals(1, greedyTrap.getItem(0).getCount());

        // With 200 + 2 × 10, an amount of 15 cannot be paid exactly, and 0 yields nothing. Both
        // calls leave the full 220 in place.
        SimpleContainer tooCoarse = cash(n20, 1, brass, 2);
        assertEquals(List.of(), CurrencyOperations.extractExactValue(tooCoarse, 15));
        assertEquals(List.of(), CurrencyOperations.extractExactValue(tooCoarse, 0));
        assertEquals(220, CurrencyOperations.getPhysicalValue(tooCoarse));
        // 120 centums format as 12 NC and 5 as 0.5 NC, so a whole value drops its decimal part.
        assertEquals("12 NC", CurrencyOperations.formatCentums(120));
        assertEquals("0.5 NC", CurrencyOperations.formatCentums(5));
    }

    @Test
    void reserveInsertIsAllOrNothingAndCurrencyOnly() {
        new AtmWorld();
        Item n100 = ModItems.CURRENCY_NOTE_100.get(), copper = ModItems.CURRENCY_COIN_COPPER.get();
        // A single slot holding 63 hundred-notes has room for one more note but none for a copper
        // coin.
        SimpleContainer reserve = new SimpleContainer(1);
        reserve.setItem(0, new ItemStack(n100, 63));
        // The mixed insert fails as a whole, and the note that would have fitted is not added
        // either.
        assertFalse(CurrencyOperations.insertAll(reserve, List.of(new ItemStack(n100, 1), new ItemStack(copper, 1))));
        assertEquals(63, reserve.getItem(0).getCount());
        // Iron is refused even by an empty container, because only currency is accepted.
        assertFalse(CurrencyOperations.insertAll(new SimpleContainer(1), List.of(new ItemStack(Items.IRON_INGOT))));
        assertTrue(CurrencyOperations.insertAll(reserve, List.of(new ItemStack(n100, 1))));
        assertEquals(64, reserve.getItem(0).getCount());
    }

    @Test
    void typedBankNamesKeepOnlyAllowedCharactersAndABlankResultIsNotSaved() {
        AtmWorld bank = new AtmWorld();
        // The angle brackets, hash and exclamation mark are dropped and the run of spaces becomes
        // one, while the apostrophe and the underscore are kept.
        bank.setUp("<Tom's>   Bank_#1!");
        assertEquals("Tom's Bank_1", bank.atm().getBankName());
        // A name that filters to nothing leaves the earlier name in place.
        bank.setUp("!!! ???");
        assertEquals("Tom's Bank_1", bank.atm().getBankName());

        AtmWorld fresh = new AtmWorld();
        // On a fresh ATM a name that filters to nothing leaves the ATM unconfigured.
        fresh.setUp("$%^");
        assertFalse(fresh.atm().isConfigured());
    }

    @Test
    void storeAcceptsOnlyRealPngsOfAllowedSizeWhoseChecksumMatches() throws Exception {
        AtmWorld bank = new AtmWorld();
        var folder = EconomicsAssetStore.assetFolder(bank.game.server);
        // The 16×16 image passes, the 8×64 image fails on its size, and the text fails because it
        // is not a PNG.
        byte[] good = AtmWorld.png(16, 16, 7), tiny = AtmWorld.png(8, 64, 7), text = "not a png at all".getBytes();
        var stored = EconomicsAssetStore.validateAndStore(folder, good, EconomicsAssetStore.sha256(good));
        assertEquals(16, stored.width());
        assertTrue(EconomicsAssetStore.assetExists(bank.game.server, stored.hash()));
        // The expected hash is that of other bytes, so the checksum check fails.
        assertThrows(EconomicsAssetStore.AssetValidationException.class, () -> EconomicsAssetStore.validateAndStore(folder, good, EconomicsAssetStore.sha256(text)));
        assertThrows(EconomicsAssetStore.AssetValidationException.class, () -> EconomicsAssetStore.validateAndStore(folder, text, EconomicsAssetStore.sha256(text)));
        assertThrows(EconomicsAssetStore.AssetValidationException.class, () -> EconomicsAssetStore.validateAndStore(folder, tiny, EconomicsAssetStore.sha256(tiny)));
        // A hash that is a relative path is refused instead of being used as a file name.
        assertThrows(EconomicsAssetStore.AssetValidationException.class, () -> EconomicsAssetStore.validateAndStore(folder, good, "../../evil"));
        // Reading is refused for a name that points outside the asset folder.
        assertThrows(EconomicsAssetStore.AssetValidationException.class, () -> EconomicsAssetStore.readAsset(bank.game.server, "../level.dat"));
    }

    /**
     * Makes player the sender and sends an upload-begin for slot with the given frame index, frame
     * count, byte size and hash, with random ids. It ticks once so the server handles the payload,
     * then returns the player's last chat line without the mod prefix.
     */
    private static String begin(AtmWorld bank, ServerPlayer player, AtmVisualAssetSlot slot, int index, int count, int bytes, String sha) {
        PacketDistributor.serverPlayerOfClient = () -> player;
        PacketDistributor.sendToServer(new AtmAssetUploadBeginPayload(UUID.randomUUID(), UUID.randomUUID(), bank.atmPos,
                slot.getSerializedName(), index, count, 4, bytes, sha));
        bank.game.tick(1);
        return AtmWorld.last(player.chatMessages).replace("[Create: Networking] ", "");
    }

    @Test
    void uploadBeginRefusesStrangersBadFramesOversizedFilesBadChecksumsAndTooManyPendingUploads() {
        AtmWorld bank = new AtmWorld();
        // 64 hex characters have the form of a SHA-256 hex digest, so only the later "xyz" fails
        // on format.
        String sha = "ab".repeat(32);
        ServerPlayer stranger = bank.game.join("Stranger", 0);
        assertEquals("Upload denied: the ATM is missing, too far away, or not owned by you.", begin(bank, stranger, AtmVisualAssetSlot.MENU_LOGO, 0, 1, 100, sha));
        // 25 frames is one more than the 24 allowed.
        assertEquals("Animation frame count must be between 1 and 24.", begin(bank, bank.owner, AtmVisualAssetSlot.PHYSICAL_BOOT, 0, 25, 100, sha));
        // With 2 frames the valid indices are 0 and 1, so index 2 is refused.
        assertEquals("Invalid animation frame index.", begin(bank, bank.owner, AtmVisualAssetSlot.PHYSICAL_BOOT, 2, 2, 100, sha));
        assertEquals("Menu Logo accepts one static PNG, not an animation.", begin(bank, bank.owner, AtmVisualAssetSlot.MENU_LOGO, 0, 2, 100, sha));
        // 786433 bytes is one byte over the limit of 786432, which is 768 × 1024.
        assertEquals("PNG exceeds the server upload limit.", begin(bank, bank.owner, AtmVisualAssetSlot.MENU_LOGO, 0, 1, 786433, sha));
        // A malformed hash is refused, while the well-formed sha above passes this check.
        assertEquals("Invalid PNG checksum.", begin(bank, bank.owner, AtmVisualAssetSlot.MENU_LOGO, 0, 1, 100, "xyz"));

        // join derives the UUID from the name, so the random suffix gives this player a UUID of
        // its own.
        ServerPlayer op = bank.game.join("Op-" + UUID.randomUUID().toString().substring(0, 8), 2);
        int before = op.chatMessages.size();
        // The operator is not the owner, yet five full-size begins draw no chat message.
        for (int i = 0; i < 5; i++)
            begin(bank, op, AtmVisualAssetSlot.MENU_LOGO, 0, 1, 786432, sha);
        assertEquals(before, op.chatMessages.size());
        // The sixth begin is refused because five uploads are already pending.
        assertEquals("Too many ATM asset uploads are currently pending.", begin(bank, op, AtmVisualAssetSlot.MENU_LOGO, 0, 1, 786432, sha));
    }
}
