// Stand-in for the game's launcher and window (see README). It boots the mod as NeoForge would: it
// finds the @Mod class and the @EventBusSubscriber classes in the class files of each mod on the
// class path (read with ASM, so that no mixin class is loaded), builds the mod bus, constructs the mod,
// registers the client-side subscribers, posts the setup events and runs their queued work, then
// starts the integrated server and joins the local player. After that it reads one command a line
// from stdin, as the window's keyboard and mouse, and ticks after each.
package standin;

import com.mojang.authlib.GameProfile;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.RecordComponent;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

/**
 * main calls boot once, then hands each stdin line to command, which acts on the current screen or
 * the server's player list and then ticks; look reuses the pointer position that click and scroll
 * last stored, and container keeps the last mod constructed.
 */
public class Launcher {
    private static final String MOD = "Lnet/neoforged/fml/common/Mod;";
    private static final String SUBSCRIBER = "Lnet/neoforged/fml/common/EventBusSubscriber;";
    public static final Level LEVEL = new Level();
    public static ModContainer container;
    public static MinecraftServer server;
    private static int mouseX;
    private static int mouseY;

    public static void main(String[] args) throws Exception {
        boot();
        System.out.println("Booted. Commands: key NAME, type TEXT, click X Y, scroll X Y AMOUNT, wait MS, look, chat, "
                + "skin [NAME], mods, join NAME, leave NAME, sent NAME, quit");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank()) continue;
            System.out.print(command(line.trim()));
            System.out.flush();
            if (line.trim().equals("quit")) break;
        }
        System.exit(0);
    }

    /** A class's annotations of interest, read from its class file. */
    private static final class Scan extends ClassVisitor {
        String name;
        String modId;
        boolean subscriber;
        boolean modBus;
        boolean client = true;

        Scan() {
            super(Opcodes.ASM9);
        }

        @Override
        public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
            this.name = name.replace('/', '.');
        }

        @Override
        public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
            if (descriptor.equals(MOD)) return new AnnotationVisitor(Opcodes.ASM9) {
                @Override
                public void visit(String key, Object value) {
                    modId = (String) value;
                }
            };
            if (!descriptor.equals(SUBSCRIBER)) return null;
            subscriber = true;
            return new AnnotationVisitor(Opcodes.ASM9) {
                @Override
                public void visitEnum(String key, String enumDescriptor, String value) {
                    if (key.equals("bus")) modBus = value.equals("MOD");
                }

                @Override
                public AnnotationVisitor visitArray(String key) {
                    if (!key.equals("value")) return null;
                    client = false;
                    return new AnnotationVisitor(Opcodes.ASM9) {
                        @Override
                        public void visitEnum(String k, String enumDescriptor, String value) {
                            client |= value.equals("CLIENT");
                        }
                    };
                }
            };
        }
    }

    private static List<Scan> scanMods() throws Exception {
        List<Scan> found = new ArrayList<>();
        for (URL url : Collections.list(ClassLoader.getSystemResources("META-INF/neoforge.mods.toml"))) {
            List<byte[]> classes = new ArrayList<>();
            if (url.getProtocol().equals("jar")) {
                try (JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile()) {
                    for (var entry : Collections.list(jar.entries())) {
                        if (entry.getName().endsWith(".class")) {
                            try (InputStream in = jar.getInputStream(entry)) {
                                classes.add(in.readAllBytes());
                            }
                        }
                    }
                }
            } else {
                Path root = Path.of(url.toURI()).getParent().getParent();
                try (Stream<Path> files = Files.walk(root)) {
                    for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".class"))::iterator) {
                        classes.add(Files.readAllBytes(file));
                    }
                }
            }
            for (byte[] bytes : classes) {
                Scan scan = new Scan();
                new ClassReader(bytes).accept(scan, ClassReader.SKIP_CODE);
                if (scan.modId != null || scan.subscriber) found.add(scan);
            }
        }
        return found;
    }

    /** Loads the mods, starts the integrated server and joins the local player. */
    public static void boot() throws Exception {
        Minecraft mc = Minecraft.getInstance();
        IEventBus modBus = BusBuilder.builder().build();
        List<Scan> scans = scanMods();
        for (Scan scan : scans) {
            if (scan.modId == null) continue;
            container = new ModContainer(scan.modId);
            // NeoForge's loader also accepts mod constructors that take only some of these
            // arguments, or a Dist, whereas here the class must declare exactly (IEventBus,
            // ModContainer) or getConstructor throws.
            Class.forName(scan.name).getConstructor(IEventBus.class, ModContainer.class).newInstance(modBus, container);
        }
        for (Scan scan : scans) {
            if (scan.subscriber && scan.client) (scan.modBus ? modBus : NeoForge.EVENT_BUS).register(Class.forName(scan.name));
        }
        // Only these four mod-bus events are posted, all after every mod is constructed; NeoForge
        // also posts others to the mod bus, such as FMLConstructModEvent and the registration
        // events.
        modBus.post(new FMLCommonSetupEvent()).runEnqueuedWork();
        modBus.post(new RegisterPayloadHandlersEvent());
        modBus.post(new RegisterKeyMappingsEvent());
        modBus.post(new FMLClientSetupEvent()).runEnqueuedWork();

        server = new MinecraftServer();
        GameProfile profile = profile("Dev");
        ServerPlayer serverPlayer = new ServerPlayer(LEVEL, profile);
        server.getPlayerList().getPlayers().add(serverPlayer);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(serverPlayer));
        mc.player = new LocalPlayer(LEVEL, profile);
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(mc.player));
        tick();
    }

    /** An offline player's profile, its id made from its name as the game does. */
    public static GameProfile profile(String name) {
        return new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
    }

    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        mc.runAllTasks();
        server.runAllTasks();
        mc.runAllTasks();
        // Only ClientTickEvent.Post is posted here; the game also posts ClientTickEvent.Pre before
        // each client tick, and no ServerTickEvent is posted for the server's turn.
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    private static ServerPlayer serverPlayer(String name) {
        UUID id = profile(name).getId();
        return server.getPlayerList().getPlayers().stream().filter(p -> p.getUUID().equals(id)).findFirst().orElse(null);
    }

    private static int keyCode(String name) {
        return switch (name.toLowerCase()) {
            case "escape" -> 256;
            case "enter" -> 257;
            case "tab" -> 258;
            case "backspace" -> 259;
            default -> Character.toUpperCase(name.charAt(0));
        };
    }

    /** Runs one input command, ticks, and returns what it prints. */
    public static String command(String line) throws Exception {
        Minecraft mc = Minecraft.getInstance();
        String[] words = line.split(" ");
        String rest = line.contains(" ") ? line.substring(line.indexOf(' ') + 1) : "";
        StringBuilder out = new StringBuilder();
        switch (words[0]) {
            case "key" -> {
                boolean ctrl = rest.toLowerCase().startsWith("ctrl+");
                int key = keyCode(ctrl ? rest.substring(5) : rest);
                if (mc.screen == null) KeyMapping.click(key);
                else mc.screen.keyPressed(key, 0, ctrl ? 2 : 0);
            }
            case "type" -> {
                for (char c : rest.toCharArray()) if (mc.screen != null) mc.screen.charTyped(c, 0);
            }
            case "click" -> {
                mouseX = Integer.parseInt(words[1]);
                mouseY = Integer.parseInt(words[2]);
                if (mc.screen != null) mc.screen.mouseClicked(mouseX, mouseY, 0);
                if (mc.screen != null) mc.screen.mouseReleased(mouseX, mouseY, 0);
            }
            case "scroll" -> {
                mouseX = Integer.parseInt(words[1]);
                mouseY = Integer.parseInt(words[2]);
                if (mc.screen != null) mc.screen.mouseScrolled(mouseX, mouseY, 0, Double.parseDouble(words[3]));
            }
            case "wait" -> {
                long end = System.currentTimeMillis() + Long.parseLong(words[1]);
                while (System.currentTimeMillis() < end) {
                    Thread.sleep(20);
                    tick();
                }
            }
            case "look" -> out.append(look());
            case "chat" -> mc.chatLog.forEach(message -> out.append(message.getString()).append('\n'));
            case "skin" -> {
                AbstractClientPlayer player = words.length > 1 ? new RemotePlayer(LEVEL, profile(words[1])) : mc.player;
                out.append(player.getSkin()).append('\n');
            }
            case "mods" -> {
                out.append("Mod ").append(container.getModId()).append(": Config\n");
                container.getCustomExtension(IConfigScreenFactory.class)
                        .ifPresent(factory -> mc.setScreen(factory.createScreen(container, mc.screen)));
            }
            case "join" -> {
                ServerPlayer player = new ServerPlayer(LEVEL, profile(words[1]));
                server.getPlayerList().getPlayers().add(player);
                NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
            }
            case "leave" -> {
                ServerPlayer player = serverPlayer(words[1]);
                NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
                server.getPlayerList().getPlayers().remove(player);
            }
            case "sent" -> {
                for (CustomPacketPayload payload : serverPlayer(words[1]).sentPayloads) out.append(describe(payload)).append('\n');
            }
            case "quit" -> {
                NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(mc.player));
                ServerPlayer player = serverPlayer(mc.player.getGameProfile().getName());
                NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
                server.getPlayerList().getPlayers().remove(player);
                server.stop();
                out.append("Bye\n");
                return out.toString();
            }
            default -> out.append("Unknown command: ").append(words[0]).append('\n');
        }
        tick();
        return out.toString();
    }

    /** Renders the current screen at the pointer and lists what it drew and its widgets. */
    public static String look() {
        Screen screen = Minecraft.getInstance().screen;
        if (screen == null) return "No screen open (in game)\n";
        GuiGraphics graphics = new GuiGraphics();
        screen.render(graphics, mouseX, mouseY, 0);
        StringBuilder out = new StringBuilder("Screen: " + screen.getTitle().getString() + "\n");
        for (GuiGraphics.Drawn d : graphics.drawn()) {
            out.append(String.format("  %s '%s' at %d,%d%n", d.what(), d.text(), d.x(), d.y()));
        }
        for (AbstractWidget w : screen.children()) {
            if (!w.visible) continue;
            out.append(String.format("  [%s '%s' at %d,%d size %dx%d%s]%n", w.getClass().getSimpleName(), w.getMessage().getString(),
                    w.getX(), w.getY(), w.getWidth(), w.getHeight(), w.active ? "" : " inactive"));
        }
        return out.toString();
    }

    /** A payload's fields, a byte array given by its length. */
    public static String describe(CustomPacketPayload payload) throws Exception {
        StringBuilder out = new StringBuilder(payload.getClass().getSimpleName()).append('[');
        for (RecordComponent component : payload.getClass().getRecordComponents()) {
            Object value = component.getAccessor().invoke(payload);
            out.append(component.getName()).append('=')
                    .append(value instanceof byte[] bytes ? bytes.length + " bytes" : value).append(' ');
        }
        return out.toString().trim() + "]";
    }
}
