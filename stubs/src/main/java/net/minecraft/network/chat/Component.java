// Stand-in for Minecraft's Component (see README): text only; getString gives all of it.
package net.minecraft.network.chat;

public interface Component {
    String getString();

    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }
}
