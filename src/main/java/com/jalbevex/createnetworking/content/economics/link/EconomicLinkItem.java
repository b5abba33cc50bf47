/*
 * Places the economic link block and also serves as a selector for display boards. Using it on a
 * display board toggles that board's controller position in a selection stored in the stack's
 * custom data as a dimension string plus a packed long array, capped at MAX_SELECTED_SCREENS.
 * Using it on an Economic Controller with a non-empty selection places the link block, configures
 * its block entity, binds the screens on the controller and clears the selection. Using it in the
 * air either shows a hint or, when sneaking, clears the selection. Every read works on a copy of
 * the custom data, and every change writes the whole root tag back to the stack.
 */
package com.jalbevex.createnetworking.content.economics.link;

import com.jalbevex.createnetworking.content.economics.controller.EconomicControllerBlockEntity;
import com.simibubi.create.content.trains.display.FlapDisplayBlockEntity;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;

public class EconomicLinkItem extends BlockItem {
    /**
     * Root key under which the selection lives; other keys in the custom data survive, since
     * clearSelection only removes this one.
     */
    private static final String SELECTION_TAG = "CreateNetworkingEconomicLinkSelection";
    private static final String DIMENSION_TAG = "Dimension";
    private static final String SCREENS_TAG = "Screens";
    public static final int MAX_SELECTED_SCREENS = 16;

    public EconomicLinkItem(Block block, Item.Properties properties) {
        super(block, properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        Player player = context.getPlayer();
        ItemStack stack = context.getItemInHand();
        BlockPos clickedPos = context.getClickedPos();
        // Without a player, for example when used by a non-player, nothing is selected or placed.
        if (player == null) {
            return InteractionResult.PASS;
        }

        // Display boards are checked first, so clicking any block of a board toggles the selection
        // instead of placing the link.
        FlapDisplayBlockEntity displayController = resolveDisplayController(level, clickedPos);
        if (displayController != null) {
            if (level.isClientSide) {
                return InteractionResult.SUCCESS;
            }
            // The controller's position is stored, not the clicked block's, so clicking different
            // blocks of one board toggles the same entry.
            toggleScreenSelection(stack, level.dimension().location(), displayController.getBlockPos(), player);
            return InteractionResult.CONSUME;
        }

        BlockEntity clickedBlockEntity = level.getBlockEntity(clickedPos);
        if (clickedBlockEntity instanceof EconomicControllerBlockEntity controller) {
            List<BlockPos> selectedScreens = getSelectedScreens(stack, level);
            if (selectedScreens.isEmpty()) {
                if (!level.isClientSide) {
                    player.displayClientMessage(Component.literal("Select at least one Create Display Board first.")
                            .withStyle(ChatFormatting.YELLOW), true);
                }
                // sidedSuccess gives SUCCESS on the client and CONSUME on the server; no block is
                // placed.
                return InteractionResult.sidedSuccess(level.isClientSide);
            }
            if (!controller.canPlayerConfigure(player)) {
                if (!level.isClientSide) {
                    player.displayClientMessage(Component.literal("Only the Economic Controller owner can bind screens.")
                            .withStyle(ChatFormatting.RED), true);
                }
                return InteractionResult.sidedSuccess(level.isClientSide);
            }

            // The target position is resolved the way BlockItem.useOn does by default: the
            // neighbour on the hit face unless the clicked block is replaceable. It is taken
            // before placing, while the level still shows the old state.
            BlockPlaceContext placeContext = new BlockPlaceContext(context);
            BlockPos expectedLinkPos = placeContext.getClickedPos().immutable();
            InteractionResult placementResult = super.useOn(context);
            // consumesAction is true only when placement actually happened; binding happens on the
            // server only.
            if (!level.isClientSide && placementResult.consumesAction()) {
                BlockEntity placedBlockEntity = level.getBlockEntity(expectedLinkPos);
                if (placedBlockEntity instanceof EconomicLinkBlockEntity link) {
                    // The link learns its controller and screens first, and then the controller
                    // records the link's position and id. The returned count can be smaller than
                    // the selection, and 0 is shown in red.
                    link.configure(clickedPos, selectedScreens);
                    int bound = controller.bindScreens(player, expectedLinkPos, link.getLinkId(), selectedScreens);
                    // The selection is cleared once the link is placed, even if no screen was
                    // bound.
                    clearSelection(stack);
                    player.displayClientMessage(Component.literal("Economic Link bound " + bound + " logical screen" + (bound == 1 ? "." : "s."))
                            .withStyle(bound > 0 ? ChatFormatting.GREEN : ChatFormatting.RED), true);
                } else {
                    player.displayClientMessage(Component.literal("Economic Link placement succeeded, but its block entity was unavailable.")
                            .withStyle(ChatFormatting.RED), true);
                }
            }
            // If placement failed, the selection stays on the stack for another attempt.
            return placementResult;
        }

        // Clicking any other block is ordinary block placement.
        return super.useOn(context);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        List<BlockPos> selected = getSelectedScreens(stack, level);

        // Sneaking with nothing selected passes, so other hand handling can still run.
        if (player.isShiftKeyDown()) {
            if (selected.isEmpty()) {
                return InteractionResultHolder.pass(stack);
            }
            if (!level.isClientSide) {
                clearSelection(stack);
                player.displayClientMessage(Component.literal("Economic Link screen selection cleared.").withStyle(ChatFormatting.YELLOW), true);
            }
            return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
        }

        // A use in the air without sneaking only shows a hint; the stack is not changed.
        if (!level.isClientSide) {
            if (selected.isEmpty()) {
                player.displayClientMessage(Component.literal("Right-click Create Display Boards to select screens.")
                        .withStyle(ChatFormatting.AQUA), true);
            } else {
                player.displayClientMessage(Component.literal(selected.size() + " screen" + (selected.size() == 1 ? "" : "s")
                        + " selected. Place this link on an Economic Controller.").withStyle(ChatFormatting.GOLD), true);
            }
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        // The enchantment glint marks a stack with a non-empty selection.
        return hasSelection(stack) || super.isFoil(stack);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltipComponents, TooltipFlag tooltipFlag) {
        CompoundTag selection = getSelectionTag(stack);
        // The tooltip and hasSelection count the raw stored array regardless of dimension, unlike
        // getSelectedScreens.
        long[] screens = selection.getLongArray(SCREENS_TAG);
        tooltipComponents.add(Component.literal("Selects Create Display Board screens").withStyle(ChatFormatting.GRAY));
        if (screens.length > 0) {
            tooltipComponents.add(Component.literal(screens.length + " selected - place on an Economic Controller")
                    .withStyle(ChatFormatting.GOLD));
            tooltipComponents.add(Component.literal("Sneak-use in the air to clear").withStyle(ChatFormatting.DARK_GRAY));
        }
    }

    public static boolean hasSelection(ItemStack stack) {
        return getSelectionTag(stack).getLongArray(SCREENS_TAG).length > 0;
    }

    public static List<BlockPos> getSelectedScreens(ItemStack stack, Level level) {
        CompoundTag selection = getSelectionTag(stack);
        String selectedDimension = selection.getString(DIMENSION_TAG);
        String currentDimension = level.dimension().location().toString();
        // A missing dimension string reads as blank and counts as matching. A different dimension
        // yields an empty list, but the stored entries remain until the next toggle or clear.
        if (!selectedDimension.isBlank() && !selectedDimension.equals(currentDimension)) {
            return List.of();
        }

        long[] packedPositions = selection.getLongArray(SCREENS_TAG);
        List<BlockPos> positions = new ArrayList<>(packedPositions.length);
        for (long packed : packedPositions) {
            positions.add(BlockPos.of(packed));
        }
        // The result is immutable, so callers cannot change the selection through it.
        return List.copyOf(positions);
    }

    public static void clearSelection(ItemStack stack) {
        // If removing the selection leaves the root empty, writeRootTag drops the custom data
        // component entirely.
        CompoundTag root = getRootTag(stack);
        root.remove(SELECTION_TAG);
        writeRootTag(stack, root);
    }

    public static FlapDisplayBlockEntity resolveDisplayController(Level level, BlockPos pos) {
        // hasChunkAt keeps lookups from touching unloaded chunks; such positions resolve to null.
        if (level == null || pos == null || !level.hasChunkAt(pos)) {
            return null;
        }
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (!(blockEntity instanceof FlapDisplayBlockEntity display)) {
            return null;
        }
        // On the server the board's controller status is refreshed before it is read; the client
        // uses whatever state it has.
        if (!level.isClientSide) {
            display.updateControllerStatus();
        }
        // A member of a multi-block board returns its controller, and a standalone controller
        // returns itself; anything else gives null.
        FlapDisplayBlockEntity controller = display.getController();
        if (controller != null) {
            return controller;
        }
        return display.isController ? display : null;
    }

    private static void toggleScreenSelection(ItemStack stack, ResourceLocation dimension, BlockPos screenControllerPos, Player player) {
        CompoundTag root = getRootTag(stack);
        CompoundTag selection = root.contains(SELECTION_TAG, Tag.TAG_COMPOUND)
                ? root.getCompound(SELECTION_TAG)
                : new CompoundTag();
        String currentDimension = dimension.toString();
        String previousDimension = selection.getString(DIMENSION_TAG);
        // A LinkedHashSet drops duplicates and keeps the selection order for the packed array.
        Set<Long> selected = new LinkedHashSet<>();
        // Entries from another dimension are discarded, so toggling after a dimension change
        // starts a fresh selection.
        if (previousDimension.isBlank() || previousDimension.equals(currentDimension)) {
            for (long packed : selection.getLongArray(SCREENS_TAG)) {
                selected.add(packed);
            }
        }

        long packedScreen = screenControllerPos.asLong();
        boolean removed;
        if (selected.contains(packedScreen)) {
            selected.remove(packedScreen);
            removed = true;
        } else {
            // The cap applies only to additions. With 16 selected, removing still works, while
            // adding a 17th only shows a message and leaves the stack unchanged.
            if (selected.size() >= MAX_SELECTED_SCREENS) {
                player.displayClientMessage(Component.literal("An Economic Link can bind at most " + MAX_SELECTED_SCREENS + " screens.")
                        .withStyle(ChatFormatting.RED), true);
                return;
            }
            selected.add(packedScreen);
            removed = false;
        }

        // The dimension is overwritten on every toggle, tying the whole selection to the current
        // dimension.
        selection.putString(DIMENSION_TAG, currentDimension);
        long[] packed = new long[selected.size()];
        int index = 0;
        for (long value : selected) {
            packed[index++] = value;
        }
        selection.putLongArray(SCREENS_TAG, packed);
        // Removing the last screen still writes the dimension and an empty array, so hasSelection
        // becomes false.
        root.put(SELECTION_TAG, selection);
        writeRootTag(stack, root);

        player.displayClientMessage(Component.literal(removed
                        ? "Screen removed. " + selected.size() + " selected."
                        : "Screen selected. " + selected.size() + " selected.")
                .withStyle(removed ? ChatFormatting.YELLOW : ChatFormatting.GREEN), true);
    }

    /**
     * When the key is absent, a new empty tag is returned; writes to it do not reach the stack.
     */
    private static CompoundTag getSelectionTag(ItemStack stack) {
        CompoundTag root = getRootTag(stack);
        return root.contains(SELECTION_TAG, Tag.TAG_COMPOUND)
                ? root.getCompound(SELECTION_TAG)
                : new CompoundTag();
    }

    private static CompoundTag getRootTag(ItemStack stack) {
        CustomData customData = stack.get(DataComponents.CUSTOM_DATA);
        // copyTag lets callers edit freely; the stack only changes when writeRootTag stores the
        // result.
        return customData == null ? new CompoundTag() : customData.copyTag();
    }

    private static void writeRootTag(ItemStack stack, CompoundTag tag) {
        // An empty root removes the component instead of storing empty custom data.
        if (tag.isEmpty()) {
            stack.remove(DataComponents.CUSTOM_DATA);
        } else {
            CustomData.set(DataComponents.CUSTOM_DATA, stack, tag);
        }
    }
}
