/*
 * Holds per-staff editing state, where only the UUID is set at construction.
 */
package com.lorvelio.servernpc.utils.player;

import com.lorvelio.npcapi.entities.SnakeNPC;
import com.lorvelio.servernpc.utils.player.utilities.ActionLine;
import com.lorvelio.servernpc.utils.player.utilities.HoloLine;
import lombok.Data;

import java.util.UUID;

@Data
public class StaffPlayer {

    private UUID uuid;
    private SnakeNPC snakeNPC;
    private boolean skinChange;
    private HoloLine holoLine;
    private ActionLine actionLine;

    /**
     * The NPC, hologram and action fields start as null and the skin flag as false until their
     * Lombok setters run.
     */
    public StaffPlayer(UUID uniqueId) {
        this.uuid = uniqueId;
    }
}
