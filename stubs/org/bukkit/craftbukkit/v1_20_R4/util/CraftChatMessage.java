// Stand-in for the chat bridge of a 1.20.6 server: legacy text to a chat component.
package org.bukkit.craftbukkit.v1_20_R4.util;

import net.minecraft.network.chat.IChatBaseComponent;

public class CraftChatMessage {

    public static IChatBaseComponent fromStringOrNull(String message) {
        return message == null || message.isEmpty() ? null : IChatBaseComponent.b(message);
    }
}
