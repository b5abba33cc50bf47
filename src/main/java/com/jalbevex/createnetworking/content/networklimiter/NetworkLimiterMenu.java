/*
 * Backs the limiter's screen as a slotless container menu bound to a block position.
 * clickMenuButton turns numeric button ids into owner and configuration actions on the limiter at
 * that position. The limiter is looked up again from the player's level on each click.
 */
package com.jalbevex.createnetworking.content.networklimiter;

import com.jalbevex.createnetworking.registry.ModMenuTypes;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public class NetworkLimiterMenu extends AbstractContainerMenu {
    public static final int BUTTON_FLIP_DIRECTION = 0;
    public static final int BUTTON_TOGGLE_OUTPUT = 1;
    public static final int BUTTON_CLAIM = 2;
    public static final int BUTTON_RESET_OWNER = 3;
    // Button ids at or above this value encode a new SU limit as (id - base)
    public static final int BUTTON_SET_LIMIT_BASE = 1_000_000;

    private final BlockPos blockPos;
    private final Player player;

    public NetworkLimiterMenu(int containerId, Inventory playerInventory, RegistryFriendlyByteBuf extraData) {
        // The client side reads the block position from the opening packet, so whoever opens this
        // menu must write that position into the extra data.
        this(containerId, playerInventory, extraData.readBlockPos());
    }

    public NetworkLimiterMenu(int containerId, Inventory playerInventory, BlockPos blockPos) {
        super(ModMenuTypes.NETWORK_LIMITER.get(), containerId);
        this.player = playerInventory.player;
        this.blockPos = blockPos;
    }

    public BlockPos getBlockPos() {
        return blockPos;
    }

    public NetworkLimiterBlockEntity getLimiter() {
        Level level = player.level();
        BlockEntity blockEntity = level.getBlockEntity(blockPos);
        if (blockEntity instanceof NetworkLimiterBlockEntity limiter)
            return limiter;
        // Null when the block at the position is gone or is no longer a limiter.
        return null;
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        NetworkLimiterBlockEntity limiter = getLimiter();
        if (limiter == null)
            return false;

        // Claiming and owner reset are checked before the configure permission. Any player can
        // claim an unowned limiter; only players who can override may clear the owner.
        if (id == BUTTON_CLAIM) {
            if (!limiter.hasOwner()) {
                limiter.claimOwner(player);
            }
            return true;
        }

        if (id == BUTTON_RESET_OWNER) {
            if (limiter.canPlayerOverride(player)) {
                limiter.clearOwner();
            }
            return true;
        }

        if (!limiter.canPlayerConfigure(player))
            return true;

        if (id >= BUTTON_SET_LIMIT_BASE) {
            // Example: id 1_000_256 sets the limit to 256.
            int newLimit = id - BUTTON_SET_LIMIT_BASE;
            limiter.setSuLimit(newLimit);
            return true;
        }

        switch (id) {
            case BUTTON_FLIP_DIRECTION -> limiter.flipDirection();
            case BUTTON_TOGGLE_OUTPUT -> {
                // On a tripped safety breaker this button clears the trip instead of toggling
                // manual output.
                if (limiter.isSafetyBreaker() && limiter.isSafetyLocked())
                    limiter.resetSafetyTrip();
                else
                    limiter.setManualEnabled(!limiter.isManualEnabled());
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean stillValid(Player player) {
        Level level = player.level();
        BlockEntity blockEntity = level.getBlockEntity(blockPos);
        if (!(blockEntity instanceof NetworkLimiterBlockEntity)) {
            return false;
        }
        // 64 is 8 squared, so the menu stays open only within 8 blocks of the block's centre.
        return player.distanceToSqr(blockPos.getX() + 0.5, blockPos.getY() + 0.5, blockPos.getZ() + 0.5) <= 64.0;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // With no slots, shift-click never moves anything.
        return ItemStack.EMPTY;
    }
}
