/*
 * Fetches the data watcher of a wrapped NMS player entity by reflection and, at construction,
 * writes one skin-related value into it, choosing the call by the server version string. The
 * watcher and its runtime class are kept so callers can reuse them.
 */
package com.lorvelio.servernpc.PacketFaker.Data;

import com.lorvelio.servernpc.NPC.Utilities.PersonPacketData;
import com.lorvelio.servernpc.PacketFaker.Entities.EntityPlayer;
import com.lorvelio.servernpc.Utils.Statics;
import lombok.SneakyThrows;

public class NPCDataWatcher {

    private Class<?> mainClass;
    private Object watcher;

    @SneakyThrows
    public NPCDataWatcher(EntityPlayer player, PersonPacketData data)

    {
        // Reflection failures are rethrown unchecked by @SneakyThrows, so the constructor fails
        // instead of leaving watcher null.
        watcher = player.getEntityClass().getMethod("getDataWatcher").invoke(player.getEntity());
        mainClass = watcher.getClass();

        // Version strings containing v1_8 use the index-based watch(int, Object) call; every other
        // version goes through a DataWatcherObject built from the skin type and the registry
        // serializer.
        if (Statics.version.contains("v1_8")) {
            watcher.getClass().getMethod("watch", int.class, Object.class).invoke(watcher, 10, (byte) 127);
        } else {
            Class<?> dataWatcherRegistry = Statics.getNMS("DataWatcherRegistry");
            // Getting the field: a of the DataWatcherRegistry
            Object serializer = dataWatcherRegistry.getField("a").get(dataWatcherRegistry);

            //Creating the datawatcherObject

            Object DataWatcherObject = Statics.getNMS("DataWatcherObject").getConstructor(int.class, Statics.getNMS("DataWatcherSerializer"))
                    .newInstance(data.getSkinType(), serializer);

            //Setting the skin byte on the skin data slot.
            watcher.getClass().getMethod("set", DataWatcherObject.getClass(), Object.class).invoke(watcher, DataWatcherObject, data.getSkinByte());
        }
    }

    public Class<?> getMainClass() {
        return mainClass;
    }

    public Object getWatcher() {
        return watcher;
    }


}
