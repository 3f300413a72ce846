// Stand-in for NeoForge's PayloadRegistrar (see README): keeps each payload type's codec and handler.
package net.neoforged.neoforge.network.registration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public class PayloadRegistrar {
    public record Registered(StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload> codec,
                             IPayloadHandler<CustomPacketPayload> handler) {
    }

    private static final Map<ResourceLocation, Registered> REGISTERED = new ConcurrentHashMap<>();
    /**
     * This stub ignores the version, whereas NeoForge uses it to check that client and server
     * registered matching payloads.
     */
    public PayloadRegistrar(String version) {
    }

    @SuppressWarnings("unchecked")
    public <T extends CustomPacketPayload> PayloadRegistrar playBidirectional(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        REGISTERED.put(type.id(), new Registered((StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) codec,
                (IPayloadHandler<CustomPacketPayload>) handler));
        return this;
    }

    public static Registered registered(CustomPacketPayload.Type<?> type) {
        Registered registered = REGISTERED.get(type.id());
        if (registered == null) throw new IllegalStateException("Unregistered payload type " + type.id());
        return registered;
    }
}
