package dev.ryanhcode.sable.api.sublevel;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.multiplayer.ClientLevel;

/** Stand-in for Sable's SubLevelContainer: the sub-levels a level holds. */
public class SubLevelContainer {
    private static final Map<ClientLevel, ClientSubLevelContainer> CONTAINERS = new WeakHashMap<>();

    public static ClientSubLevelContainer getContainer(ClientLevel level) {
        return CONTAINERS.computeIfAbsent(level, l -> new ClientSubLevelContainer());
    }
}
