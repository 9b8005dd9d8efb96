// Stand-in for the internals of a 1.20.6 server: a chat text component, here a plain string.
package net.minecraft.network.chat;

public class IChatBaseComponent {

    private final String text;

    private IChatBaseComponent(String text) {
        this.text = text;
    }

    /**
     * A literal component.
     */
    public static IChatBaseComponent b(String text) {
        return new IChatBaseComponent(text);
    }

    public String getString() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }
}
