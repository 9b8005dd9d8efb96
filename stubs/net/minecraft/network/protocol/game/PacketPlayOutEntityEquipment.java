// Stand-in for the internals of a 1.20.6 server: the items an entity wears and holds.
package net.minecraft.network.protocol.game;

import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.EnumItemSlot;
import net.minecraft.world.item.ItemStack;

public class PacketPlayOutEntityEquipment implements Packet<PacketListenerPlayOut> {

    private final int id;
    private final List<Pair<EnumItemSlot, ItemStack>> slots;

    public PacketPlayOutEntityEquipment(int id, List<Pair<EnumItemSlot, ItemStack>> slots) {
        this.id = id;
        this.slots = new ArrayList<>(slots);
    }

    public int getId() {
        return id;
    }

    public List<Pair<EnumItemSlot, ItemStack>> getSlots() {
        return slots;
    }

    @Override
    public String toString() {
        return "Equipment{id=" + id + ", " + slots.stream().map(pair -> pair.getFirst() + "=" + pair.getSecond()).collect(Collectors.joining(", ")) + "}";
    }
}
