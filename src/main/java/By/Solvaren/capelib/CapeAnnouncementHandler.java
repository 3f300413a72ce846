/*
 * Announces the local player's saved cape to the server on login and drops other players' cached
 * capes on logout. At login it reads the local cape from CapeRegistry and picks the custom path
 * (PNG bytes decoded from base64) or the library path (hash). Either way, the packet is sent from
 * a task queued with mc.tell. On logout only the other-player cache is emptied, so the local cape
 * set earlier stays available for the next login.
 */
package By.Solvaren.capelib;

import By.Solvaren.capelib.network.CapeSyncPacket;

import java.util.Base64;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;

/**
 * value = Dist.CLIENT restricts these subscribers to the client side, since they use
 * Minecraft.getInstance() and the client network events.
 */
@EventBusSubscriber(modid = Capelib.MOD_ID, value = Dist.CLIENT)
public class CapeAnnouncementHandler {
    
    @SubscribeEvent
    public static void onClientJoinServer(ClientPlayerNetworkEvent.LoggingIn event) {
        Minecraft mc = Minecraft.getInstance();
        
        // Check if I have my own cape
        if (mc.player != null && CapeRegistry.hasMyCape()) {
            // The UUID and title are copied into locals so the queued task sends the values read
            // at login, even if the registry changes before the task runs.
            UUID playerUUID = mc.player.getUUID();
            String capeTitle = CapeRegistry.getMyCapeTitle();
            
            // setMyCape and setMyCustomCape accept a null title, so this guard skips announcing
            // such a cape.
            if (capeTitle != null) {
                if (CapeRegistry.isMyCapeCustom()) {
                    // Send custom cape
                    String textureBase64 = CapeRegistry.getMyCapeCustomTextureBase64();
                    if (textureBase64 != null) {
                        // Decoding happens on the event thread before scheduling; a malformed
                        // stored string throws IllegalArgumentException here, and nothing is
                        // queued.
                        byte[] textureBytes = Base64.getDecoder().decode(textureBase64);
                        // Schedule packet send on main thread
                        mc.tell(() -> {
                            CapeSyncPacket.updateMyCustomCape(playerUUID, capeTitle, textureBytes);
                            Capelib.LOGGER.info("[Capelib] Announced my custom cape to server: {}", capeTitle);
                        });
                    }
                } else {
                    // Send regular cape
                    String capeHash = CapeRegistry.getMyCapeHash();
                    // A library cape is identified by its hash; with a null hash nothing is sent.
                    if (capeHash != null) {
                        // Schedule packet send on main thread
                        mc.tell(() -> {
                            CapeSyncPacket.updateMyCape(playerUUID, capeHash, capeTitle);
                            Capelib.LOGGER.info("[Capelib] Announced my cape to server: {}", capeTitle);
                        });
                    }
                }
            }
        }
    }
    
    @SubscribeEvent
    public static void onClientLeaveServer(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clear all cached player capes when disconnecting (but keep local player's cape)
        CapeRegistry.clearAllPlayerCapes();
        Capelib.LOGGER.info("[Capelib] Cleared all other players' capes on disconnect");
    }
}
