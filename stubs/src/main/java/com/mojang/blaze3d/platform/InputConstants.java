// Stand-in for Mojang's InputConstants (see README): the GLFW key codes the mod names.
package com.mojang.blaze3d.platform;

public class InputConstants {
    public static final int KEY_K = 75;
    public static final int KEY_RETURN = 257;
    public static final int KEY_NUMPADENTER = 335;
}
