/*
 * Entity subclass built with a null world that passes the given id to e and gives empty bodies to
 * its a and b overrides, which take a DataWatcher.a builder or an NBTTagCompound.
 */
package com.lorvelio.servernpc.nms.v1_20_R4.utility;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.syncher.DataWatcher;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;

public class FakeEntity extends Entity {

    public FakeEntity(EntityTypes<?> types, int id) {
        super(types, null);
        this.e(id);
    }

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
