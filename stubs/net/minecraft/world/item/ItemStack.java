// Stand-in for the internals of a 1.20.6 server: the server's copy of an item stack.
package net.minecraft.world.item;

public class ItemStack {

    private final String description;

    public ItemStack(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        return description;
    }
}
