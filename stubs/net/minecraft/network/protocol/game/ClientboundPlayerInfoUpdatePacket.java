// Stand-in for the internals of a 1.20.6 server: adds or updates profiles in the client's player
// list; a player entity shows with the skin its entry's profile carries. a is the action, b an
// entry (profile id, profile, listed, latency, game mode, display name, chat session).
package net.minecraft.network.protocol.game;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.network.chat.IChatBaseComponent;
import net.minecraft.network.chat.RemoteChatSession;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.EntityPlayer;
import net.minecraft.world.level.EnumGamemode;

public class ClientboundPlayerInfoUpdatePacket implements Packet<PacketListenerPlayOut> {

    public enum a {
        a, b, c, d, e, f
    }

    public record b(UUID a, GameProfile b, boolean c, int d, EnumGamemode e, IChatBaseComponent f, RemoteChatSession.a g) {
    }

    private final EnumSet<a> actions;
    private List<b> entries;

    public ClientboundPlayerInfoUpdatePacket(EnumSet<a> actions, Collection<EntityPlayer> players) {
        this.actions = actions;
        this.entries = new ArrayList<>();
        for (EntityPlayer player : players) {
            // Latency is fixed at 0 and the chat session left null; the server takes both from the
            // player.
            entries.add(new b(player.cz(), player.gb(), true, 0, player.e.b(), player.O_(), null));
        }
    }

    public EnumSet<a> b() {
        return actions;
    }

    public List<b> e() {
        return entries;
    }

    @Override
    public String toString() {
        return "PlayerInfoUpdate{actions=" + actions + ", " + entries.stream().map(entry -> {
            Property textures = entry.b().getProperties().get("textures").stream().findFirst().orElse(null);
            return "profile=" + entry.b().getName() + " " + entry.a() + ", listed=" + entry.c()
                    + (textures == null ? ", no skin" : ", texture=" + textures.value() + ", signature=" + textures.signature());
        }).collect(Collectors.joining("; ")) + "}";
    }
}
