// Stand-in for Minecraft's PlayerInfo (see README): a profile with the default skin.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;

public class PlayerInfo {
    private final GameProfile profile;

    public PlayerInfo(GameProfile profile) {
        this.profile = profile;
    }

    public GameProfile getProfile() {
        return profile;
    }

    public PlayerSkin getSkin() {
        // Always the default skin here; Minecraft's PlayerInfo looks up the profile's own skin.
        return defaultSkin();
    }

    public static PlayerSkin defaultSkin() {
        return new PlayerSkin(ResourceLocation.withDefaultNamespace("textures/entity/player/wide/steve.png"), null, null, null,
                PlayerSkin.Model.WIDE, true);
    }
}
