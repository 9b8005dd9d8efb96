/*
 * Parses the body of a player-info packet from a PacketDataSerializer into an action and a list of
 * PlayerInfoData entries, which callers read back through the two getters after readPacket.
 * readPacket reads the action, then an entry count, then, for each entry, only the fields that
 * action carries. For ADD_PLAYER, readAddPlayer reads the profile and its properties. Each entry
 * is built as an inner instance of the wrapped packet, so that packet must be set before reading.
 */
package com.lorvelio.servernpc.nms.v1_16_R3.utility;

import com.google.common.collect.Lists;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import java.util.List;

import net.minecraft.server.v1_16_R3.EnumGamemode;
import net.minecraft.server.v1_16_R3.IChatBaseComponent;
import net.minecraft.server.v1_16_R3.PacketDataSerializer;
import net.minecraft.server.v1_16_R3.PacketPlayOutPlayerInfo;

public class CustomPacketPlayOutPlayerInfo {

    private final PacketPlayOutPlayerInfo packet;

    /**
     * Only readPacket fills this list and nothing clears it, so a second readPacket call appends
     * its entries after the first set.
     */
    private final List<PacketPlayOutPlayerInfo.PlayerInfoData> playerInfoDataList = Lists.newArrayList();
    private PacketPlayOutPlayerInfo.EnumPlayerInfoAction action;

    public CustomPacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo packet) {
        this.packet = packet;
    }

    /**
     * The reads must run in the order the fields were written, because skipping or reordering one
     * shifts every later field and breaks the rest of the parse.
     */
    public void readPacket(PacketDataSerializer serializer) {
        this.action = serializer.a(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.class);
        int i = serializer.i();

        for (int j = 0; j < i; ++j) {
            // Fields that an action does not carry keep these defaults. An UPDATE_LATENCY entry,
            // for example, ends up with a profile whose name is null, the ping that was read, a
            // null game mode and no display name.
            GameProfile gameprofile = null;
            int ping = 0;
            EnumGamemode gamemode = null;
            IChatBaseComponent displayName = null;
            switch (action) {
                case ADD_PLAYER:
                    // The profile is followed by the game mode, the ping and an optional display
                    // name.
                    gameprofile = readAddPlayer(serializer);
                    gamemode = EnumGamemode.getById(serializer.i());
                    ping = serializer.i();
                    if (serializer.readBoolean()) {
                        displayName = serializer.h();
                    }
                    break;
                case UPDATE_GAME_MODE:
                    gameprofile = new GameProfile(serializer.k(), null);
                    gamemode = EnumGamemode.getById(serializer.i());
                    break;
                case UPDATE_LATENCY:
                    gameprofile = new GameProfile(serializer.k(), null);
                    ping = serializer.i();
                    break;
                case UPDATE_DISPLAY_NAME:
                    gameprofile = new GameProfile(serializer.k(), null);
                    if (serializer.readBoolean()) {
                        displayName = serializer.h();
                    }
                    break;
                case REMOVE_PLAYER:
                    gameprofile = new GameProfile(serializer.k(), null);
                    break;
            }

            playerInfoDataList.add(packet.new PlayerInfoData(gameprofile, ping, gamemode, displayName));

        }
    }

    /**
     * Builds the profile from an id and a name, then reads a property count. For each property it
     * reads a name, a value and a flag: a true flag adds a Property with a signature, a false flag
     * adds one without.
     */
    private GameProfile readAddPlayer(PacketDataSerializer serializer) {
        GameProfile gameprofile = new GameProfile(serializer.k(), serializer.e(16));
        int k = serializer.i();

        for (int l = 0; l < k; ++l) {
            String s = serializer.e(32767);
            String s1 = serializer.e(32767);
            if (serializer.readBoolean()) {
                gameprofile.getProperties().put(s, new Property(s, s1, serializer.e(32767)));
            } else {
                gameprofile.getProperties().put(s, new Property(s, s1));
            }
        }
        return gameprofile;
    }

    public List<PacketPlayOutPlayerInfo.PlayerInfoData> getPlayerInfoDataList() {
        return playerInfoDataList;
    }

    public PacketPlayOutPlayerInfo.EnumPlayerInfoAction getAction() {
        return action;
    }
}
