// Stand-in for the internals of a 1.20.6 server: an armour stand. Index 15 of its watched values
// holds its flags (0x01 small, 0x04 arms, 0x10 marker): a(boolean) arms, t(boolean) small,
// u(boolean) marker.
package net.minecraft.world.entity.decoration;

import net.minecraft.network.syncher.DataWatcher;
import net.minecraft.network.syncher.DataWatcherObject;
import net.minecraft.network.syncher.DataWatcherRegistry;
import net.minecraft.world.entity.EntityLiving;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.level.World;

public class EntityArmorStand extends EntityLiving {

    private static final DataWatcherObject<Byte> CLIENT_FLAGS = new DataWatcherObject<>(15, DataWatcherRegistry.a);

    public EntityArmorStand(World level, double x, double y, double z) {
        super(EntityTypes.ARMOR_STAND, level);
        b(x, y, z, 0, 0);
    }

    @Override
    protected void a(DataWatcher.a builder) {
        builder.define(CLIENT_FLAGS, (byte) 0);
    }

    public void a(boolean arms) {
        setFlag(CLIENT_FLAGS, 0x04, arms);
    }

    public void t(boolean small) {
        setFlag(CLIENT_FLAGS, 0x01, small);
    }

    public void u(boolean marker) {
        setFlag(CLIENT_FLAGS, 0x10, marker);
    }
}
