/*
 * Builds and registers the plugin's commands through commandflow. Fields initialize in declaration
 * order: first the Bukkit command manager named after the plugin, then the tree builder. Building
 * the tree builder calls partInjector(), which creates the injector with SharkModule and
 * BukkitModule. load sets the permission-denied message and registers MainCMD, and register turns
 * any annotated CommandClass into commands.
 */
package com.lorvelio.servernpc.managers;

import com.lorvelio.servernpc.ServerNPC;
import com.lorvelio.servernpc.command.MainCMD;
import com.lorvelio.servernpc.command.modules.SharkModule;
import com.lorvelio.servernpc.utils.Lang;
import com.lorvelio.servernpc.utils.Statics;
import com.lorvelio.servernpc.utils.commandflow.CommandManager;
import com.lorvelio.servernpc.utils.commandflow.annotated.AnnotatedCommandTreeBuilder;
import com.lorvelio.servernpc.utils.commandflow.annotated.CommandClass;
import com.lorvelio.servernpc.utils.commandflow.annotated.part.PartInjector;
import com.lorvelio.servernpc.utils.commandflow.bukkit.BukkitCommandManager;
import com.lorvelio.servernpc.utils.commandflow.bukkit.factory.BukkitModule;

public class CMDManager {

    private final ServerNPC serverNPC = ServerNPC.getInstance();
    private final CommandManager commandManager = new BukkitCommandManager(this.serverNPC.getName());
    /**
     * This initializer runs before the partInjector field's declaration. That field must stay
     * without an initializer, or that initializer would run afterwards and wipe the cached
     * injector.
     */
    private final AnnotatedCommandTreeBuilder treeBuilder = AnnotatedCommandTreeBuilder.create(this.partInjector());
    private PartInjector partInjector;

    public void load() {
        this.serverNPC.getLogger().info("Loading commands...");
        // The missing permission fills the %s in Lang.NEED_PERMISSION, and the result is then
        // color-translated.
        this.commandManager.setPermissionMessage(permission -> Statics.color(String.format(Lang.NEED_PERMISSION, permission)));
        this.register(new MainCMD());
    }

    public void register(final CommandClass commandClass) {
        this.commandManager.registerCommands(this.treeBuilder.fromClass(commandClass));
    }

    /**
     * Caches the injector, so every call returns the same instance.
     */
    private PartInjector partInjector() {
        if (this.partInjector != null) {
            return this.partInjector;
        }
        final PartInjector injector = PartInjector.create();
        injector.install(new SharkModule());
        injector.install(new BukkitModule());
        return this.partInjector = injector;
    }

}
