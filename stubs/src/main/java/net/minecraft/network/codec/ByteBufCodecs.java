// Stand-in for Minecraft's ByteBufCodecs (see README): strings, booleans and byte arrays on a buffer.
package net.minecraft.network.codec;

import java.nio.charset.StandardCharsets;

import net.minecraft.network.RegistryFriendlyByteBuf;

public interface ByteBufCodecs {
    /**
     * This stub has no length limit, whereas Minecraft's STRING_UTF8 refuses strings longer than
     * 32767 characters.
     */
    StreamCodec<RegistryFriendlyByteBuf, String> STRING_UTF8 = new StreamCodec<>() {
        @Override
        public String decode(RegistryFriendlyByteBuf buffer) {
            return new String(buffer.readBytes(buffer.readVarInt()), StandardCharsets.UTF_8);
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buffer, String value) {
            byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
            buffer.writeVarInt(bytes.length);
            buffer.writeBytes(bytes);
        }
    };

    StreamCodec<RegistryFriendlyByteBuf, Boolean> BOOL = new StreamCodec<>() {
        @Override
        public Boolean decode(RegistryFriendlyByteBuf buffer) {
            return buffer.readByte() != 0;
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buffer, Boolean value) {
            buffer.writeByte(value ? 1 : 0);
        }
    };

    static StreamCodec<RegistryFriendlyByteBuf, byte[]> byteArray(int maxSize) {
        return new StreamCodec<>() {
            @Override
            public byte[] decode(RegistryFriendlyByteBuf buffer) {
                int size = buffer.readVarInt();
                if (size > maxSize) throw new IllegalStateException("ByteArray with size " + size + " is bigger than allowed " + maxSize);
                return buffer.readBytes(size);
            }

            @Override
            public void encode(RegistryFriendlyByteBuf buffer, byte[] value) {
                if (value.length > maxSize) throw new IllegalStateException("ByteArray with size " + value.length + " is bigger than allowed " + maxSize);
                buffer.writeVarInt(value.length);
                buffer.writeBytes(value);
            }
        };
    }
}
