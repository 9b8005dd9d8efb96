/*
 * Holds one player's teleport time and the NPCs whose name tags are hidden for that player, so
 * later checks can ask about both.
 */
package com.lorvelio.servernpc.utils.player;

import com.google.common.collect.Lists;
import com.lorvelio.npcapi.entities.SnakeNPC;
import lombok.AllArgsConstructor;
import lombok.Data;

import java.util.List;
import java.util.UUID;

@Data
@AllArgsConstructor
public class NPCSpawn {

    private UUID uuid;
    private Long teleported;
    private List<SnakeNPC> entities;

    public NPCSpawn(UUID uuid) {
        this.uuid = uuid;
        // The cooldown clock starts at construction; the all-arguments constructor sets it from
        // its caller instead.
        this.teleported = System.currentTimeMillis();
        this.entities = Lists.newArrayList();
    }

    // True once at least one second has passed since the teleport
    public boolean hasCool() {
        // Integer division floors, so 999 ms gives 0 (false) and 1000 ms gives 1 (true).
        long seconds = (System.currentTimeMillis() - teleported) / 1000;
        return seconds >= 1;
    }

    public void hideNameTag(SnakeNPC snakeNPC) {
        // Duplicates are not checked, so hiding twice and clearing once leaves the NPC hidden.
        entities.add(snakeNPC);
    }

    public void clearNameTag(SnakeNPC snakeNPC) {
        entities.remove(snakeNPC);
    }

    public boolean hasNameTag(SnakeNPC snakeNPC) {
        // The result is inverted: true means the NPC is not in the hidden list.
        return !entities.contains(snakeNPC);
    }

}
