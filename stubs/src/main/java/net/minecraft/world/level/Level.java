// Stand-in for Minecraft's Level: only what Create Networking calls; a plain world kept in maps.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.BlockCapability;
import org.jetbrains.annotations.Nullable;

public abstract class Level implements LevelReader {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));

    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    private final ResourceKey<Level> dimension;
    private final Map<BlockPos, BlockState> states = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final List<BlockEntity> freshBlockEntities = new ArrayList<>();
    private final Map<BlockPos, Integer> redstoneSignals = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    protected long gameTime;
    protected long dayTime;

    protected Level(boolean isClientSide, ResourceKey<Level> dimension) {
        this.isClientSide = isClientSide;
        this.dimension = dimension;
    }

    @Override
    public boolean isClientSide() {
        return isClientSide;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    /**
     * Null unless a subclass overrides it; a Minecraft server level returns its server.
     */
    @Nullable
    public MinecraftServer getServer() {
        return null;
    }

    /**
     * Holds none of the game's registries, unlike Minecraft's level, which returns the server's.
     */
    public RegistryAccess registryAccess() {
        return RegistryAccess.EMPTY;
    }

    public long getGameTime() {
        return gameTime;
    }

    public long getDayTime() {
        return dayTime;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState state = states.get(pos);
        return state != null ? state : Blocks.AIR.defaultBlockState();
    }

    @Override
    @Nullable
    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    /**
     * isMoving is ignored and the block always turns to air; Minecraft keeps the block's fluid in
     * place and adds the moved-by-piston flag when isMoving is set.
     */
    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }

    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        pos = pos.immutable();
        BlockState old = getBlockState(pos);
        if (old == state)
            return false;
        if (state.isAir())
            states.remove(pos);
        else
            states.put(pos, state);
        boolean sameBlock = old.is(state.getBlock());
        if (!isClientSide)
            old.onRemove(this, pos, state, false);
        if (!sameBlock && blockEntities.containsKey(pos))
            removeBlockEntity(pos);
        if (state.getBlock() instanceof EntityBlock entityBlock) {
            BlockEntity be = blockEntities.get(pos);
            if (be == null) {
                be = entityBlock.newBlockEntity(pos, state);
                if (be != null)
                    setBlockEntity(be);
            } else {
                be.setBlockState(state);
            }
        }
        if (!isClientSide)
            state.onPlace(this, pos, old, false);
        // Only UPDATE_CLIENTS and UPDATE_NEIGHBORS are read from flags; the neighbour shape
        // updates and lighting work of Minecraft's setBlock never happen here.
        if ((flags & Block.UPDATE_CLIENTS) != 0)
            sendBlockUpdated(pos, old, state, flags);
        if ((flags & Block.UPDATE_NEIGHBORS) != 0)
            updateNeighborsAt(pos, state.getBlock());
        return true;
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        BlockPos pos = blockEntity.getBlockPos();
        blockEntity.setLevel(this);
        blockEntity.clearRemoved();
        BlockEntity previous = blockEntities.put(pos, blockEntity);
        if (previous != null && previous != blockEntity)
            previous.setRemoved();
        freshBlockEntities.add(blockEntity);
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity removed = blockEntities.remove(pos);
        if (removed != null)
            removed.setRemoved();
    }

    public void updateNeighborsAt(BlockPos pos, Block block) {
        for (Direction direction : Direction.values()) {
            BlockPos neighbor = pos.relative(direction);
            getBlockState(neighbor).handleNeighborChanged(this, neighbor, block, pos, false);
        }
    }

    // No comparators exist in the stand-in world; readers call getAnalogOutputSignal directly.
    public void updateNeighbourForOutputSignal(BlockPos pos, Block block) {
    }

    /**
     * Does nothing here; on a Minecraft server level it sends the change to watching clients.
     */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    /** Stand-in helper: sets the redstone power the block at pos receives from its neighbours, then notifies it. */
    public void setRedstoneSignal(BlockPos pos, int power) {
        pos = pos.immutable();
        if (power > 0)
            redstoneSignals.put(pos, power);
        else
            redstoneSignals.remove(pos);
        getBlockState(pos).handleNeighborChanged(this, pos, Blocks.REDSTONE_WIRE, pos, false);
    }

    /**
     * Returns the value stored by setRedstoneSignal and asks no neighbour for its signal, where
     * Minecraft takes the strongest of the six neighbours' signals.
     */
    public int getBestNeighborSignal(BlockPos pos) {
        return redstoneSignals.getOrDefault(pos, 0);
    }

    public boolean hasNeighborSignal(BlockPos pos) {
        return getBestNeighborSignal(pos) > 0;
    }

    public void playSound(@Nullable Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public boolean addFreshEntity(Entity entity) {
        entities.add(entity);
        return true;
    }

    public List<Entity> getAllEntities() {
        return entities;
    }

    /** Host: every block that is not air, as the chunks a joining client receives hold them. */
    public Map<BlockPos, BlockState> getLoadedBlocks() {
        return Map.copyOf(states);
    }

    @Nullable
    public <T, C> T getCapability(BlockCapability<T, C> capability, BlockPos pos, @Nullable C context) {
        return capability.getCapability(this, pos, null, null, context);
    }

    /** Runs pending onLoad calls, then every block entity's ticker from its block's getTicker. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void tickBlockEntities() {
        List<BlockEntity> fresh = new ArrayList<>(freshBlockEntities);
        freshBlockEntities.clear();
        for (BlockEntity be : fresh)
            if (!be.isRemoved())
                be.onLoad();
        for (BlockEntity be : new ArrayList<>(blockEntities.values())) {
            if (be.isRemoved())
                continue;
            BlockState state = getBlockState(be.getBlockPos());
            BlockEntityTicker ticker = state.getTicker(this, (BlockEntityType) be.getType());
            if (ticker != null)
                ticker.tick(this, be.getBlockPos(), state, be);
        }
    }
}
