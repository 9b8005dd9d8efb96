// Stand-in for the internals of a 1.20.6 server (ServerPlayer): a player entity with its profile.
// c is its connection (none for a fake player), e its game mode; gb() its profile, O_() its name
// in the player list, ab() its chat session. Index 17 of its watched values holds the skin layers.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.IChatBaseComponent;
import net.minecraft.network.chat.RemoteChatSession;
import net.minecraft.network.syncher.DataWatcher;
import net.minecraft.network.syncher.DataWatcherObject;
import net.minecraft.network.syncher.DataWatcherRegistry;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.PlayerConnection;
import net.minecraft.world.entity.EntityLiving;
import net.minecraft.world.entity.EntityTypes;

public class EntityPlayer extends EntityLiving {

    private static final DataWatcherObject<Byte> SKIN_LAYERS = new DataWatcherObject<>(17, DataWatcherRegistry.a);

    public PlayerConnection c;
    public final PlayerInteractManager e = new PlayerInteractManager();
    private final GameProfile profile;

    /**
     * The server and client settings are ignored in this stub; the server's player keeps both.
     */
    public EntityPlayer(MinecraftServer server, WorldServer level, GameProfile profile, ClientInformation information) {
        super(EntityTypes.PLAYER, level);
        this.profile = profile;
        setUUID(profile.getId());
    }

    @Override
    protected void a(DataWatcher.a builder) {
        builder.define(SKIN_LAYERS, (byte) 0);
    }

    public GameProfile gb() {
        return profile;
    }

    public IChatBaseComponent O_() {
        return null;
    }

    public RemoteChatSession ab() {
        return null;
    }
}
