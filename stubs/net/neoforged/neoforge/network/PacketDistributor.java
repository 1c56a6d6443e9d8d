// Stand-in for NeoForge's PacketDistributor: encodes a payload with its registered codec, decodes it on the
// other side and hands it to that side's handler, on that side's thread. The client and the integrated server
// share this process, so the client's player is the server's player.
package net.neoforged.neoforge.network;

import java.util.concurrent.Executor;

import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class PacketDistributor {
    private record Context(Player player, Executor side) implements IPayloadContext {
        @Override
        public void enqueueWork(Runnable task) {
            side.execute(task);
        }
    }

    private PacketDistributor() {
    }

    public static void sendToServer(CustomPacketPayload payload) {
        if (Minecraft.getInstance().player instanceof ServerPlayer player) {
            deliver(payload, true, player, player.getServer()::execute);
        }
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        Minecraft client = Minecraft.getInstance();
        if (client.player == player) {
            deliver(payload, false, player, client::execute);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void deliver(T payload, boolean toServer, Player receiver, Executor side) {
        PayloadRegistrar.Registration<T> registration = (PayloadRegistrar.Registration<T>) PayloadRegistrar.registration(payload.type());
        if (registration == null || registration.toServer() != toServer) {
            throw new IllegalStateException("No " + (toServer ? "server" : "client") + "-bound payload registered for " + payload.type().id());
        }
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf();
        registration.codec().encode(buffer, payload);
        T received = registration.codec().decode(buffer);
        Context context = new Context(receiver, side);
        side.execute(() -> registration.handler().handle(received, context));
    }
}
