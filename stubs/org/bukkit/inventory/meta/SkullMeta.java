// Stand-in for the Bukkit API of a 1.20.6 server: the meta of a player head, with the profile
// whose skin it shows.
package org.bukkit.inventory.meta;

import java.util.Map;

import org.bukkit.profile.PlayerProfile;

public class SkullMeta extends ItemMeta {

    private PlayerProfile ownerProfile;

    public PlayerProfile getOwnerProfile() {
        return ownerProfile;
    }

    public void setOwnerProfile(PlayerProfile profile) {
        this.ownerProfile = profile;
    }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> map = super.serialize();
        // Bukkit serializes the whole profile under skull-owner instead.
        if (ownerProfile != null && ownerProfile.getTextures().getSkin() != null) map.put("skin", ownerProfile.getTextures().getSkin().toString());
        return map;
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj) && java.util.Objects.equals(skin(this), skin((SkullMeta) obj));
    }

    private static Object skin(SkullMeta meta) {
        return meta.ownerProfile == null ? null : meta.ownerProfile.getTextures().getSkin();
    }
}
