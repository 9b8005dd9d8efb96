// Stand-in for the internals of a 1.20.6 server: a player's signed chat session; fake players
// have none.
package net.minecraft.network.chat;

public class RemoteChatSession {

    public static class a {
    }

    public a a() {
        return new a();
    }
}
