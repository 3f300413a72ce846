// Stand-in for NeoForge's FMLCommonSetupEvent (see README).
package net.neoforged.fml.event.lifecycle;

public class FMLCommonSetupEvent extends ParallelDispatchEvent {
}
