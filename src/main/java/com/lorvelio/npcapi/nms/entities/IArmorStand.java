package com.lorvelio.npcapi.nms.entities;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * An armour stand that exists only on the clients it is rendered to.
 */
public interface IArmorStand {

    /**
     * No server entity exists, so each player is sent the stand separately and needs its own
     * destroyTo.
     */
    void renderTo(Player player);

    void destroyTo(Player player);

    void updateTo(Player player);

    void setInvisible(boolean invisible);

    void setArms(boolean arms);

    void setSmall(boolean small);

    void setMarker(boolean marker);

    void setCustomName(String customName);

    void setCustomNameVisible(boolean visible);

    Location getLocation();

    String getOriginalName();

    void setOriginalName(String originalName);

    int getEntityID();
}
