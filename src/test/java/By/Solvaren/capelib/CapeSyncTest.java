/*
 * Follows cape sync packets between a local player and joining players. The launcher's "sent NAME"
 * command lists the packets each player has received, and packets are injected server-side through
 * PacketDistributor.receiveOnServer. The test covers the join announcement, a re-announcement with
 * a custom image, rejection of a packet naming another player, relay to everyone, catch-up for
 * later joiners, removal on leave, and cleanup on quit. The steps depend on each other and must
 * run in order.
 */
package By.Solvaren.capelib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import By.Solvaren.capelib.network.CapeSyncPacket;

import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.junit.jupiter.api.Test;

import standin.Launcher;

/** Capes announced, checked, relayed, handed to joiners and removed for leavers and on disconnect. */
class CapeSyncTest {
    /**
     * Finds the connected server player whose UUID matches the launcher profile for that name. It
     * throws if that player has not joined.
     */
    static ServerPlayer player(String name) {
        UUID id = Launcher.profile(name).getId();
        return ServerLifecycleHooks.getCurrentServer().getPlayerList().getPlayers().stream()
                .filter(p -> p.getUUID().equals(id)).findFirst().orElseThrow();
    }

    /** The player's skin once its cape texture has loaded. */
    static String skin(String name) throws Exception {
        String skin = TestGame.run("skin " + name);
        // Retries up to 50 times while the skin still reports the missing texture.
        for (int i = 0; i < 50 && skin.contains("missingno"); i++) skin = TestGame.run("wait 100", "skin " + name);
        return skin;
    }

    @Test
    void capesTravelBetweenPlayers() throws Exception {
        // Starts with a saved library cape (hash abc, title Lib), which is announced on join.
        TestGame.start(1, "my_cape.json", "{\"hash\":\"abc\",\"title\":\"Lib\"}");
        UUID dev = Minecraft.getInstance().player.getUUID();
        assertTrue(TestGame.run("sent Dev").contains("[playerUUID=" + dev + " capeHash=abc capeTitle=Lib removeCape=false isCustom=false"));

        // Joining again with a custom cape announces its image.
        byte[] red = TestGame.png(64, 32, 0xFFFF0000);
        CapeRegistry.setMyCustomCape(dev, "Red", Base64.getEncoder().encodeToString(red));
        // Posting the login event repeats the join announcement, now carrying the custom image.
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(Minecraft.getInstance().player));
        // A custom cape is sent with an empty hash, and its image is reported by byte length.
        String custom = "[playerUUID=" + dev + " capeHash= capeTitle=Red removeCape=false isCustom=true customTexture=" + red.length + " bytes]";
        // endsWith checks that the newest packet Dev received is the custom one.
        assertTrue(TestGame.run("wait 100", "sent Dev").endsWith(custom + "\n"));

        TestGame.run("join Bob");
        assertTrue(TestGame.run("sent Bob").contains(custom));

        // A cape naming another player is dropped; the owner's is applied and relayed to all.
        ServerPlayer bob = player("Bob");
        String before = TestGame.run("sent Dev");
        // Bob sends a packet carrying Dev's UUID. It is dropped: Dev's received list and Dev's own
        // cape title stay unchanged.
        PacketDistributor.receiveOnServer(bob, new CapeSyncPacket(dev, "evil", "Evil", false, false, new byte[0]));
        assertEquals(before, TestGame.run("wait 100", "sent Dev"));
        assertEquals("Red", CapeRegistry.getMyCapeTitle());
        // SHA-256 of the served file 0.png, as lowercase hex, is the hash Bob claims. The display
        // texture id is derived from it.
        String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(TestGame.CAPES.resolve("0.png"))));
        // Arguments in the order seen in the dump: player UUID, hash, title, removeCape, isCustom,
        // image bytes.
        PacketDistributor.receiveOnServer(bob, new CapeSyncPacket(bob.getUUID(), hash, "Bob's", false, false, new byte[0]));
        String bobs = "[playerUUID=" + bob.getUUID() + " capeHash=" + hash + " capeTitle=Bob's";
        assertTrue(TestGame.run("wait 100", "sent Dev").contains(bobs) && TestGame.run("sent Bob").contains(bobs));
        assertTrue(skin("Bob").contains("capeTexture=capelib:cape_display_" + hash));

        // A late joiner receives the capes already announced by both other players.
        TestGame.run("join Carol");
        String carol = TestGame.run("sent Carol");
        assertTrue(carol.contains(custom) && carol.contains(bobs), carol);

        TestGame.run("leave Bob");
        // A removal packet has an empty hash and title and removeCape set to true.
        String removal = "[playerUUID=" + bob.getUUID() + " capeHash= capeTitle= removeCape=true";
        assertTrue(TestGame.run("sent Dev").contains(removal) && TestGame.run("sent Carol").contains(removal));
        assertTrue(skin("Bob").contains("capeTexture=null"));

        // Carol sends a custom image directly, with no library hash.
        PacketDistributor.receiveOnServer(player("Carol"), new CapeSyncPacket(player("Carol").getUUID(), "", "Carol's", false, true, red));
        TestGame.run("wait 100");
        assertTrue(skin("Carol").contains("capeTexture=capelib:custom_cape_"));
        // Quitting drops the capes held for other players but keeps the local player's own cape in
        // memory and on disk.
        TestGame.run("quit");
        assertNull(CapeRegistry.getCapeForPlayer(Launcher.profile("Carol").getId()));
        assertEquals("Red", CapeRegistry.getMyCapeTitle());
        assertTrue(Files.exists(TestGame.CONFIG.resolve("my_cape.json")));
    }
}
