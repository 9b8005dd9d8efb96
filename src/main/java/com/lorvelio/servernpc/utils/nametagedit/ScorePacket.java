package com.lorvelio.servernpc.utils.nametagedit;

import com.lorvelio.servernpc.ServerNPC;

import java.util.List;

import net.minecraft.network.protocol.game.PacketPlayOutScoreboardTeam;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

/**
 * A scoreboard team sent to one player: its members show the prefix and suffix, glow in the team
 * colour, and show their name tags only when nameTag is true.
 */
public class ScorePacket {

    private final String name, prefix, suffix;
    private final int mode;
    private final List<String> members;
    private final ChatColor color;
    private final boolean nameTag;

    /**
     * The members list is kept, not copied, so changes to it before send go out in the packet.
     */
    public ScorePacket(String name, String prefix, String suffix, int mode, List<String> members, ChatColor color, boolean nameTag) {
        this.name = name;
        this.prefix = prefix;
        this.suffix = suffix;
        this.mode = mode;
        this.members = members;
        this.color = color;
        this.nameTag = nameTag;
    }

    public void send(Player player) {
        ServerNPC.getInstance().getEntityCreator().sendPacket(player,
                new PacketPlayOutScoreboardTeam(name, mode, prefix, suffix, color.name(), nameTag ? "always" : "never", members));
    }
}
