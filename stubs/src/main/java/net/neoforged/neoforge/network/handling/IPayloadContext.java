// Stand-in for NeoForge's IPayloadContext: only what Create Networking calls.
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** The receiving side's player: the sending ServerPlayer on the server, the local player on the client. */
    Player player();
}
