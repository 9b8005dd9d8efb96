/*
 * Pairs a player UUID with an NPC UUID, and Lombok supplies the constructor, accessors and
 * equality.
 */
package com.lorvelio.servernpc.utils.player.utilities;

import java.util.UUID;
import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class CDPlayer {

    private UUID playerUUID;
    private UUID npcUUID;
}
