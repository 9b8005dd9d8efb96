package com.lorvelio.servernpc.utils.labymod;

import java.util.concurrent.ThreadLocalRandom;

/**
 * The LabyMod emotes an NPC can play, with the ids the LabyMod client knows them by.
 */
public enum LabyEmotes {
    /**
     * The ids are not consecutive, and each must stay the one the client knows.
     */
    BACKFLIP(2),
    DAB(3),
    HELLO(4),
    BOW_THANKS(5),
    HYPE(6),
    ZOMBIE(11),
    HULA_HOOP(13),
    FACEPALM(15),
    SALUTE(20),
    HANDSTAND(31),
    KARATE(37),
    MOON_WALK(38),
    THE_FLOSS(49),
    WAVE(55);

    private final int emoteID;

    LabyEmotes(int emoteID) {
        this.emoteID = emoteID;
    }

    public int getEmoteID() {
        return emoteID;
    }

    public static LabyEmotes randomEmote() {
        // Each constant is equally likely; values() makes a new array on every call.
        return values()[ThreadLocalRandom.current().nextInt(values().length)];
    }

    /**
     * The emote of that constant name, or null.
     */
    public static LabyEmotes findByName(String name) {
        for (LabyEmotes emote : values()) {
            // The match is exact and case-sensitive, so "dab" gives null.
            if (emote.name().equals(name)) return emote;
        }
        return null;
    }
}
