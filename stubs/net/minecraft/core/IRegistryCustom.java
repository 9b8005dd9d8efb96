// Stand-in for the internals of a 1.20.6 server: the registries a buffer encodes with; only the
// empty one is needed here.
package net.minecraft.core;

public class IRegistryCustom {

    public static final IRegistryCustom b = new IRegistryCustom();
}
