// Stand-in for Minecraft's ResourceKey: the key of a registry entry, such as a dimension.
package net.minecraft.resources;

public final class ResourceKey<T> {
    private final ResourceLocation location;

    /**
     * Keys are not interned here, so two keys built for one location are not equal; Minecraft's
     * ResourceKey.create returns one shared instance.
     */
    public ResourceKey(ResourceLocation location) {
        this.location = location;
    }

    public ResourceLocation location() {
        return location;
    }
}
