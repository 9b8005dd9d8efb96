// Stand-in for the mobs of a 1.20.6 server: one class serves every mob type an NPC can take, and
// writes each option to the handle's watched values as the game does: 16 baby (or a slime's
// size), 17 a sheep's wool colour, 18 a villager's type and profession, 21 a wolf's anger time.
package org.bukkit.craftbukkit.v1_20_R4.entity;

import net.minecraft.network.syncher.DataWatcherObject;
import net.minecraft.network.syncher.DataWatcherRegistry;
import net.minecraft.world.entity.EntityLiving;

import org.bukkit.DyeColor;
import org.bukkit.craftbukkit.v1_20_R4.CraftWorld;
import org.bukkit.entity.Chicken;
import org.bukkit.entity.Cow;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Horse;
import org.bukkit.entity.MushroomCow;
import org.bukkit.entity.Ocelot;
import org.bukkit.entity.Pig;
import org.bukkit.entity.Rabbit;
import org.bukkit.entity.Sheep;
import org.bukkit.entity.Slime;
import org.bukkit.entity.Villager;
import org.bukkit.entity.Wolf;

/**
 * One class stands in for every mob interface here, keeping each option in the handle's watched
 * values, while the real server has a separate class for each mob type.
 */
public class CraftMob extends CraftEntity implements Villager, Pig, Sheep, Cow, MushroomCow, Ocelot, Chicken, Wolf, Horse, Rabbit, Slime {

    private static final DataWatcherObject<Boolean> BABY = new DataWatcherObject<>(16, DataWatcherRegistry.BOOLEAN);
    private static final DataWatcherObject<Integer> SIZE = new DataWatcherObject<>(16, DataWatcherRegistry.INT);
    private static final DataWatcherObject<Byte> WOOL = new DataWatcherObject<>(17, DataWatcherRegistry.a);
    private static final DataWatcherObject<String> VILLAGER_DATA = new DataWatcherObject<>(18, DataWatcherRegistry.STRING);
    private static final DataWatcherObject<Integer> ANGER_TIME = new DataWatcherObject<>(21, DataWatcherRegistry.INT);

    private Profession profession = Profession.NONE;
    private Type villagerType = Type.PLAINS;

    public CraftMob(EntityLiving handle, CraftWorld world, EntityType type) {
        super(handle, world, type);
    }

    @Override
    public boolean isAdult() {
        return !Boolean.TRUE.equals(handle.ap().get(BABY));
    }

    @Override
    public void setBaby() {
        handle.ap().a(BABY, true);
    }

    @Override
    public void setAdult() {
        handle.ap().a(BABY, false);
    }

    @Override
    public Profession getProfession() {
        return profession;
    }

    @Override
    public void setProfession(Profession profession) {
        this.profession = profession;
        handle.ap().a(VILLAGER_DATA, villagerType.name().toLowerCase() + ":" + profession.name().toLowerCase());
    }

    @Override
    public Type getVillagerType() {
        return villagerType;
    }

    @Override
    public void setVillagerType(Type type) {
        this.villagerType = type;
        handle.ap().a(VILLAGER_DATA, villagerType.name().toLowerCase() + ":" + profession.name().toLowerCase());
    }

    @Override
    public DyeColor getColor() {
        Byte wool = handle.ap().get(WOOL);
        return DyeColor.values()[wool == null ? 0 : wool & 0x0F];
    }

    @Override
    public void setColor(DyeColor color) {
        handle.ap().a(WOOL, (byte) color.ordinal());
    }

    @Override
    public boolean isAngry() {
        Integer time = handle.ap().get(ANGER_TIME);
        return time != null && time > 0;
    }

    @Override
    public void setAngry(boolean angry) {
        // Anger is always 400 ticks here, while the real wolf starts its anger timer with a random
        // length.
        handle.ap().a(ANGER_TIME, angry ? 400 : 0);
    }

    @Override
    public int getSize() {
        Integer size = handle.ap().get(SIZE);
        return size == null ? 1 : size;
    }

    @Override
    public void setSize(int size) {
        handle.ap().a(SIZE, size);
    }
}
