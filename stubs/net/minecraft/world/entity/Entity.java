// Stand-in for the internals of a 1.20.6 server: an entity with its id, UUID, position, rotation
// and watched values. Index 0 of the watched values holds the flags (0x20 invisible, 0x40
// glowing), 2 the custom name, 3 whether it shows. The methods with short names are those the
// plug-in calls: al() id, e(int) set id, ap() watched values, cz() UUID, b(x, y, z, yaw, pitch)
// move, j(boolean) glowing, k(boolean) invisible, b(component) name, o(boolean) name shown.
package net.minecraft.world.entity;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.chat.IChatBaseComponent;
import net.minecraft.network.syncher.DataWatcher;
import net.minecraft.network.syncher.DataWatcherObject;
import net.minecraft.network.syncher.DataWatcherRegistry;
import net.minecraft.world.level.World;

public abstract class Entity {

    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    protected static final DataWatcherObject<Byte> FLAGS = new DataWatcherObject<>(0, DataWatcherRegistry.a);
    private static final DataWatcherObject<Optional<IChatBaseComponent>> CUSTOM_NAME = new DataWatcherObject<>(2, DataWatcherRegistry.OPTIONAL_COMPONENT);
    private static final DataWatcherObject<Boolean> CUSTOM_NAME_VISIBLE = new DataWatcherObject<>(3, DataWatcherRegistry.BOOLEAN);

    private final EntityTypes<?> type;
    private final World level;
    private final DataWatcher entityData;
    private int id = ENTITY_COUNTER.incrementAndGet();
    private UUID uuid = UUID.randomUUID();
    private double x, y, z;
    private float yRot, xRot;

    public Entity(EntityTypes<?> type, World level) {
        this.type = type;
        this.level = level;
        // Defines only flags, custom name and name visibility; the server's entity also defines
        // air supply, pose, silence and more.
        DataWatcher.a builder = new DataWatcher.a()
                .define(FLAGS, (byte) 0)
                .define(CUSTOM_NAME, Optional.empty())
                .define(CUSTOM_NAME_VISIBLE, false);
        a(builder);
        this.entityData = builder.build();
    }

    protected abstract void a(DataWatcher.a builder);

    protected abstract void a(NBTTagCompound compound);

    protected abstract void b(NBTTagCompound compound);

    public int al() {
        return id;
    }

    public void e(int id) {
        this.id = id;
    }

    public DataWatcher ap() {
        return entityData;
    }

    public UUID cz() {
        return uuid;
    }

    protected void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public EntityTypes<?> getType() {
        return type;
    }

    public World getLevel() {
        return level;
    }

    /**
     * Stores yaw and pitch as given; the server's method wraps yaw modulo 360 and clamps pitch to
     * -90..90.
     */
    public void b(double x, double y, double z, float yRot, float xRot) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.yRot = yRot;
        this.xRot = xRot;
    }

    public double locX() {
        return x;
    }

    public double locY() {
        return y;
    }

    public double locZ() {
        return z;
    }

    public float getYRot() {
        return yRot;
    }

    public float getXRot() {
        return xRot;
    }

    protected void setFlag(DataWatcherObject<Byte> flags, int bit, boolean on) {
        byte value = entityData.get(flags);
        entityData.a(flags, (byte) (on ? value | bit : value & ~bit));
    }

    public void j(boolean glowing) {
        setFlag(FLAGS, 0x40, glowing);
    }

    public boolean isGlowing() {
        return (entityData.get(FLAGS) & 0x40) != 0;
    }

    public void k(boolean invisible) {
        setFlag(FLAGS, 0x20, invisible);
    }

    public void b(IChatBaseComponent name) {
        entityData.a(CUSTOM_NAME, Optional.ofNullable(name));
    }

    public void o(boolean visible) {
        entityData.a(CUSTOM_NAME_VISIBLE, visible);
    }
}
