/*
 * Mod entry point that wires the capelib mod into NeoForge. The constructor registers the mod-bus
 * listeners for client setup, common setup and packet registration, and registers the config
 * screen factory. Client setup runs the local stores' initialize methods in a fixed order, queued
 * with enqueueWork.
 */
package By.Solvaren.capelib;

import By.Solvaren.capelib.client.gui.CapeConfigScreen;
import By.Solvaren.capelib.network.CapeSyncPacket;

import com.mojang.logging.LogUtils;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

import org.slf4j.Logger;

@Mod("capelib")
public class Capelib {
    public static final String MOD_ID = "capelib";
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * For example, id("cape") yields the resource location capelib:cape.
     */
    public static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(MOD_ID, path);
    }

    public Capelib(IEventBus modBus, ModContainer modContainer) {
        modBus.addListener(this::onClientSetup);
        modBus.addListener(this::onCommonSetup);
        
        // Register network packets
        modBus.addListener(CapeSyncPacket::register);
        
        // Register config screen
        modContainer.registerExtensionPoint(
                IConfigScreenFactory.class,
                (container, parent) -> new CapeConfigScreen(parent)
        );
    }

    private void onCommonSetup(FMLCommonSetupEvent event) {
        event.enqueueWork(() -> {
            LOGGER.info("[Capelib] Server network system initialized");
        });
    }

    private void onClientSetup(FMLClientSetupEvent event) {
        event.enqueueWork(() -> {
            // Order matters for the final log line, which reads SimpleConfig's cached page count
            // only after SimpleConfig.initialize has run; CapeRegistry.initialize loads the local
            // player's saved cape.
            SimpleConfig.initialize();
            TextureDiskCache.initialize();
            CustomCapeRegistry.initialize();
            CapeRegistry.initialize();
            LOGGER.info("[Capelib] Client initialized with {} cached pages", SimpleConfig.getCachedPagesCount());
        });
    }
}
