/*
 * Holds per-player state keyed by a UUID; Lombok @Data generates accessors, equals, hashCode and
 * toString over all five fields.
 */
package com.lorvelio.servernpc.utils.player;

import com.lorvelio.npcapi.entities.SnakeNPC;
import com.lorvelio.servernpc.utils.player.utilities.ActionLine;
import com.lorvelio.servernpc.utils.player.utilities.HoloLine;
import lombok.Data;

import java.util.UUID;

@Data
public class GamePlayer {

    private UUID uuid;
    private SnakeNPC snakeNPC;
    private boolean skinChange;
    private HoloLine holoLine;
    private ActionLine actionLine;

    /**
     * Only the UUID is set here, so the NPC and both lines start null and skinChange false.
     */
    public GamePlayer(UUID uuid) {
        this.uuid = uuid;
    }
}
