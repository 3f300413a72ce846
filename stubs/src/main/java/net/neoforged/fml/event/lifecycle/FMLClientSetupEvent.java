// Stand-in for NeoForge's FMLClientSetupEvent (see README).
package net.neoforged.fml.event.lifecycle;

public class FMLClientSetupEvent extends ParallelDispatchEvent {
}
