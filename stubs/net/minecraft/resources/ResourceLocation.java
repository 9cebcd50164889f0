package net.minecraft.resources;

/** Stand-in for Minecraft's ResourceLocation: a namespaced path, held to Minecraft's allowed characters. */
public record ResourceLocation(String namespace, String path) {
    public ResourceLocation {
        // This throws IllegalArgumentException, while Minecraft throws ResourceLocationException.
        if (!namespace.matches("[a-z0-9_.-]+") || !path.matches("[a-z0-9_./-]+"))
            throw new IllegalArgumentException("Non [a-z0-9_.-] character in " + namespace + ":" + path);
    }

    public static ResourceLocation fromNamespaceAndPath(String namespace, String path) {
        return new ResourceLocation(namespace, path);
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
