// Stand-in for Minecraft's Player (see README): a player with its profile.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;

public abstract class Player {
    private final GameProfile gameProfile;

    /**
     * This stub ignores the level, position and rotation, whereas Minecraft's Player sets its
     * level, position and facing from them.
     */
    public Player(Level level, BlockPos pos, float yRot, GameProfile gameProfile) {
        this.gameProfile = gameProfile;
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    public UUID getUUID() {
        return gameProfile.getId();
    }

    public void sendSystemMessage(Component message) {
    }
}
