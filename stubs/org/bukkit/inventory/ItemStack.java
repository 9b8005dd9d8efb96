// Stand-in for the Bukkit API of a 1.20.6 server: a stack of items, stored in configurations as
// its type, amount and meta.
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack implements ConfigurationSerializable, Cloneable {

    private Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public void setType(Material type) {
        this.type = type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public boolean hasItemMeta() {
        return meta != null && !meta.equals(newMeta());
    }

    /**
     * A copy of the meta; air has none.
     */
    public ItemMeta getItemMeta() {
        if (type == Material.AIR) return null;
        return meta == null ? newMeta() : meta.clone();
    }

    protected ItemMeta newMeta() {
        return ItemMetas.forType(type);
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        this.meta = itemMeta == null ? null : itemMeta.clone();
        // Always reports success; Bukkit's setItemMeta can return false when the meta cannot be
        // applied to the item's type.
        return true;
    }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("type", type.name());
        if (amount != 1) map.put("amount", amount);
        if (hasItemMeta()) map.put("meta", meta.serialize());
        return map;
    }

    @SuppressWarnings("unchecked")
    public static ItemStack deserialize(Map<String, Object> args) {
        ItemStack item = new ItemStack(Material.valueOf((String) args.get("type")), (int) args.getOrDefault("amount", 1));
        if (args.containsKey("meta")) {
            ItemMeta meta = item.newMeta();
            meta.deserialize((Map<String, Object>) args.get("meta"));
            item.setItemMeta(meta);
        }
        return item;
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack item = (ItemStack) super.clone();
            item.meta = meta == null ? null : meta.clone();
            return item;
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ItemStack)) return false;
        ItemStack o = (ItemStack) obj;
        return type == o.type && amount == o.amount && hasItemMeta() == o.hasItemMeta() && (!hasItemMeta() || meta.equals(o.meta));
    }

    @Override
    public int hashCode() {
        // Hashes only type and amount, so equal stacks still hash alike; Bukkit's hash also covers
        // the meta.
        return Objects.hash(type, amount);
    }

    @Override
    public String toString() {
        return type + (amount != 1 ? " x" + amount : "") + (hasItemMeta() && meta.hasDisplayName() ? " \"" + meta.getDisplayName() + "\"" : "");
    }
}
