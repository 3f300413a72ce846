// Stand-in for NeoForge's PacketDistributor (see README): routes payloads between the local client
// and the integrated server. Each payload is encoded with its registered codec and decoded again
// before the receiving side's handler runs. On the server, context.player() is the sender; on the
// local client it is mc.player. Other players exist on the server only: what the server sends to any
// player is kept on that ServerPlayer.
package net.neoforged.neoforge.network;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class PacketDistributor {
    public static void sendToServer(CustomPacketPayload payload) {
        LocalPlayer player = Minecraft.getInstance().player;
        for (ServerPlayer sender : ServerLifecycleHooks.getCurrentServer().getPlayerList().getPlayers()) {
            if (sender.getUUID().equals(player.getUUID())) receiveOnServer(sender, payload);
        }
    }

    /** Hands the server a payload as if the sender's client had sent it. */
    public static void receiveOnServer(ServerPlayer sender, CustomPacketPayload payload) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        deliver(travel(payload), sender, server::execute);
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        CustomPacketPayload received = travel(payload);
        player.sentPayloads.add(received);
        LocalPlayer local = Minecraft.getInstance().player;
        if (local != null && local.getUUID().equals(player.getUUID())) {
            deliver(received, local, Minecraft.getInstance()::tell);
        }
    }

    public static void sendToAllPlayers(CustomPacketPayload payload) {
        for (ServerPlayer player : ServerLifecycleHooks.getCurrentServer().getPlayerList().getPlayers()) {
            sendToPlayer(player, payload);
        }
    }

    private static CustomPacketPayload travel(CustomPacketPayload payload) {
        PayloadRegistrar.Registered registered = PayloadRegistrar.registered(payload.type());
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf();
        registered.codec().encode(buffer, payload);
        return registered.codec().decode(buffer);
    }

    /** Runs the registered handler on a payload that has already travelled. */
    private static void deliver(CustomPacketPayload received, Player receiver, Consumer<Runnable> mainThread) {
        PayloadRegistrar.registered(received.type()).handler().handle(received, new IPayloadContext() {
            @Override
            public Player player() {
                return receiver;
            }

            @Override
            public void enqueueWork(Runnable task) {
                mainThread.accept(task);
            }
        });
    }
}
