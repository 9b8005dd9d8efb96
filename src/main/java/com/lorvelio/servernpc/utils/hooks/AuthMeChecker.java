/*
 * Reports whether a player has authenticated by asking the AuthMe API singleton.
 */
package com.lorvelio.servernpc.utils.hooks;

import fr.xephi.authme.api.v3.AuthMeApi;

import org.bukkit.entity.Player;

public class AuthMeChecker {

    public boolean isLogged(Player player) {
        return AuthMeApi.getInstance().isAuthenticated(player);
    }

}
