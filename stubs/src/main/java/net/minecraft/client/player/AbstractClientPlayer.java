// Stand-in for Minecraft's AbstractClientPlayer (see README): a player as the client sees it, with
// its PlayerInfo and skin.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public abstract class AbstractClientPlayer extends Player {
    private final PlayerInfo playerInfo;

    public AbstractClientPlayer(Level level, GameProfile profile) {
        super(level, BlockPos.ZERO, 0.0F, profile);
        this.playerInfo = new PlayerInfo(profile);
    }

    public PlayerInfo getPlayerInfo() {
        return playerInfo;
    }

    public PlayerSkin getSkin() {
        PlayerInfo info = getPlayerInfo();
        return info == null ? PlayerInfo.defaultSkin() : info.getSkin();
    }
}
