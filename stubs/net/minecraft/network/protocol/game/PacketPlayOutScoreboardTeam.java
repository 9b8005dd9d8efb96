// Stand-in for the internals of a 1.20.6 server: creates (mode 0) or changes a scoreboard team on
// the client; the team's colour is the glow colour of its members.
package net.minecraft.network.protocol.game;

import java.util.List;

import net.minecraft.network.protocol.Packet;

public class PacketPlayOutScoreboardTeam implements Packet<PacketListenerPlayOut> {

    private final String name, prefix, suffix, color, nameTagVisibility;
    private final int mode;
    private final List<String> players;

    public PacketPlayOutScoreboardTeam(String name, int mode, String prefix, String suffix, String color, String nameTagVisibility, List<String> players) {
        this.name = name;
        this.mode = mode;
        this.prefix = prefix;
        this.suffix = suffix;
        this.color = color;
        this.nameTagVisibility = nameTagVisibility;
        this.players = List.copyOf(players);
    }

    @Override
    public String toString() {
        return "Team{name=" + name + ", mode=" + mode + ", prefix=" + prefix + ", suffix=" + suffix + ", color=" + color
                + ", nameTagVisibility=" + nameTagVisibility + ", players=" + players + "}";
    }
}
