// Stand-in for Minecraft's ChatFormatting (see README): the colours the mod uses.
package net.minecraft;

public enum ChatFormatting {
    GREEN, RED, YELLOW, GRAY, WHITE
}
