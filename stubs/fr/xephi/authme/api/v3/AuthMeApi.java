// Stand-in for the AuthMe plug-in's API: which players are logged in. A sign-in service is not
// rebuilt here: a player is logged in after /login (any password) or forceLogin, until they leave.
package fr.xephi.authme.api.v3;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

public class AuthMeApi {

    private static final AuthMeApi INSTANCE = new AuthMeApi();
    /**
     * Keyed by UUID here; AuthMe's cache keys players by lower-case name.
     */
    private final Set<UUID> loggedIn = ConcurrentHashMap.newKeySet();

    public static AuthMeApi getInstance() {
        return INSTANCE;
    }

    public boolean isAuthenticated(Player player) {
        return loggedIn.contains(player.getUniqueId());
    }

    public void forceLogin(Player player) {
        loggedIn.add(player.getUniqueId());
    }

    public void forceLogout(Player player) {
        loggedIn.remove(player.getUniqueId());
    }
}
