// Stand-in for the internals of a 1.20.6 server: an NBT compound, the form entities are saved in.
package net.minecraft.nbt;

public class NBTTagCompound {
}
