/*
 * Carries one player's cape change between client and server. A client sends its own change, and
 * the server checks that the sender owns the UUID, applies the change to CapeRegistry and relays
 * it to all players, whose clients apply it on arrival. STREAM_CODEC encodes the record field by
 * field, and the flags select the action. Static helpers build remove, custom and plain packets,
 * either for the server or for one chosen player.
 */
package By.Solvaren.capelib.network;

import By.Solvaren.capelib.CapeRegistry;
import By.Solvaren.capelib.Capelib;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public record CapeSyncPacket(
    UUID playerUUID,
    String capeHash,
    String capeTitle,
    boolean removeCape,
    boolean isCustom,
    byte[] customTexture
) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<CapeSyncPacket> TYPE =
        new CustomPacketPayload.Type<>(Capelib.id("cape_sync"));

    /**
     * The codec limits the texture array to 3 × 1024 × 1024 = 3,145,728 bytes.
     */
    private static final int MAX_TEXTURE_BYTES = 3 * 1024 * 1024;

    /**
     * The composite hands decoded values to the constructor by position, so the codec order must
     * match the record components. customTexture is always written, which is why the helpers pass
     * an empty array instead of null.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CapeSyncPacket> STREAM_CODEC =
        StreamCodec.composite(
            UUIDUtil.STREAM_CODEC, CapeSyncPacket::playerUUID,
            ByteBufCodecs.STRING_UTF8, CapeSyncPacket::capeHash,
            ByteBufCodecs.STRING_UTF8, CapeSyncPacket::capeTitle,
            ByteBufCodecs.BOOL, CapeSyncPacket::removeCape,
            ByteBufCodecs.BOOL, CapeSyncPacket::isCustom,
            ByteBufCodecs.byteArray(MAX_TEXTURE_BYTES), CapeSyncPacket::customTexture,
            CapeSyncPacket::new
        );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("2");
        // The same handler runs on both sides, so handle tells server from client by the type of
        // the context player.
        registrar.playBidirectional(
            TYPE,
            STREAM_CODEC,
            (payload, context) -> handle(payload, context)
        );
    }

    /**
     * removeCape takes precedence over isCustom: a packet with both flags set only removes the
     * cape. When both flags are false and the hash is empty, nothing happens.
     */
    private static void applyLocally(CapeSyncPacket payload) {
        if (payload.removeCape()) {
            CapeRegistry.removePlayerCape(payload.playerUUID());
        } else if (payload.isCustom()) {
            CapeRegistry.setPlayerCustomCape(payload.playerUUID(), payload.capeTitle(), payload.customTexture());
        } else if (!payload.capeHash().isEmpty()) {
            CapeRegistry.setPlayerCape(payload.playerUUID(), payload.capeHash(), payload.capeTitle());
        }
    }

    private static void handle(CapeSyncPacket payload, IPayloadContext context) {
        // The work is queued to run later on the game thread, so the registry is updated there and
        // not on the network thread.
        context.enqueueWork(() -> {
            Player player = context.player();
            if (player instanceof ServerPlayer sender) {
                // Players may only change their own cape; the server then relays it to everyone
                if (!sender.getUUID().equals(payload.playerUUID())) {
                    return;
                }
                applyLocally(payload);
                // The relay includes the sender, whose client applies the change again through the
                // else branch.
                PacketDistributor.sendToAllPlayers(payload);
                Capelib.LOGGER.info("[Capelib] Player {} {} their cape: {}",
                    payload.playerUUID(),
                    payload.removeCape() ? "removed" : "updated",
                    payload.removeCape() ? "" : payload.capeTitle());
            } else {
                // On the client, context.player() is not a ServerPlayer, so packets relayed by the
                // server are applied without the ownership check.
                applyLocally(payload);
            }
        });
    }

    public static void updateMyCape(UUID playerUUID, String capeHash, String capeTitle) {
        PacketDistributor.sendToServer(
            new CapeSyncPacket(playerUUID, capeHash, capeTitle, false, false, new byte[0])
        );
    }

    public static void updateMyCustomCape(UUID playerUUID, String name, byte[] textureBytes) {
        PacketDistributor.sendToServer(
            new CapeSyncPacket(playerUUID, "", name, false, true, textureBytes)
        );
    }

    public static void removeMyCape(UUID playerUUID) {
        PacketDistributor.sendToServer(
            new CapeSyncPacket(playerUUID, "", "", true, false, new byte[0])
        );
    }

    /**
     * These three helpers run on the server and go straight to one client, which applies them
     * through the else branch of handle.
     */
    public static void sendCapeToPlayer(ServerPlayer target, UUID capeOwnerUUID, String capeHash, String capeTitle) {
        PacketDistributor.sendToPlayer(
            target,
            new CapeSyncPacket(capeOwnerUUID, capeHash, capeTitle, false, false, new byte[0])
        );
    }

    public static void sendCustomCapeToPlayer(ServerPlayer target, UUID capeOwnerUUID, String name, byte[] textureBytes) {
        PacketDistributor.sendToPlayer(
            target,
            new CapeSyncPacket(capeOwnerUUID, "", name, false, true, textureBytes)
        );
    }

    public static void sendCapeRemovalToPlayer(ServerPlayer target, UUID capeOwnerUUID) {
        PacketDistributor.sendToPlayer(
            target,
            new CapeSyncPacket(capeOwnerUUID, "", "", true, false, new byte[0])
        );
    }

}
