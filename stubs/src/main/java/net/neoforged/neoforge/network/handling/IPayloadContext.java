// Stand-in for NeoForge's IPayloadContext (see README): the receiving side's player, and its main
// thread for the handler's work.
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    Player player();

    void enqueueWork(Runnable task);
}
