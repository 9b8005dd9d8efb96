// Stand-in for the Bukkit API of a 1.20.6 server: a villager, with its profession and type.
package org.bukkit.entity;

public interface Villager extends Ageable {

    enum Profession {
        NONE, ARMORER, BUTCHER, CARTOGRAPHER, CLERIC, FARMER, FISHERMAN, FLETCHER, LEATHERWORKER,
        LIBRARIAN, MASON, NITWIT, SHEPHERD, TOOLSMITH, WEAPONSMITH
    }

    enum Type {
        DESERT, JUNGLE, PLAINS, SAVANNA, SNOW, SWAMP, TAIGA
    }

    Profession getProfession();

    void setProfession(Profession profession);

    Type getVillagerType();

    void setVillagerType(Type type);
}
