// Stand-in for Minecraft's RemotePlayer (see README): another player as the client sees it.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.world.level.Level;

public class RemotePlayer extends AbstractClientPlayer {
    public RemotePlayer(Level level, GameProfile profile) {
        super(level, profile);
    }
}
