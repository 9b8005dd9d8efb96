// Stand-in for the Bukkit API of a 1.20.6 server: the entity types an NPC can take.
package org.bukkit.entity;

public enum EntityType {
    ARMOR_STAND, BAT, BLAZE, CAT, CHICKEN, COW, CREEPER, ENDERMAN, FOX, HORSE, IRON_GOLEM,
    MAGMA_CUBE, MOOSHROOM, OCELOT, PIG, PLAYER, RABBIT, SHEEP, SKELETON, SLIME, SPIDER, VILLAGER,
    WITCH, WOLF, ZOMBIE
}
