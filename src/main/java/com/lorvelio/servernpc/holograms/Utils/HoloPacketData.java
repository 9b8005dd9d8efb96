/*
 * Holds, for each server version from 1.8 to 1.16, eight strings used as member names when
 * hologram packets are handled, one string per getter. The rows differ only where the server
 * internals differ. 1.8 has its own set, 1.9 differs from 1.10 only in the watch-update entry, and
 * 1.16 changes only the chat-component entry.
 */
package com.lorvelio.servernpc.Holograms.Utils;

public enum HoloPacketData {

    v1_8("n","e","b","a","b","c","b","d"),
    v1_9("setMarker","f","b","a","a","b","b","d"),
    v1_10("setMarker","g","b","a","a","b","b","d"),
    v1_11("setMarker","g","b","a","a","b","b","d"),
    v1_12("setMarker","g","b","a","a","b","b","d"),
    v1_13("setMarker","g","b","a","a","b","b","d"),
    v1_14("setMarker","g","b","a","a","b","b","d"),
    v1_15("setMarker","g","b","a","a","b","b","d"),
    v1_16("setMarker","g","b","a","a","b","e","d");
    /**
     * Each field is set once by the constructor and is read only through its getter.
     */
    private String markerName;
    private String watchUpdate;
    private String watchList;
    private String watchItem;
    private String watchItemID;
    private String watchObjectName;
    private String chatComponent;
    private String cloneWatcherItem;

    public String getMarkerName() {
        return markerName;
    }
    public String getWatchUpdate() {
        return watchUpdate;
    }

    public String getWatchList() {
        return watchList;
    }

    public String getWatchItem() {
        return watchItem;
    }

    public String getWatchItemID() {
        return watchItemID;
    }

    public String getWatchObjectName() {
        return watchObjectName;
    }

    public String getChatComponent() {
        return chatComponent;
    }

    public String getCloneWatcherItem() {
        return cloneWatcherItem;
    }

    /**
     * Argument order matches the constant rows above, so each column feeds the same getter:
     * marker, watch update, watch list, watch item, watch item ID, watch object name, chat
     * component, clone watcher item.
     */
    HoloPacketData(String markerName, String watchUpdate, String watchList, String watchItem, String watchItemID, String watchObjectName, String chatComponent, String cloneWatcherItem) {
        this.markerName = markerName;
        this.watchUpdate = watchUpdate;
        this.watchList = watchList;
        this.watchItem = watchItem;
        this.watchItemID = watchItemID;
        this.watchObjectName = watchObjectName;
        this.chatComponent = chatComponent;
        this.cloneWatcherItem = cloneWatcherItem;
    }
}
