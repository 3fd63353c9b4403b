// Stand-in for Minecraft's Identifier: a namespace:path id.
package net.minecraft.resources;

public record Identifier(String namespace, String path) {
    public static Identifier parse(String id) {
        int colon = id.indexOf(':');
        Identifier parsed = colon < 0 ? new Identifier("minecraft", id)
                : new Identifier(id.substring(0, colon), id.substring(colon + 1));
        // Throws IllegalArgumentException here; Minecraft throws its own id exception.
        if (!parsed.namespace.matches("[a-z0-9_.-]+") || !parsed.path.matches("[a-z0-9_./-]+"))
            throw new IllegalArgumentException("Non [a-z0-9_.-] character in id: " + id);
        return parsed;
    }
}
