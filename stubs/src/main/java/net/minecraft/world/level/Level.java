// Stand-in for Minecraft's Level (see README): the world the players stand in.
package net.minecraft.world.level;

public class Level {
}
