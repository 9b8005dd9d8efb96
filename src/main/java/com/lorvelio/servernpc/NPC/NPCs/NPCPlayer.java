/*
 * Shows a fake player NPC whose skin is worked out separately for each viewer. show marks the
 * viewer in renderQueue and expands skinName through PlaceholderAPI. It then either clones the
 * viewer's own profile or fetches SkinData through an asynchronous callback and caches it per
 * viewer UUID. showNPC rebuilds the one shared profile and entity and hands the spawn packets to a
 * queue task, then moves the viewer from renderQueue to rendered. After the first fetch, a new
 * fetch happens only when 60 seconds have passed since timeToReset, and that timer is shared by
 * all viewers.
 */
package com.lorvelio.servernpc.NPC.NPCs;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.lorvelio.servernpc.Events.NPCDespawnEvent;
import com.lorvelio.servernpc.Holograms.SnakeHologram;
import com.lorvelio.servernpc.NPC.Engine.PersonAccessor;
import com.lorvelio.servernpc.NPC.SnakeNPC;
import com.lorvelio.servernpc.NPC.Utilities.NPCSettings;
import com.lorvelio.servernpc.Packets.Queue.PacketSenderQueueTask;
import com.lorvelio.servernpc.Packets.Queue.SnakePacketQueue;
import com.lorvelio.servernpc.Packets.SnakePacket;
import com.lorvelio.servernpc.ServerNPC;
import com.lorvelio.servernpc.Skins.SkinData;
import com.lorvelio.servernpc.Skins.SkinUtils;
import com.lorvelio.servernpc.Utils.Console;
import com.lorvelio.servernpc.Utils.PacketHelper;
import com.lorvelio.servernpc.Utils.Statics;
import com.lorvelio.servernpc.Utils.Throws.InvalidCharacterException;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nullable;

import lombok.SneakyThrows;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.spigotmc.SpigotConfig;

public class NPCPlayer extends PersonAccessor implements SnakeNPC {

    private ServerNPC plugin;

    // Players being viewed
    private List<UUID> rendered;
    /**
     * Viewers whose spawn is still in progress; show returns early while a viewer is listed here,
     * so a second call before showNPC runs does not spawn twice.
     */
    private List<UUID> renderQueue;

    // Skins variables
    private Map<UUID, SkinData> uuidSkinCached;
    /**
     * Raw skin setting, which may hold placeholders that are resolved for each viewer in show.
     */
    private String skinName;
    /**
     * Time of the last timed refresh, starting at construction; it is one value for the whole NPC,
     * not one per viewer.
     */
    private Instant timeToReset;

    // Looking check
    private boolean isLooking = false;
    /**
     * Stays true until the first getSkin callback finishes, so every show before that does its own
     * fetch.
     */
    private boolean firstHook = true;

    public NPCPlayer(ServerNPC plugin, String name, UUID entity, NPCSettings settings, String skin, Location location, @Nullable SnakeHologram hologram) {
        // No skin is passed because it is chosen per viewer. Math.random()*1000 lies in [0,1000),
        // so ceil gives 0..1000 and the id is 2000..3000.
        super(plugin, name, entity, null, location, settings, hologram, (int) Math.ceil((Math.random() * 1000)) + 2000);
        plugin.getNpcManager().addSnakeNPC(this);
        this.plugin = plugin;

        this.skinName = skin;
        this.rendered = Lists.newArrayList();
        this.renderQueue = Lists.newArrayList();
        this.timeToReset = Instant.now();
        this.uuidSkinCached = Maps.newHashMap();
    }

    @Override
    public String getName() {
        return this.getProfileName();
    }

    @Override
    @SneakyThrows
    public void show(Player player) {
        if (renderQueue.contains(player.getUniqueId()))
            return;
        renderQueue.add(player.getUniqueId());

        Console.debug("Spawning NPCPlayer(" + getProfileName() + ") to " + player.getName());
        String skin = PlaceholderAPI.setPlaceholders(player, skinName);

        // A '%' left after expansion means a placeholder was not resolved. Only the exact text
        // "%player_name%" is mapped to the viewer's name; anything else throws, unchecked through
        // @SneakyThrows.
        if (skin.contains("%")) {
            if (skin.equalsIgnoreCase("%player_name%")){
                skin = player.getName();
            } else {
                throw new InvalidCharacterException("Player skins contains '%' character. Please verify your PlaceholderAPI dependencies.");
            }
        } else if (skin.isEmpty()) {
            skin = "Steve";
        }

        // Keeps only the part before the first colon, so "Notch:abc" becomes "Notch".
        if (skin.contains(":")) {
            skin = skin.split(":")[0];
        }

        Console.debug("NPCPlayer SKIN: " + skin);

        Instant now = Instant.now();
        Duration duration = Duration.between(timeToReset, now);

        // A skin equal to the viewer's own name, ignoring case, clones the viewer's profile when
        // not behind bungee or when cloneSkin is set. This branch fetches nothing and leaves the
        // cache untouched.
        if (skin.equalsIgnoreCase(player.getName()) && (!SpigotConfig.bungee || Statics.cloneSkin)) {
            showNPC(player, null, true);
            return;
        }

        if (firstHook) {
            SkinUtils.getSkin(plugin, skin, (data) -> {
                // The first result for a viewer is stored even if it is null; after that, only
                // non-null data that differs replaces it.
                if (!uuidSkinCached.containsKey(player.getUniqueId())) {
                    uuidSkinCached.put(player.getUniqueId(), data);
                } else if (data != null) {
                    if (!data.equals(uuidSkinCached.get(player.getUniqueId()))) {
                        uuidSkinCached.replace(player.getUniqueId(), data);
                    }
                }
                showNPC(player, data, false);
                firstHook = false;
            });
        } else {
            // If the last refresh was 75 s ago, this fetches again and restarts the timer; at 30 s
            // it reuses the cached entry, which is null if this viewer has none.
            if (duration.getSeconds() >= 60) {
                SkinUtils.getSkin(plugin, skin, (data) -> {
                    if (!uuidSkinCached.containsKey(player.getUniqueId())) {
                        uuidSkinCached.put(player.getUniqueId(), data);
                    } else if (data != null) {
                        if (!data.equals(uuidSkinCached.get(player.getUniqueId()))) {
                            uuidSkinCached.replace(player.getUniqueId(), data);
                        }
                    }
                    showNPC(player, data, false);
                    timeToReset = Instant.now();
                });
            } else {
                showNPC(player, uuidSkinCached.getOrDefault(player.getUniqueId(), null), false);
            }
        }
    }

    @Override
    public void hide(Player player) {
        this.rendered.remove(player.getUniqueId());
        this.renderQueue.remove(player.getUniqueId());

        PacketHelper.sendPacket(player, this.getDespawnPacket());
        PacketHelper.sendPacket(player, this.getRemoveTablistPacket());

        // Bukkit refuses to schedule tasks for a disabled plugin, so during shutdown the despawn
        // event is skipped. Otherwise it fires on the main thread.
        if (plugin.isEnabled()) {
            Bukkit.getScheduler().runTask(plugin, () -> Bukkit.getPluginManager().callEvent(new NPCDespawnEvent(player, this)));
        }
        Console.debug("Removing NPCPlayer(" + getProfileName() + ") to " + player.getName());
    }

    @Override
    public void onLeave(Player player) {
        this.hide(player);
        // Drops the viewer's cached skin, so the map keeps no entries for players who have left.
        uuidSkinCached.remove(player.getUniqueId());
    }

    @Override
    public void setLocation(Location location) {
        super.setLocation(location);
        this.teleportEntity(location);
    }

    @Override
    public void lookAt(Player loc) {
        if (!getNpcSettings().isLookClose()) return;
        isLooking = true;
        // Clone locations
        Location fake = loc.getLocation().clone();
        Location loc_e = getLocation().clone();

        // Calculate
        double dx = fake.getX() - loc_e.getX();
        double dy = fake.getY() - loc_e.getY();
        double dz = fake.getZ() - loc_e.getZ();
        // dxz is the horizontal distance and r the full distance. acos(dx/dxz) gives a yaw in
        // 0..180, and when dxz is 0 the division leaves yaw as NaN.
        double dxz = Math.sqrt(dx * dx + dz * dz);
        double r = Math.sqrt(dxz * dxz + dy * dy);
        double yaw =  Math.acos(dx / dxz) * 180 / Math.PI;
        // A level target gives acos(0) - 90 = 0; a target above (dy > 0) gives a negative pitch.
        double pitch = Math.acos(dy / r) * 180 / Math.PI - 90.0;
        // Mirrors yaw for targets toward negative Z, so 45 becomes 45 + 270 = 315. Subtracting 90
        // then gives 0 when the target is straight toward +Z.
        if (dz < 0.0)
            yaw += Math.abs(180.0 - yaw) * 2.0;
        yaw -= 90.0;

        // Rotate head
        if (Statics.clientSideLC) {
            this.rotateHead(loc, (float) pitch, (float) yaw);
        } else {
            this.rotateHead((float) pitch, (float) yaw);
        }
    }

    @Override
    public void setDefaultLooking(Player p) {
        isLooking = false;
        this.resetEntityLook();
    }

    @Override
    public void delete() {
        plugin.getNpcManager().removeSnakeNPC(this);

        // Hides the NPC only for players in the NPC's world within 80 blocks; requireNonNull
        // throws if the NPC's location has no world.
        for (Player all : Bukkit.getOnlinePlayers()) {
            if (all.getWorld().getName().equals(Objects.requireNonNull(getLocation().getWorld()).getName())) {
                if (all.getLocation().distance(getLocation()) < 80) {
                    hide(all);
                }
            }
        }
        // Both lists are nulled here, so any show, hide or getRendered call made after delete
        // meets null.
        renderQueue = null;
        rendered = null;
        super.delete();
    }

    /**
     * synchronized because the profile and entity are shared by all viewers, and each call
     * rebuilds them for this one viewer before building its packets.
     */
    private synchronized void showNPC(Player player, @Nullable SkinData skin, boolean cloneData) {
        if (!cloneData) {
            updateGameProfile(getProfileName(), getUuid(), skin);
        } else {
            cloneProfile(player, getUuid(), getProfileName());
        }
        constructor(getLocation());

        List<SnakePacketQueue> queue = Lists.newArrayList();
        queue.add(new SnakePacketQueue(getAddTablistPacket(), player, false, 0));
        queue.add(new SnakePacketQueue(new SnakePacket[]{getSpawnPacket(), getEntityMetadata()}, player, false, 0));
        updateScore();
        queue.add(new SnakePacketQueue(getRotationPacket(), player, false, 0));
        queue.addAll(setEquipment(player));

        // Zero delay and a one-tick period; the task receives the queue in the order of the add
        // calls above.
        new PacketSenderQueueTask(plugin, queue).runTaskTimer(plugin, 0L, 1L);

        // Only now does the viewer count as rendered and leave the pending list.
        rendered.add(player.getUniqueId());
        renderQueue.remove(player.getUniqueId());
    }

    @Override
    public void updateSkin(SkinData skin) {
        // Despawns for current viewers before the profile is replaced, then respawns with the new
        // data; uuidSkinCached is not updated.
        broadcastPacket(getDespawnPacket());
        updateGameProfile(getProfileName(), getUuid(), skin);
        constructor(getLocation());

        broadcastPacket(getAddTablistPacket());
        broadcastPacket(getSpawnPacket());
        broadcastPacket(getSwingArmPacket());
        updateScore();
        broadcastPacket(getEntityMetadata());
        broadcastPacket(getRotationPacket());
    }

    public ServerNPC getPlugin() {
        return plugin;
    }

    @Override
    public List<UUID> getRendered() {
        return rendered;
    }

    public List<UUID> getRenderQueue() {
        return renderQueue;
    }

    public Map<UUID, SkinData> getUuidSkinCached() {
        return uuidSkinCached;
    }

    public String getSkinName() {
        return skinName;
    }

    public Instant getTimeToReset() {
        return timeToReset;
    }

    @Override
    public boolean isLooking() {
        return isLooking;
    }

    public boolean isFirstHook() {
        return firstHook;
    }

}
