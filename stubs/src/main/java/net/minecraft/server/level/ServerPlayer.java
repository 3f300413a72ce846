// Stand-in for Minecraft's ServerPlayer (see README): a player on the server. What the server sends
// it is kept, for the launcher's `sent` and for tests.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class ServerPlayer extends Player {
    public final List<CustomPacketPayload> sentPayloads = new CopyOnWriteArrayList<>();

    public ServerPlayer(Level level, GameProfile profile) {
        super(level, BlockPos.ZERO, 0.0F, profile);
    }
}
