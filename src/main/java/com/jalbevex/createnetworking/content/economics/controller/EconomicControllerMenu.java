/*
 * Container menu for configuring one economic controller block at a fixed position; it adds no
 * item slots. The client screen drives it through numeric button ids: clickMenuButton decodes each
 * id into a selection change, a typed character for one of four name buffers, or a configuration
 * call on the controller block entity, which it looks up again on every call. Selection indices
 * are clamped against the controller's current lists before use. On the server, broadcastChanges
 * sends a market and storage snapshot packet at once and then on every twentieth call, and the
 * client keeps the newest one through acceptDirectMarketSnapshot and shows it in place of its own
 * block-entity data.
 */
package com.jalbevex.createnetworking.content.economics.controller;

import com.jalbevex.createnetworking.content.economics.controller.network.EconomicControllerMarketSnapshotPayload;
import com.jalbevex.createnetworking.content.economics.market.BankBrandingPreset;
import com.jalbevex.createnetworking.content.economics.market.MarketCategory;
import com.jalbevex.createnetworking.content.economics.market.MarketStockEntry;
import com.jalbevex.createnetworking.content.economics.market.StorageLinkTreeEntry;
import com.jalbevex.createnetworking.content.economics.order.PickupStationBinding;
import com.jalbevex.createnetworking.registry.ModMenuTypes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.PacketDistributor;

public class EconomicControllerMenu extends AbstractContainerMenu {
	/**
	 * Fixed action ids run from 1 to 43 and are only tried after the selection ranges and
	 * text-edit ids fail to match; every one of those ranges starts above 43, so they never
	 * collide.
	 */
	public static final int BUTTON_IDENTIFY_ALL = 1;
	public static final int BUTTON_CYCLE_MODE = 2;
	public static final int BUTTON_REMOVE_SCREEN = 3;
	public static final int BUTTON_SAVE_SCREEN_NAME = 4;
	public static final int BUTTON_REFRESH = 5;
	public static final int BUTTON_BRANDING_BLUE = 10;
	public static final int BUTTON_BRANDING_GREEN = 11;
	public static final int BUTTON_BRANDING_RED = 12;
	public static final int BUTTON_SAVE_BANK_NAME = 13;
	public static final int BUTTON_RESET_BRANDING_OVERRIDES = 14;
	public static final int BUTTON_ADD_CATEGORY = 20;
	public static final int BUTTON_SAVE_CATEGORY_NAME = 21;
	public static final int BUTTON_CATEGORY_USE_HELD_ICON = 22;
	public static final int BUTTON_CATEGORY_TOGGLE_VISIBLE = 23;
	public static final int BUTTON_CATEGORY_MOVE_UP = 24;
	public static final int BUTTON_CATEGORY_MOVE_DOWN = 25;
	public static final int BUTTON_CATEGORY_REMOVE = 26;
	public static final int BUTTON_ADD_PRODUCT = 30;
	public static final int BUTTON_PRODUCT_REMOVE = 31;
	public static final int BUTTON_PRODUCT_TOGGLE = 32;
	public static final int BUTTON_PRODUCT_PRICE_MINUS_1 = 33;
	public static final int BUTTON_PRODUCT_PRICE_PLUS_1 = 34;
	public static final int BUTTON_PRODUCT_PRICE_MINUS_10 = 35;
	public static final int BUTTON_PRODUCT_PRICE_PLUS_10 = 36;
	public static final int BUTTON_PRODUCT_CATEGORY_PREVIOUS = 37;
	public static final int BUTTON_PRODUCT_CATEGORY_NEXT = 38;
	public static final int BUTTON_ADD_STOCK_PRODUCT = 39;
	public static final int BUTTON_REFRESH_STOCK = 40;
	public static final int BUTTON_REMOVE_STORAGE = 41;
	public static final int BUTTON_CLEAR_STORAGE = 42;
	public static final int BUTTON_SAVE_STATION_NAME = 43;
	/**
	 * A selection id is a base plus an index: screens take 32 ids (100 to 131), categories 128
	 * (300 to 427), products 256 (500 to 755), stations 128 (1400 to 1527), and stock and storage
	 * rows 65536 each; for example, id 305 selects category 5, clamped to the category count.
	 */
	public static final int BUTTON_SELECT_SCREEN_BASE = 100;
	public static final int BUTTON_SELECT_CATEGORY_BASE = 300;
	public static final int BUTTON_SELECT_PRODUCT_BASE = 500;
	public static final int BUTTON_SELECT_STOCK_BASE = 280000;
	public static final int BUTTON_SELECT_STORAGE_BASE = 350000;
	public static final int BUTTON_SELECT_STATION_BASE = 1400;
	/**
	 * Each text field has a clear id, a backspace id one above it, and an append base whose next
	 * 65536 ids carry a character code; for example, 71000 + 65 types 'A' into the bank name.
	 */
	public static final int BUTTON_SCREEN_NAME_CLEAR = 1000;
	public static final int BUTTON_SCREEN_NAME_BACKSPACE = 1001;
	public static final int BUTTON_SCREEN_NAME_APPEND_BASE = 2000;
	public static final int BUTTON_BANK_NAME_CLEAR = 70000;
	public static final int BUTTON_BANK_NAME_BACKSPACE = 70001;
	public static final int BUTTON_BANK_NAME_APPEND_BASE = 71000;
	public static final int BUTTON_CATEGORY_NAME_CLEAR = 140000;
	public static final int BUTTON_CATEGORY_NAME_BACKSPACE = 140001;
	public static final int BUTTON_CATEGORY_NAME_APPEND_BASE = 141000;
	public static final int BUTTON_STATION_NAME_CLEAR = 210000;
	public static final int BUTTON_STATION_NAME_BACKSPACE = 210001;
	public static final int BUTTON_STATION_NAME_APPEND_BASE = 211000;

	private final BlockPos blockPos;
	private final Player player;
	/**
	 * Edit buffers that typing goes into; they are seeded from the controller and only reach it
	 * when the matching save button sends their contents.
	 */
	private final StringBuilder pendingScreenName = new StringBuilder();
	private final StringBuilder pendingBankName = new StringBuilder();
	private final StringBuilder pendingCategoryName = new StringBuilder();
	private final StringBuilder pendingStationName = new StringBuilder();
	/**
	 * The selected row in each list the screen shows, kept in range by clampSelections and set to
	 * 0 when a list is empty.
	 */
	private int selectedScreenIndex;
	private int selectedCategoryIndex;
	private int selectedProductIndex;
	private int selectedStockIndex;
	private int selectedStorageIndex;
	private int selectedStationIndex;
	/**
	 * Server-side pacing: the counter tracks broadcastChanges calls since the last snapshot, and
	 * the flag records that the first snapshot has gone out.
	 */
	private int operationalSyncTicks;
	private boolean directMarketSnapshotSent;
	/**
	 * Client-side copy of the last accepted snapshot. The revision starts at the lowest long, so
	 * any first packet counts as newer, and the received flag switches display over to these
	 * lists.
	 */
	private List<MarketStockEntry> directMarketItems = List.of();
	private List<StorageLinkTreeEntry> directStorageTree = List.of();
	private long directMarketRevision = Long.MIN_VALUE;
	private boolean directMarketSnapshotReceived;

	/**
	 * Client-side constructor: the opening packet's extra data carries only the controller
	 * position.
	 */
	public EconomicControllerMenu(int containerId, Inventory inventory, RegistryFriendlyByteBuf extraData) {
		this(containerId, inventory, extraData.readBlockPos());
	}

	public EconomicControllerMenu(int containerId, Inventory inventory, BlockPos blockPos) {
		super(ModMenuTypes.ECONOMIC_CONTROLLER.get(), containerId);
		this.player = inventory.player;
		this.blockPos = blockPos;
		// Seeds the name buffers on both sides so they start out matching the controller; if no
		// controller block entity is found at the position, they stay empty.
		this.refreshTextBuffers();
		// On the server, the controller's market data is resynchronised as soon as the menu opens.
		if (!this.player.level().isClientSide) {
			EconomicControllerBlockEntity controller = this.getController();
			if (controller != null) {
				controller.forceOperationalMarketSync();
			}
		}
	}

	public BlockPos getBlockPos() {
		return this.blockPos;
	}

	/**
	 * Looked up on every call rather than held, so a removed or replaced block yields null and
	 * callers return early.
	 */
	public EconomicControllerBlockEntity getController() {
		Level level = this.player.level();
		BlockEntity blockEntity = level.getBlockEntity(this.blockPos);
		return blockEntity instanceof EconomicControllerBlockEntity controller ? controller : null;
	}

	public List<MarketStockEntry> getMarketItemsForDisplay(EconomicControllerBlockEntity controller) {
		// On the client, a received snapshot takes precedence over the client's block entity.
		// Before one arrives, and always on the server, the controller's own list is used, or an
		// empty list when there is no controller.
		if (this.player.level().isClientSide && this.directMarketSnapshotReceived) {
			return this.directMarketItems;
		}
		return controller == null ? List.of() : controller.getManageableMarketItems();
	}

	public List<StorageLinkTreeEntry> getStorageTreeForDisplay(EconomicControllerBlockEntity controller) {
		// Same precedence as the market items above.
		if (this.player.level().isClientSide && this.directMarketSnapshotReceived) {
			return this.directStorageTree;
		}
		return controller == null ? List.of() : controller.getStorageLinkTree();
	}

	public void acceptDirectMarketSnapshot(int packetContainerId, BlockPos packetControllerPos, long revision, List<MarketStockEntry> items, List<StorageLinkTreeEntry> storageTree) {
		// Ignores packets handled on the server, packets meant for another container id, and
		// packets for another controller position.
		if (!this.player.level().isClientSide || packetContainerId != this.containerId || packetControllerPos == null || !this.blockPos.equals(packetControllerPos)) {
			return;
		}
		// Once a snapshot is held, older revisions are ignored but an equal revision still
		// replaces the lists; for example, a stored 7 accepts 7 or 8 but not 6.
		if (this.directMarketSnapshotReceived && revision < this.directMarketRevision) {
			return;
		}
		// Null entries and empty stacks are skipped, and each kept entry is rebuilt from its stack
		// and count.
		List<MarketStockEntry> safe = new ArrayList<>();
		if (items != null) {
			for (MarketStockEntry entry : items) {
				if (entry == null || entry.stack().isEmpty()) continue;
				safe.add(new MarketStockEntry(entry.stack(), entry.count()));
			}
		}
		// Stored as unmodifiable lists so display code cannot alter the snapshot.
		this.directMarketItems = List.copyOf(safe);
		List<StorageLinkTreeEntry> safeTree = new ArrayList<>();
		if (storageTree != null) {
			for (StorageLinkTreeEntry entry : storageTree) {
				// Tree entries without a position are dropped.
				if (entry == null || entry.position() == null) continue;
				safeTree.add(entry);
			}
		}
		this.directStorageTree = List.copyOf(safeTree);
		this.directMarketRevision = revision;
		this.directMarketSnapshotReceived = true;
	}

	private void sendDirectMarketSnapshot(EconomicControllerBlockEntity controller) {
		// Only runs on the server, where the player is a ServerPlayer.
		if (controller == null || !(this.player instanceof ServerPlayer serverPlayer)) {
			return;
		}
		// The controller resyncs before its revision, items and tree are read, so the packet
		// reflects its current state.
		controller.forceOperationalMarketSync();
		PacketDistributor.sendToPlayer(serverPlayer, new EconomicControllerMarketSnapshotPayload(this.containerId, this.blockPos, controller.getMarketRevision(), controller.getManageableMarketItems(), controller.getStorageLinkTree()));
	}

	@Override
	public void broadcastChanges() {
		// After vanilla syncing, the server sends a snapshot on the first call and then whenever
		// the counter reaches 20, that is, on every twentieth call. With no controller the flag
		// stays unset, so the next call tries again.
		super.broadcastChanges();
		if (this.player.level().isClientSide) {
			return;
		}
		this.operationalSyncTicks++;
		if (this.directMarketSnapshotSent && this.operationalSyncTicks < 20) {
			return;
		}
		this.operationalSyncTicks = 0;
		EconomicControllerBlockEntity controller = this.getController();
		if (controller != null) {
			this.sendDirectMarketSnapshot(controller);
			this.directMarketSnapshotSent = true;
		}
	}

	/**
	 * Returns false when the controller is gone or the id matches nothing, and true otherwise,
	 * including when a configuring action is refused.
	 */
	public boolean clickMenuButton(Player player, int buttonId) {
		EconomicControllerBlockEntity controller = this.getController();
		if (controller == null) {
			return false;
		}

		// Selection and text edits are handled before the permission check, so any player with the
		// menu open can browse lists and type into the buffers.
		if (buttonId >= BUTTON_SELECT_SCREEN_BASE && buttonId < BUTTON_SELECT_SCREEN_BASE + 32) {
			this.selectedScreenIndex = buttonId - BUTTON_SELECT_SCREEN_BASE;
			this.clampSelections(controller);
			this.refreshPendingScreenName(controller);
			return true;
		}
		if (buttonId >= BUTTON_SELECT_CATEGORY_BASE && buttonId < BUTTON_SELECT_CATEGORY_BASE + 128) {
			this.selectedCategoryIndex = buttonId - BUTTON_SELECT_CATEGORY_BASE;
			this.clampSelections(controller);
			this.refreshPendingCategoryName(controller);
			return true;
		}
		if (buttonId >= BUTTON_SELECT_PRODUCT_BASE && buttonId < BUTTON_SELECT_PRODUCT_BASE + 256) {
			this.selectedProductIndex = buttonId - BUTTON_SELECT_PRODUCT_BASE;
			this.clampSelections(controller);
			return true;
		}
		// Picking a stock row also selects the market product for the same stack, when the
		// controller reports one.
		if (buttonId >= BUTTON_SELECT_STOCK_BASE && buttonId <= BUTTON_SELECT_STOCK_BASE + 65535) {
			this.selectedStockIndex = buttonId - BUTTON_SELECT_STOCK_BASE;
			this.clampSelections(controller);
			List<MarketStockEntry> manageable = controller.getManageableMarketItems();
			if (this.selectedStockIndex >= 0 && this.selectedStockIndex < manageable.size()) {
				int productIndex = controller.getMarketProductIndex(manageable.get(this.selectedStockIndex).stack());
				if (productIndex >= 0) {
					this.selectedProductIndex = productIndex;
				}
			}
			return true;
		}
		if (buttonId >= BUTTON_SELECT_STORAGE_BASE && buttonId <= BUTTON_SELECT_STORAGE_BASE + 65535) {
			this.selectedStorageIndex = buttonId - BUTTON_SELECT_STORAGE_BASE;
			this.clampSelections(controller);
			return true;
		}
		if (buttonId >= BUTTON_SELECT_STATION_BASE && buttonId < BUTTON_SELECT_STATION_BASE + 128) {
			this.selectedStationIndex = buttonId - BUTTON_SELECT_STATION_BASE;
			this.clampSelections(controller);
			this.refreshPendingStationName(controller);
			return true;
		}
		if (this.handleTextEdit(buttonId)) {
			return true;
		}
		// A player who may not configure gets true with no change made, so the click still counts
		// as handled.
		if (!controller.canPlayerConfigure(player)) {
			return true;
		}
		// Clamped again here because the controller's lists may have changed since the last
		// selection.
		this.clampSelections(controller);
		ItemStack held = player.getMainHandItem();
		switch (buttonId) {
			case BUTTON_IDENTIFY_ALL -> controller.identifyScreens(player);
			case BUTTON_CYCLE_MODE -> controller.cycleScreenMode(player, this.selectedScreenIndex);
			case BUTTON_REMOVE_SCREEN -> {
				controller.removeScreen(player, this.selectedScreenIndex);
				this.clampSelections(controller);
				this.refreshPendingScreenName(controller);
			}
			// Saves whatever the buffer holds now, which is also what a later save sends if the
			// player keeps typing first.
			case BUTTON_SAVE_SCREEN_NAME -> controller.renameScreen(player, this.selectedScreenIndex, this.pendingScreenName.toString());
			case BUTTON_REFRESH -> controller.identifyScreens(player);
			case BUTTON_BRANDING_BLUE -> controller.setBrandingPreset(player, BankBrandingPreset.CN_BLUE);
			case BUTTON_BRANDING_GREEN -> controller.setBrandingPreset(player, BankBrandingPreset.CN_GREEN);
			case BUTTON_BRANDING_RED -> controller.setBrandingPreset(player, BankBrandingPreset.CN_RED);
			case BUTTON_SAVE_BANK_NAME -> controller.setBankName(player, this.pendingBankName.toString());
			case BUTTON_RESET_BRANDING_OVERRIDES -> controller.resetBrandingOverrides(player);
			case BUTTON_ADD_CATEGORY -> {
				controller.addMarketCategory(player, held); // the selection stays where the screen shows it
				this.refreshPendingCategoryName(controller);
			}
			case BUTTON_SAVE_CATEGORY_NAME -> controller.renameMarketCategory(player, this.selectedCategoryIndex, this.pendingCategoryName.toString());
			case BUTTON_CATEGORY_USE_HELD_ICON -> controller.setMarketCategoryIcon(player, this.selectedCategoryIndex, held);
			case BUTTON_CATEGORY_TOGGLE_VISIBLE -> controller.toggleMarketCategoryVisible(player, this.selectedCategoryIndex);
			case BUTTON_CATEGORY_MOVE_UP -> {
				controller.moveMarketCategory(player, this.selectedCategoryIndex, -1);
				// The selection follows the moved category up, stopping at 0.
				this.selectedCategoryIndex = Math.max(0, this.selectedCategoryIndex - 1);
			}
			case BUTTON_CATEGORY_MOVE_DOWN -> {
				controller.moveMarketCategory(player, this.selectedCategoryIndex, 1);
				// The selection follows the moved category down, capped at the last index.
				this.selectedCategoryIndex = Math.min(controller.getMarketCategories().size() - 1, this.selectedCategoryIndex + 1);
			}
			case BUTTON_CATEGORY_REMOVE -> {
				controller.removeMarketCategory(player, this.selectedCategoryIndex);
				this.clampSelections(controller);
				this.refreshPendingCategoryName(controller);
			}
			case BUTTON_ADD_PRODUCT -> {
				controller.addMarketProduct(player, this.selectedCategoryIndex, held);
				// Selects the last product in the list afterwards, or 0 when there is none.
				this.selectedProductIndex = Math.max(0, controller.getMarketProducts().size() - 1);
			}
			case BUTTON_PRODUCT_REMOVE -> {
				controller.removeMarketProduct(player, this.selectedProductIndex);
				// Clamped so the index does not point past the shortened list.
				this.clampSelections(controller);
			}
			case BUTTON_PRODUCT_TOGGLE -> controller.toggleMarketProduct(player, this.selectedProductIndex);
			// Each press passes a signed delta to the controller: 10 units for the single-step
			// buttons and 100 for the ten-step ones.
			case BUTTON_PRODUCT_PRICE_MINUS_1 -> controller.adjustMarketProductPrice(player, this.selectedProductIndex, -10L);
			case BUTTON_PRODUCT_PRICE_PLUS_1 -> controller.adjustMarketProductPrice(player, this.selectedProductIndex, 10L);
			case BUTTON_PRODUCT_PRICE_MINUS_10 -> controller.adjustMarketProductPrice(player, this.selectedProductIndex, -100L);
			case BUTTON_PRODUCT_PRICE_PLUS_10 -> controller.adjustMarketProductPrice(player, this.selectedProductIndex, 100L);
			case BUTTON_PRODUCT_CATEGORY_PREVIOUS -> controller.cycleMarketProductCategory(player, this.selectedProductIndex, -1);
			case BUTTON_PRODUCT_CATEGORY_NEXT -> controller.cycleMarketProductCategory(player, this.selectedProductIndex, 1);
			case BUTTON_ADD_STOCK_PRODUCT -> {
				List<MarketStockEntry> manageable = controller.getManageableMarketItems();
				// Uses the selected stock row's stack, not the held item, as the new product. If
				// the controller reports no index for that stack, the product selection falls back
				// to 0.
				if (this.selectedStockIndex >= 0 && this.selectedStockIndex < manageable.size()) {
					ItemStack selected = manageable.get(this.selectedStockIndex).stack();
					controller.addMarketProduct(player, this.selectedCategoryIndex, selected);
					this.selectedProductIndex = Math.max(0, controller.getMarketProductIndex(selected));
				}
			}
			// Sends a snapshot at once instead of waiting for the 20-call interval; this does
			// nothing on the client.
			case BUTTON_REFRESH_STOCK -> this.sendDirectMarketSnapshot(controller);
			case BUTTON_REMOVE_STORAGE -> {
				// Reads the tree from the controller, not from the client snapshot, and
				// disconnects the node at the selected row's position.
				List<StorageLinkTreeEntry> tree = controller.getStorageLinkTree();
				if (this.selectedStorageIndex >= 0 && this.selectedStorageIndex < tree.size()) {
					controller.disconnectStorageNode(tree.get(this.selectedStorageIndex).position());
				}
				this.clampSelections(controller);
			}
			case BUTTON_CLEAR_STORAGE -> {
				controller.clearStorageLinks();
				// The selection returns to the first row.
				this.selectedStorageIndex = 0;
			}
			case BUTTON_SAVE_STATION_NAME -> controller.renamePickupStation(player, this.selectedStationIndex, this.pendingStationName.toString());
			default -> {
				return false;
			}
		}
		return true;
	}

	// Typed characters arrive as button ids: the field's append base plus the character code.
	private boolean handleTextEdit(int buttonId) {
		if (buttonId == BUTTON_SCREEN_NAME_CLEAR) {
			this.pendingScreenName.setLength(0);
			return true;
		}
		if (buttonId == BUTTON_SCREEN_NAME_BACKSPACE) {
			backspace(this.pendingScreenName);
			return true;
		}
		// The offset from the base is 0 to 65535, exactly the range of a char, so the cast loses
		// nothing. The last argument caps each buffer: 28 characters for screen names, 32 for bank
		// and station names, and 24 for category names.
		if (buttonId >= BUTTON_SCREEN_NAME_APPEND_BASE && buttonId <= BUTTON_SCREEN_NAME_APPEND_BASE + 65535) {
			append(this.pendingScreenName, (char) (buttonId - BUTTON_SCREEN_NAME_APPEND_BASE), 28);
			return true;
		}
		if (buttonId == BUTTON_BANK_NAME_CLEAR) {
			this.pendingBankName.setLength(0);
			return true;
		}
		if (buttonId == BUTTON_BANK_NAME_BACKSPACE) {
			backspace(this.pendingBankName);
			return true;
		}
		if (buttonId >= BUTTON_BANK_NAME_APPEND_BASE && buttonId <= BUTTON_BANK_NAME_APPEND_BASE + 65535) {
			append(this.pendingBankName, (char) (buttonId - BUTTON_BANK_NAME_APPEND_BASE), 32);
			return true;
		}
		if (buttonId == BUTTON_CATEGORY_NAME_CLEAR) {
			this.pendingCategoryName.setLength(0);
			return true;
		}
		if (buttonId == BUTTON_CATEGORY_NAME_BACKSPACE) {
			backspace(this.pendingCategoryName);
			return true;
		}
		if (buttonId >= BUTTON_CATEGORY_NAME_APPEND_BASE && buttonId <= BUTTON_CATEGORY_NAME_APPEND_BASE + 65535) {
			append(this.pendingCategoryName, (char) (buttonId - BUTTON_CATEGORY_NAME_APPEND_BASE), 24);
			return true;
		}
		if (buttonId == BUTTON_STATION_NAME_CLEAR) {
			this.pendingStationName.setLength(0);
			return true;
		}
		if (buttonId == BUTTON_STATION_NAME_BACKSPACE) {
			backspace(this.pendingStationName);
			return true;
		}
		if (buttonId >= BUTTON_STATION_NAME_APPEND_BASE && buttonId <= BUTTON_STATION_NAME_APPEND_BASE + 65535) {
			append(this.pendingStationName, (char) (buttonId - BUTTON_STATION_NAME_APPEND_BASE), 32);
			return true;
		}
		return false;
	}

	/**
	 * Drops ISO control characters, and drops any character once the buffer reaches maximum, so a
	 * full buffer ignores further typing.
	 */
	private static void append(StringBuilder builder, char value, int maximum) {
		if (!Character.isISOControl(value) && builder.length() < maximum) {
			builder.append(value);
		}
	}

	/**
	 * Removes the last char; an empty buffer is left unchanged.
	 */
	private static void backspace(StringBuilder builder) {
		if (!builder.isEmpty()) {
			builder.deleteCharAt(builder.length() - 1);
		}
	}

	/**
	 * The bank name is copied straight from the controller; the other three come from the
	 * currently selected screen, category and station.
	 */
	private void refreshTextBuffers() {
		EconomicControllerBlockEntity controller = this.getController();
		if (controller == null) {
			return;
		}
		this.pendingBankName.setLength(0);
		this.pendingBankName.append(controller.getConfiguredBankName());
		this.refreshPendingScreenName(controller);
		this.refreshPendingCategoryName(controller);
		this.refreshPendingStationName(controller);
	}

	/**
	 * Clears, clamps, then copies the selected screen's name; a null binding leaves the buffer
	 * empty.
	 */
	private void refreshPendingScreenName(EconomicControllerBlockEntity controller) {
		this.pendingScreenName.setLength(0);
		this.clampSelections(controller);
		EconomicControllerBlockEntity.ScreenBinding binding = controller.getScreenBinding(this.selectedScreenIndex);
		if (binding != null) {
			this.pendingScreenName.append(binding.getName());
		}
	}

	private void refreshPendingCategoryName(EconomicControllerBlockEntity controller) {
		this.pendingCategoryName.setLength(0);
		this.clampSelections(controller);
		List<MarketCategory> categories = controller.getMarketCategories();
		// The range check covers an empty category list, where the clamped index 0 still has
		// nothing to read.
		if (this.selectedCategoryIndex >= 0 && this.selectedCategoryIndex < categories.size()) {
			this.pendingCategoryName.append(categories.get(this.selectedCategoryIndex).name());
		}
	}

	private void refreshPendingStationName(EconomicControllerBlockEntity controller) {
		this.pendingStationName.setLength(0);
		this.clampSelections(controller);
		List<PickupStationBinding> stations = controller.getPickupStations();
		if (this.selectedStationIndex >= 0 && this.selectedStationIndex < stations.size()) {
			this.pendingStationName.append(stations.get(this.selectedStationIndex).name());
		}
	}

	/**
	 * Brings every index inside its list's bounds, using sizes queried live from the controller.
	 */
	private void clampSelections(EconomicControllerBlockEntity controller) {
		this.selectedScreenIndex = clamp(this.selectedScreenIndex, controller.getScreenCount());
		this.selectedCategoryIndex = clamp(this.selectedCategoryIndex, controller.getMarketCategories().size());
		this.selectedProductIndex = clamp(this.selectedProductIndex, controller.getMarketProducts().size());
		this.selectedStockIndex = clamp(this.selectedStockIndex, controller.getManageableMarketItems().size());
		this.selectedStorageIndex = clamp(this.selectedStorageIndex, controller.getStorageLinkTree().size());
		this.selectedStationIndex = clamp(this.selectedStationIndex, controller.getPickupStations().size());
	}

	/**
	 * With a count of 3, a value of 5 becomes 2 and -1 becomes 0. A count of 0 or less gives 0,
	 * which callers still range-check.
	 */
	private static int clamp(int value, int count) {
		return count <= 0 ? 0 : Math.max(0, Math.min(value, count - 1));
	}

	@Override
	public boolean stillValid(Player player) {
		// The menu stays open while the controller block entity exists and the player is within 8
		// blocks of the block centre, since 64 is the squared distance.
		return player.level().getBlockEntity(this.blockPos) instanceof EconomicControllerBlockEntity
			&& player.distanceToSqr(this.blockPos.getX() + 0.5D, this.blockPos.getY() + 0.5D, this.blockPos.getZ() + 0.5D) <= 64.0D;
	}

	@Override
	public ItemStack quickMoveStack(Player player, int index) {
		// Shift-clicking moves nothing.
		return ItemStack.EMPTY;
	}
}
