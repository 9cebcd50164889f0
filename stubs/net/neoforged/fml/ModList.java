package net.neoforged.fml;

import java.util.List;
import java.util.Optional;

/** Stand-in for NeoForge's ModList: answers from the mods the host loaded. */
public final class ModList {
    private static ModList instance = new ModList(List.of());

    private final List<ModContainer> mods;

    private ModList(List<ModContainer> mods) {
        this.mods = mods;
    }

    public static ModList get() {
        return instance;
    }

    /** The host: the mods found in mods/. */
    public static void load(List<ModContainer> mods) {
        instance = new ModList(List.copyOf(mods));
    }

    public boolean isLoaded(String modId) {
        return getModContainerById(modId).isPresent();
    }

    public Optional<ModContainer> getModContainerById(String modId) {
        return mods.stream().filter(mod -> mod.getModId().equals(modId)).findFirst();
    }
}
