// Stand-in for the internals of a 1.20.6 server: a living entity, the handle of every mob.
package net.minecraft.world.entity;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.syncher.DataWatcher;
import net.minecraft.world.level.World;

public class EntityLiving extends Entity {

    public EntityLiving(EntityTypes<?> type, World level) {
        super(type, level);
    }

    /**
     * Defines nothing here; the server's living entity adds health and other values.
     */
    @Override
    protected void a(DataWatcher.a builder) {
    }

    @Override
    protected void a(NBTTagCompound compound) {
    }

    @Override
    protected void b(NBTTagCompound compound) {
    }
}
