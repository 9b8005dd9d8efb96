/*
 * Sends a single player a scoreboard team packet that places an NPC in a freshly named team. The
 * team's prefix, suffix and glow color therefore apply only for that viewer. Each call creates a
 * new random team name rather than reusing one.
 */
package com.lorvelio.servernpc.managers;

import com.google.common.collect.Lists;
import com.lorvelio.npcapi.entities.SnakeNPC;
import com.lorvelio.npcapi.enums.NPCType;
import com.lorvelio.servernpc.utils.Console;
import com.lorvelio.servernpc.utils.Lang;
import com.lorvelio.servernpc.utils.Statics;
import com.lorvelio.servernpc.utils.nametagedit.ScorePacket;

import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

public class TeamManager {


    public static void setTeam(SnakeNPC npc, Player player) {
        int max = 7;
        max = Math.min(npc.getDisplayName().length(), max);
        boolean glowing = npc.getSettings().getGlowingSettings().isGlowing();
        ChatColor color = npc.getSettings().getGlowingSettings().getColor(player);
        // Takes up to 7 characters of the display name and adds 7 random characters. For example,
        // "Blacksmith" becomes "Blacksm" plus 7 random characters (14 in all), and "Bob" gives 10.
        String name = npc.getDisplayName().substring(0, max) + Statics.randomString(7, true, true);

        Console.debug(String.format("TeamName(%s) Size=%s", npc.getDisplayName(), name.length()));

        // The viewer's glow color is added to the prefix only when glowing is enabled, though the
        // color itself is always passed to the packet.
        String prefix = String.format("%s%s", Lang.SCOREBOARD_PREFIX, glowing ? color : "");
        String suffix = Lang.SCOREBOARD_SUFFIX;

        List<String> list = Lists.newArrayList();

        // Player NPCs join by display name and mob NPCs by UUID string. Other types leave the
        // member list empty.
        if (npc.getType() == NPCType.PLAYER) {
            list.add(npc.getDisplayName());
        } else if (npc.getType() == NPCType.MOB) {
            list.add(npc.getUUID().toString());
        }

        new ScorePacket(
                name,
                Statics.color(prefix),
                Statics.color(suffix),
                0,
                list,
                color,
                false
        ).send(player);
    }

}
