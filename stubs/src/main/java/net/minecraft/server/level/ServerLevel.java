// Stand-in for Minecraft's ServerLevel: only what Create Networking calls, plus ticking and client-sync hooks.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    /** Stand-in hook: called with the position on each sendBlockUpdated, so a client mirror can copy the block and its update packet. */
    public final List<Consumer<BlockPos>> blockUpdateListeners = new ArrayList<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(false, dimension);
        this.server = server;
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    public List<ServerPlayer> players() {
        return server.getPlayerList().getPlayers().stream().filter(p -> p.serverLevel() == this).toList();
    }

    /** As /time set does. */
    public void setDayTime(long time) {
        dayTime = time;
    }

    public void tick() {
        gameTime++;
        dayTime++;
        tickBlockEntities();
    }

    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        for (Consumer<BlockPos> listener : List.copyOf(blockUpdateListeners))
            listener.accept(pos);
    }

    /** Stand-in record: the particle options of each sendParticles call, so a run can see what was drawn. */
    public final List<ParticleOptions> sentParticles = new ArrayList<>();

    // Particles are not shown; they are recorded and the call returns how many players they would go to.
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
            double xDist, double yDist, double zDist, double speed) {
        sentParticles.add(particle);
        return players().size();
    }
}
