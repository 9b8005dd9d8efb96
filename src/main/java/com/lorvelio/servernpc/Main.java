/*
 * Deprecated static entry point that returns the plugin's API object from ServerNPC.getAPI.
 */
package com.lorvelio.servernpc;

import com.lorvelio.servernpc.API.ServerNPCAPI;

public class Main {


    @Deprecated
    public static ServerNPCAPI getAPI() {
        return ServerNPC.getAPI();
    }

}
