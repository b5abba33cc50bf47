/*
 * Backs the economic link's configuration screen as a container with no item slots, acting only on
 * integer button ids that arrive through clickMenuButton. Ids fall into fixed ranges: child
 * selection, editing a pending name buffer, and link actions. A name is built by a clear, then one
 * append per character, then a save. The selected child index lasts across clicks and is clamped
 * against the link's current child count.
 */
package com.jalbevex.createnetworking.content.economics.link;

import com.jalbevex.createnetworking.registry.ModMenuTypes;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

public class EconomicLinkMenu extends AbstractContainerMenu {
    /**
     * Id ranges never overlap: 1–4 are single actions, 100–227 select a child, 1000/1001 edit the
     * name, and 2000 up to 2000+65535 append one character.
     */
    public static final int BUTTON_SAVE_NAME = 1;
    public static final int BUTTON_DETACH = 2;
    public static final int BUTTON_DISCONNECT_CHILD = 3;
    public static final int BUTTON_UNBIND_CREATE_STOCK_LINK = 4;
    public static final int BUTTON_SELECT_CHILD_BASE = 100;
    public static final int BUTTON_NAME_CLEAR = 1000;
    public static final int BUTTON_NAME_BACKSPACE = 1001;
    public static final int BUTTON_NAME_APPEND_BASE = 2000;

    private final BlockPos blockPos;
    private final Player player;
    /**
     * Seeded with the configured name when the menu is built, changed only by clear, backspace and
     * append ids, and read when the save id arrives.
     */
    private final StringBuilder pendingName = new StringBuilder();
    private int selectedChildIndex = 0;

    /**
     * Reads the block position from the extra data, so the opening side must write the position
     * first.
     */
    public EconomicLinkMenu(int containerId, Inventory inventory, RegistryFriendlyByteBuf extraData) {
        this(containerId, inventory, extraData.readBlockPos());
    }

    public EconomicLinkMenu(int containerId, Inventory inventory, BlockPos blockPos) {
        super(ModMenuTypes.ECONOMIC_LINK.get(), containerId);
        this.player = inventory.player;
        this.blockPos = blockPos;

        // Seeding the buffer means a save sent without a prior clear keeps the current name; with
        // no link here the buffer starts empty.
        EconomicLinkBlockEntity link = getLink();
        if (link != null) pendingName.append(link.getConfiguredDisplayName());
    }

    public BlockPos getBlockPos() { return blockPos; }

    /**
     * Looks the block entity up on every call and returns null when it is missing or of another
     * type.
     */
    public EconomicLinkBlockEntity getLink() {
        BlockEntity blockEntity = player.level().getBlockEntity(blockPos);
        return blockEntity instanceof EconomicLinkBlockEntity link ? link : null;
    }

    public int getSelectedChildIndex() { return selectedChildIndex; }

    @Override
    public boolean clickMenuButton(Player player, int buttonId) {
        EconomicLinkBlockEntity link = getLink();
        if (link == null) return false;

        if (buttonId >= BUTTON_SELECT_CHILD_BASE
                && buttonId < BUTTON_SELECT_CHILD_BASE + 128) {
            selectedChildIndex = buttonId - BUTTON_SELECT_CHILD_BASE;
            clampSelectedChild(link);
            return true;
        }

        if (buttonId == BUTTON_NAME_CLEAR) {
            pendingName.setLength(0);
            return true;
        }

        if (buttonId == BUTTON_NAME_BACKSPACE) {
            if (!pendingName.isEmpty()) pendingName.deleteCharAt(pendingName.length() - 1);
            return true;
        }

        // The name is transferred one character per button id.
        if (buttonId >= BUTTON_NAME_APPEND_BASE
                && buttonId <= BUTTON_NAME_APPEND_BASE + Character.MAX_VALUE) {
            // Example: id 2065 appends character 65, 'A'. Control characters and anything past 32
            // characters are dropped, yet the id still counts as handled.
            char character = (char) (buttonId - BUTTON_NAME_APPEND_BASE);
            if (!Character.isISOControl(character) && pendingName.length() < 32) {
                pendingName.append(character);
            }
            return true;
        }

        // A player without permission gets true with no effect.
        if (!link.canPlayerConfigure(player)) return true;

        if (buttonId == BUTTON_SAVE_NAME) {
            link.setDisplayName(pendingName.toString());
            return true;
        }

        if (buttonId == BUTTON_UNBIND_CREATE_STOCK_LINK) {
            link.clearCreateStockLinkBinding();
            return true;
        }

        // Detaching and disconnecting need a ServerLevel, so on the client these ids are accepted
        // and do nothing.
        if (!(player.level() instanceof ServerLevel serverLevel)) return true;

        if (buttonId == BUTTON_DETACH) {
            link.detachFromNetwork(serverLevel);
            return true;
        }

        if (buttonId == BUTTON_DISCONNECT_CHILD) {
            List<BlockPos> children = link.getChildLinkPositions();
            // Clamped before indexing because the child list may have shrunk since selection, and
            // again after the disconnect: with three children and index 2 selected, removal leaves
            // two, so the index becomes 1.
            clampSelectedChild(link);
            if (selectedChildIndex >= 0 && selectedChildIndex < children.size()) {
                link.disconnectChild(serverLevel, children.get(selectedChildIndex));
            }
            clampSelectedChild(link);
            return true;
        }

        return false;
    }

    private void clampSelectedChild(EconomicLinkBlockEntity link) {
        int count = link.getChildLinkCount();
        // No children gives 0; otherwise the index is held within 0 to count-1.
        selectedChildIndex = count <= 0 ? 0 : Math.max(0, Math.min(selectedChildIndex, count - 1));
    }

    @Override
    public boolean stillValid(Player player) {
        // The menu closes once the link block entity is gone or the player is more than 8 blocks
        // (64 squared) from the block centre.
        return player.level().getBlockEntity(blockPos) instanceof EconomicLinkBlockEntity
                && player.distanceToSqr(blockPos.getX() + 0.5, blockPos.getY() + 0.5, blockPos.getZ() + 0.5) <= 64.0;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }
}
