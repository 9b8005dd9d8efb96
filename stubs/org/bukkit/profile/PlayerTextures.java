// Stand-in for the Bukkit API of a 1.20.6 server: the skin of a player profile.
package org.bukkit.profile;

import java.net.URL;

/**
 * Only the skin is kept here; Bukkit's interface also covers cape, skin model and signing.
 */
public interface PlayerTextures {

    URL getSkin();

    void setSkin(URL skin);
}
