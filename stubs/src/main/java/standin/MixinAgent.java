// Stand-in for the loader's mixin bootstrap (see README): a Java agent that reads the mixin configs
// named under [[mixins]] in META-INF/neoforge.mods.toml and, through sponge-mixin, applies them to
// the classes under net/minecraft/ as they load. No mixin class is loaded directly.
package standin;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * premain registers the configs and moves the mixin environment to its default phase before adding
 * the transformer, since classes loaded before addTransformer never pass through it.
 */
public class MixinAgent implements ClassFileTransformer {
    private static final Pattern CONFIG = Pattern.compile("^\\s*config\\s*=\\s*\"([^\"]+)\"");
    private final IMixinTransformer transformer;

    private MixinAgent(IMixinTransformer transformer) {
        this.transformer = transformer;
    }

    public static void premain(String args, Instrumentation instrumentation) throws Exception {
        System.setProperty("mixin.service", MixinService.class.getName());
        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        try (InputStream in = ClassLoader.getSystemResourceAsStream("META-INF/neoforge.mods.toml")) {
            if (in == null) return;
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            boolean inMixins = false;
            for (String line; (line = reader.readLine()) != null; ) {
                if (line.trim().startsWith("[")) inMixins = line.trim().equals("[[mixins]]");
                Matcher m = CONFIG.matcher(line);
                if (inMixins && m.find()) Mixins.addConfiguration(m.group(1));
            }
        }
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        instrumentation.addTransformer(new MixinAgent(MixinService.transformerFactory.createTransformer()));
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
                            ProtectionDomain protectionDomain, byte[] classfileBuffer) {
        // Only classes under net/minecraft/ reach the mixin transformer, while mixins under
        // NeoForge may also target other classes.
        if (className == null || !className.startsWith("net/minecraft/")) return null;
        String name = className.replace('/', '.');
        try {
            return transformer.transformClassBytes(name, name, classfileBuffer);
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }
}
