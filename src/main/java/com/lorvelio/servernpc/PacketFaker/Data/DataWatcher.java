/*
 * Keyed store of metadata objects that builds a list of the stored values; each key holds at most
 * one value, so adding an existing key replaces its value.
 */
package com.lorvelio.servernpc.PacketFaker.Data;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

public class DataWatcher {

    private Map<String, Object> objectMap;

    public DataWatcher() {
        objectMap = Maps.newHashMap();
    }

    public void add(String key, Object object) {
        if (containsObj(key)) {
            objectMap.replace(key, object);
        } else {
            objectMap.put(key, object);
        }
    }


    public void remove(String key) {
        objectMap.remove(key);
    }

    public boolean containsObj(String key) {
        return objectMap.containsKey(key);
    }


    /**
     * The list follows HashMap iteration order, not insertion order, and is a new copy, so
     * changing it leaves the map untouched.
     */
    public List<Object> build() {
        return Lists.newArrayList(objectMap.values());
    }

}
