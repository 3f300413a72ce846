/*
 * Adds one key mapping on the mod event bus and polls it on every client tick through a nested
 * subscriber on the game event bus. Each press of the key opens the cape selection screen. The
 * registration handler must have run before ticks can see presses, because only a registered
 * mapping receives key input.
 */
package By.Solvaren.capelib.client;

import By.Solvaren.capelib.Capelib;
import By.Solvaren.capelib.client.gui.CapeSelectionScreen;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

/**
 * Client-only. The key that opens the cape selection screen (K by default) is registered on the mod
 * bus and read on each client tick.
 */
@EventBusSubscriber(modid = Capelib.MOD_ID, value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public class CapeKeyMappings {
    /**
     * One shared instance: the registration handler and the tick handler both read this same
     * object, so pressed state set by the input system is seen by the poller.
     */
    public static final KeyMapping OPEN_CAPES = new KeyMapping("key.capelib.open_capes", InputConstants.KEY_K, "key.categories.capelib");

    @SubscribeEvent
    public static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        event.register(OPEN_CAPES);
    }

    /**
     * No bus is named here, so this nested class is subscribed on the game event bus, where client
     * tick events are posted, rather than the mod bus used above.
     */
    @EventBusSubscriber(modid = Capelib.MOD_ID, value = Dist.CLIENT)
    public static class GameEvents {
        @SubscribeEvent
        public static void onClientTick(ClientTickEvent.Post event) {
            Minecraft mc = Minecraft.getInstance();
            // consumeClick returns true once for each buffered press, so the loop drains every
            // press queued since the last tick and none carries over.
            while (OPEN_CAPES.consumeClick()) {
                // mc.screen is read on each pass, so a second press in the same tick passes the
                // screen opened by the first as the parent.
                mc.setScreen(new CapeSelectionScreen(mc.screen));
            }
        }
    }
}
