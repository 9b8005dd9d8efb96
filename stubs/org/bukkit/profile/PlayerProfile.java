// Stand-in for the Bukkit API of a 1.20.6 server: a player profile with its textures.
package org.bukkit.profile;

import java.net.URL;
import java.util.UUID;

public class PlayerProfile {

    private final UUID uniqueId;
    private URL skin;
    private final PlayerTextures textures = new PlayerTextures() {
        @Override
        public URL getSkin() {
            return skin;
        }

        @Override
        public void setSkin(URL url) {
            skin = url;
        }
    };

    /**
     * No name is kept here, unlike Bukkit's profile, which also carries a player name.
     */
    public PlayerProfile(UUID uniqueId) {
        this.uniqueId = uniqueId;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public PlayerTextures getTextures() {
        return textures;
    }
}
