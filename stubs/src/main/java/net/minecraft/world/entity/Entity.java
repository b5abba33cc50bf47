// Stand-in for Minecraft's Entity: level, position, look, sneaking and identity; only what Create Networking and the host use.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private final Level level;
    protected UUID uuid = UUID.randomUUID();
    private double x, y, z;
    private float yRot, xRot;
    private boolean shiftKeyDown, removed;

    protected Entity(Level level) {
        this.level = level;
    }

    public Level level() {
        return level;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public double getEyeY() {
        // Fixed at the standing player's 1.62, where Minecraft takes the height from the current
        // pose, which is lower when crouching.
        return y + 1.62;
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(x, y, z);
    }

    public double distanceToSqr(double x, double y, double z) {
        double dx = this.x - x, dy = this.y - y, dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    public Direction getDirection() {
        return Direction.fromYRot(yRot);
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean shiftKeyDown) {
        this.shiftKeyDown = shiftKeyDown;
    }

    public boolean isCrouching() {
        return shiftKeyDown;
    }

    public boolean isAlive() {
        return !removed;
    }

    // Walks the look ray from the eyes in small steps to the first non-air block.
    public HitResult pick(double range, float partialTicks, boolean hitFluids) {
        double pitch = Math.toRadians(xRot), yaw = Math.toRadians(yRot);
        double dx = -Math.sin(yaw) * Math.cos(pitch), dy = -Math.sin(pitch), dz = Math.cos(yaw) * Math.cos(pitch);
        BlockPos last = BlockPos.containing(x, getEyeY(), z);
        // Any non-air block counts as a full cube, and hitFluids and partialTicks are ignored,
        // where Minecraft clips the ray against exact block shapes.
        for (double d = 0; d <= range; d += 0.05) {
            Vec3 at = new Vec3(x + dx * d, getEyeY() + dy * d, z + dz * d);
            BlockPos pos = BlockPos.containing(at.x, at.y, at.z);
            if (!pos.equals(last) && !level.getBlockState(pos).isAir())
                return new BlockHitResult(at, face(pos, last), pos, false);
            last = pos;
        }
        Vec3 end = new Vec3(x + dx * range, getEyeY() + dy * range, z + dz * range);
        return BlockHitResult.miss(end, Direction.UP, BlockPos.containing(end.x, end.y, end.z));
    }

    private static Direction face(BlockPos hit, BlockPos from) {
        if (from.getX() != hit.getX()) return from.getX() < hit.getX() ? Direction.WEST : Direction.EAST;
        if (from.getY() != hit.getY()) return from.getY() < hit.getY() ? Direction.DOWN : Direction.UP;
        return from.getZ() < hit.getZ() ? Direction.NORTH : Direction.SOUTH;
    }
}
