/*
 * Keeps online players' capes in sync through the static CapeRegistry. On login it works in two
 * steps. First, it immediately sends the joining player every other online player's known cape.
 * Then, in a task queued on the server, it looks up the joiner's cape, stores it again and sends
 * it to everyone else. On logout it removes the leaver's entry and sends each remaining player a
 * removal packet.
 */
package By.Solvaren.capelib;

import By.Solvaren.capelib.network.CapeSyncPacket;

import java.util.Base64;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * No Dist value is given, so these handlers are registered on every side, including a dedicated
 * server.
 */
@EventBusSubscriber(modid = Capelib.MOD_ID)
public class ServerPlayerJoinListener {
    @SubscribeEvent
    public static void onPlayerJoin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer joiningPlayer) {
            Capelib.LOGGER.info("[Capelib] Player {} joined, syncing capes", joiningPlayer.getUUID());
            
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            // Without a running server there are no player lists to sync, so the join handler
            // stops after its first log line.
            if (server == null) return;
            
            // Step 1: Send existing players' capes to the new joining player
            List<ServerPlayer> allPlayers = server.getPlayerList().getPlayers();
            for (ServerPlayer otherPlayer : allPlayers) {
                // Skip the joining player
                if (otherPlayer.getUUID().equals(joiningPlayer.getUUID())) continue;
                
                // Get the cape for this existing player
                CapeRegistry.CapeEntry entry = CapeRegistry.getCapeForPlayer(otherPlayer.getUUID());
                // Players with no entry, or with an untitled entry, are skipped. A custom entry is
                // sent as decoded PNG bytes; a library entry is sent as its hash and title.
                if (entry != null && entry.title != null) {
                    // Send this player's cape to the joining player
                    if (entry.isCustom) {
                        // Custom cape
                        byte[] textureBytes = Base64.getDecoder().decode(entry.customTextureBase64);
                        CapeSyncPacket.sendCustomCapeToPlayer(joiningPlayer, otherPlayer.getUUID(), entry.title, textureBytes);
                    } else {
                        // A library entry without a hash is skipped entirely, including the debug
                        // log below.
                        if (entry.hash == null) continue;
                        // Regular cape
                        CapeSyncPacket.sendCapeToPlayer(joiningPlayer, otherPlayer.getUUID(), entry.hash, entry.title);
                    }
                    Capelib.LOGGER.debug("[Capelib] Sent cape of {} to joining player {}", 
                        otherPlayer.getUUID(), joiningPlayer.getUUID());
                }
            }
            
            // Step 2: Update the joining player's cape info (after join event fully processed)
            server.execute(() -> {
                // This task runs later on the server thread, after the current login handling
                // returns, so the joiner's entry is read at that point rather than at event time.
                CapeRegistry.CapeEntry joiningPlayerCape = CapeRegistry.getCapeForPlayer(joiningPlayer.getUUID());
                if (joiningPlayerCape != null && joiningPlayerCape.title != null) {
                    // Register the cape internally on the server
                    if (joiningPlayerCape.isCustom) {
                        byte[] textureBytes = Base64.getDecoder().decode(joiningPlayerCape.customTextureBase64);
                        // Decoding and passing the raw bytes means setPlayerCustomCape re-encodes
                        // them, so the stored string is a fresh base64 encoding of the same PNG.
                        CapeRegistry.setPlayerCustomCape(joiningPlayer.getUUID(), joiningPlayerCape.title, textureBytes);
                        
                        // Broadcast to all other players
                        for (ServerPlayer otherPlayer : allPlayers) {
                            // allPlayers is the list captured when the event fired; the joiner is
                            // excluded so it is not sent its own cape.
                            if (otherPlayer.getUUID().equals(joiningPlayer.getUUID())) continue;
                            CapeSyncPacket.sendCustomCapeToPlayer(otherPlayer, joiningPlayer.getUUID(), 
                                joiningPlayerCape.title, textureBytes);
                            Capelib.LOGGER.debug("[Capelib] Sent joining player's custom cape to {}", otherPlayer.getUUID());
                        }
                    } else if (joiningPlayerCape.hash != null) {
                        CapeRegistry.setPlayerCape(joiningPlayer.getUUID(), joiningPlayerCape.hash, joiningPlayerCape.title);
                        
                        // Broadcast to all other players
                        for (ServerPlayer otherPlayer : allPlayers) {
                            if (otherPlayer.getUUID().equals(joiningPlayer.getUUID())) continue;
                            CapeSyncPacket.sendCapeToPlayer(otherPlayer, joiningPlayer.getUUID(), 
                                joiningPlayerCape.hash, joiningPlayerCape.title);
                            Capelib.LOGGER.debug("[Capelib] Sent joining player's cape to {}", otherPlayer.getUUID());
                        }
                    }
                    Capelib.LOGGER.info("[Capelib] Player {} joined with cape: {} (synced to all players)", 
                        joiningPlayer.getUUID(), joiningPlayerCape.title);
                } else {
                    Capelib.LOGGER.info("[Capelib] Player {} joined without a cape", joiningPlayer.getUUID());
                }
            });
        }
    }
    
    @SubscribeEvent
    public static void onPlayerLeave(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer leavingPlayer) {
            // The UUID is taken once because it is used both to remove the cache entry and to
            // exclude the leaver from the recipients.
            UUID leavingUUID = leavingPlayer.getUUID();
            
            // Remove from server cache
            CapeRegistry.removePlayerCape(leavingUUID);
            
            // Tell all remaining players to remove this cape
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            if (server != null) {
                List<ServerPlayer> remainingPlayers = server.getPlayerList().getPlayers();
                for (ServerPlayer remainingPlayer : remainingPlayers) {
                    // This check excludes the leaving player if the player list still contains it,
                    // so removal packets go only to players who are staying.
                    if (!remainingPlayer.getUUID().equals(leavingUUID)) {
                        // Send removal packet to remaining players
                        CapeSyncPacket.sendCapeRemovalToPlayer(remainingPlayer, leavingUUID);
                    }
                }
            }
            
            Capelib.LOGGER.info("[Capelib] Player {} left, cleaned up cape", leavingUUID);
        }
    }
}
