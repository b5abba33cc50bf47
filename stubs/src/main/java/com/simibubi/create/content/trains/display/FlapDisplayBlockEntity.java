// Stand-in for Create's FlapDisplayBlockEntity: a board (or the top-left controller of a rectangle of boards)
// keeping two text lines per block row, their colours and manual flags; it runs while it turns.
package com.simibubi.create.content.trains.display;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class FlapDisplayBlockEntity extends KineticBlockEntity {
    public int xSize = 1;
    public int ySize = 1;
    public boolean isController = true;
    public boolean isRunning;
    public DyeColor[] colour = new DyeColor[2];
    public boolean[] manualLines = new boolean[2];
    private List<FlapDisplayLayout> lines = newLines(2);

    public FlapDisplayBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    private static List<FlapDisplayLayout> newLines(int count) {
        List<FlapDisplayLayout> list = new ArrayList<>();
        for (int i = 0; i < count; i++)
            list.add(new FlapDisplayLayout());
        return list;
    }

    @Override
    public void initialize() {
        super.initialize();
        updateControllerStatus();
    }

    @Override
    public void tick() {
        super.tick();
        boolean running = Math.abs(getSpeed()) > 0;
        if (running != isRunning && level != null && !level.isClientSide) {
            isRunning = running;
            sendData();
        }
    }

    @Override
    public void lazyTick() {
        super.lazyTick();
        updateControllerStatus();
    }

    public Direction getDirection() {
        return getBlockState().getValue(FlapDisplayBlock.HORIZONTAL_FACING).getOpposite();
    }

    private FlapDisplayBlockEntity boardAt(BlockPos pos) {
        return level != null && level.getBlockEntity(pos) instanceof FlapDisplayBlockEntity board
            && board.getDirection() == getDirection() ? board : null;
    }

    /** Server: this board controls when no board of the same facing is above or to its left; sizes run right and down. */
    public void updateControllerStatus() {
        if (level == null || level.isClientSide)
            return;
        Direction right = getDirection().getClockWise();
        boolean controller = boardAt(worldPosition.above()) == null && boardAt(worldPosition.relative(right.getOpposite())) == null;
        int x = 1;
        int y = 1;
        if (controller) {
            while (boardAt(worldPosition.relative(right, x)) != null)
                x++;
            while (boardAt(worldPosition.below(y)) != null)
                y++;
        }
        if (controller == isController && (!controller || (x == xSize && y == ySize)))
            return;
        isController = controller;
        xSize = x;
        ySize = y;
        int count = ySize * 2;
        colour = Arrays.copyOf(colour, count);
        manualLines = Arrays.copyOf(manualLines, count);
        List<FlapDisplayLayout> resized = newLines(count);
        for (int i = 0; i < Math.min(count, lines.size()); i++)
            resized.set(i, lines.get(i));
        lines = resized;
        notifyUpdate();
    }

    public FlapDisplayBlockEntity getController() {
        if (isController)
            return this;
        BlockPos pos = worldPosition;
        Direction left = getDirection().getCounterClockWise();
        while (boardAt(pos.above()) != null)
            pos = pos.above();
        while (boardAt(pos.relative(left)) != null)
            pos = pos.relative(left);
        FlapDisplayBlockEntity found = boardAt(pos);
        return found != null && found.isController ? found : null;
    }

    public List<FlapDisplayLayout> getLines() {
        return lines;
    }

    /**
     * Create's board also takes a count of section gaps, each costing 4 pixels of width; this stub
     * always counts none, so xSize 2 gives (32 - 2) / 3.5 = 8.57, cast down to 8.
     */
    public int getMaxCharCount() {
        return (int) ((xSize * 16f - 2f) / 3.5f);
    }

    /** Sets a line by hand (manual) or, with null, clears it and its manual flag. */
    public void applyTextManually(int lineIndex, Component text) {
        if (lineIndex < 0 || lineIndex >= lines.size())
            return;
        manualLines[lineIndex] = text != null;
        lines.get(lineIndex).getSections().get(0).setText(text);
        notifyUpdate();
    }

    /** A Display Link writes a line: the line stops being manual. */
    public void applyTextFromLink(int lineIndex, Component text) {
        if (lineIndex < 0 || lineIndex >= lines.size())
            return;
        manualLines[lineIndex] = false;
        lines.get(lineIndex).getSections().get(0).setText(text);
        notifyUpdate();
    }

    public void setColour(int lineIndex, DyeColor color) {
        if (lineIndex < 0 || lineIndex >= colour.length)
            return;
        colour[lineIndex] = color == DyeColor.WHITE ? null : color;
        notifyUpdate();
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        tag.putInt("XSize", xSize);
        tag.putInt("YSize", ySize);
        tag.putBoolean("Controller", isController);
        tag.putBoolean("Running", isRunning);
        ListTag list = new ListTag();
        for (int i = 0; i < lines.size(); i++) {
            CompoundTag line = new CompoundTag();
            Component text = lines.get(i).getSections().get(0).getText();
            if (text != null)
                line.putString("Text", text.getString());
            line.putBoolean("Manual", manualLines[i]);
            line.putString("Colour", colour[i] == null ? "" : colour[i].name());
            list.add(line);
        }
        tag.put("Lines", list);
        super.write(tag, registries, clientPacket);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        xSize = Math.max(1, tag.getInt("XSize"));
        ySize = Math.max(1, tag.getInt("YSize"));
        isController = tag.getBoolean("Controller");
        isRunning = tag.getBoolean("Running");
        ListTag list = tag.getList("Lines", Tag.TAG_COMPOUND);
        int count = Math.max(ySize * 2, list.size());
        lines = newLines(count);
        colour = new DyeColor[count];
        manualLines = new boolean[count];
        for (int i = 0; i < list.size(); i++) {
            CompoundTag line = list.getCompound(i);
            if (line.contains("Text"))
                lines.get(i).getSections().get(0).setText(Component.literal(line.getString("Text")));
            manualLines[i] = line.getBoolean("Manual");
            String c = line.getString("Colour");
            colour[i] = c.isEmpty() ? null : DyeColor.valueOf(c);
        }
        super.read(tag, registries, clientPacket);
    }
}
