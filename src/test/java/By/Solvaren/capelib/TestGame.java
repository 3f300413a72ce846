package By.Solvaren.capelib;

import static org.junit.jupiter.api.Assertions.fail;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import standin.CapeWebService;
import standin.Launcher;

/**
 * Boots the mod through the launcher's boot path in a clean config folder, against the cape web
 * service over a folder of its own, and drives it with the launcher's commands.
 */
final class TestGame {
    static final Path CONFIG = Path.of("config", "capelib");
    static final Path CAPES = Path.of("capes");
    static HttpServer service;

    /**
     * Serves count library capes: "cape N", used 1000 - N times, cape 0 being 64x32 and the rest
     * 22x17. The config folder holds only the given files (name, content, name, content...).
     */
    static void start(int count, String... configFiles) throws Exception {
        delete(Path.of("config"));
        Files.createDirectories(CONFIG);
        for (int i = 0; i < configFiles.length; i += 2) Files.writeString(CONFIG.resolve(configFiles[i]), configFiles[i + 1]);
        delete(CAPES);
        Files.createDirectories(CAPES);
        StringBuilder index = new StringBuilder("[");
        for (int i = 0; i < count; i++) {
            Files.write(CAPES.resolve(i + ".png"), i == 0 ? png(64, 32, 0xFFCC2222) : png(22, 17, 0xFF000000 + i * 997));
            index.append(i == 0 ? "" : ",").append("{\"file\":\"").append(i).append(".png\",\"tags\":\"cape ").append(i)
                    .append("\",\"use_count\":").append(1000 - i).append('}');
        }
        Files.writeString(CAPES.resolve("index.json"), index.append(']'));
        service = CapeWebService.start(CAPES, 0);
        String base = "http://127.0.0.1:" + service.getAddress().getPort() + "/";
        System.setProperty("capelib.searchApi", base + "search");
        System.setProperty("capelib.textureBase", base);
        Launcher.boot();
    }

    static String run(String... commands) throws Exception {
        StringBuilder out = new StringBuilder();
        for (String command : commands) out.append(Launcher.command(command));
        return out.toString();
    }

    /** Ticks until the screen shows the text, and returns what it shows. */
    static String waitFor(String text) throws Exception {
        for (int i = 0; i < 200; i++) {
            String screen = Launcher.look();
            if (screen.contains(text)) return screen;
            run("wait 50");
        }
        return fail("The screen never showed '" + text + "':\n" + Launcher.look());
    }

    /** The library card at this position, counting from 0, clicked at its middle, or at its star. */
    static String clickCard(int index, int customRows, boolean star) throws Exception {
        int x = 202 + (index % 3) * 155;
        int top = 84 + customRows * 185 + (customRows > 0 ? 24 : 0) + (index / 3) * 185;
        return run(star ? "click " + (x + 130) + " " + (top + 8) : "click " + (x + 70) + " " + (top + 60));
    }

    static byte[] png(int width, int height, int argb) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) image.setRGB(x, y, argb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static void delete(Path path) throws Exception {
        if (!Files.exists(path)) return;
        try (Stream<Path> files = Files.walk(path)) {
            for (Path p : (Iterable<Path>) files.sorted(Comparator.reverseOrder())::iterator) Files.delete(p);
        }
    }
}
