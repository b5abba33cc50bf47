// Stand-in for NeoForge's PacketDistributor: encodes payloads and delivers them to the other side in the same JVM.
package net.neoforged.neoforge.network;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.function.Function;
import java.util.function.Supplier;

import io.netty.buffer.Unpooled;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class PacketDistributor {
    /** Host hook (client): the server player behind the local client's connection; null when not connected. */
    public static Supplier<ServerPlayer> serverPlayerOfClient = () -> null;
    /** Host hook (client): the client-side player that receives what is sent to this server player; null = no client, dropped. */
    public static Function<ServerPlayer, Player> clientPlayerOf = player -> null;

    private static final Queue<Runnable> TO_SERVER = new ArrayDeque<>();
    private static final Queue<Runnable> TO_CLIENT = new ArrayDeque<>();

    private PacketDistributor() {
    }

    public static void sendToServer(CustomPacketPayload payload) {
        ServerPlayer sender = serverPlayerOfClient.get();
        if (sender == null) {
            throw new IllegalStateException("Not connected to a server");
        }
        TO_SERVER.add(encode(payload, true, sender));
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        Player receiver = clientPlayerOf.apply(player);
        Runnable delivery = encode(payload, false, receiver);
        if (receiver != null) {
            TO_CLIENT.add(delivery);
        }
    }

    /** Host: runs the payloads received by the server, in order (the loader calls it on every ServerTickEvent.Post). */
    public static void handleServerbound() {
        drain(TO_SERVER);
    }

    /** Host: runs the payloads received by the client, in order (the loader calls it on every ClientTickEvent.Post). */
    public static void handleClientbound() {
        drain(TO_CLIENT);
    }

    private static void drain(Queue<Runnable> queue) {
        for (Runnable next; (next = queue.poll()) != null; ) {
            next.run();
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> Runnable encode(CustomPacketPayload payload, boolean toServer, Player receiver) {
        PayloadRegistrar.Registration<T> registration = (PayloadRegistrar.Registration<T>) PayloadRegistrar.find(payload.type(), toServer);
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), RegistryAccess.EMPTY);
        registration.codec().encode(buf, (T) payload);
        return () -> registration.handler().handle(registration.codec().decode(buf), () -> receiver);
    }
}
