// Stand-in for the internals of a 1.20.6 server: a buffer that also knows the registries.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.IRegistryCustom;

public class RegistryFriendlyByteBuf extends PacketDataSerializer {

    private final IRegistryCustom registries;

    public RegistryFriendlyByteBuf(ByteBuf buffer, IRegistryCustom registries) {
        super(buffer);
        this.registries = registries;
    }

    public IRegistryCustom registryAccess() {
        return registries;
    }
}
