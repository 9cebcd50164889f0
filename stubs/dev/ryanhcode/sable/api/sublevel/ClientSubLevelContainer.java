package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Sable's client container: the sub-levels within tracking range. */
public class ClientSubLevelContainer extends SubLevelContainer {
    private final List<ClientSubLevel> subLevels = new ArrayList<>();

    public List<ClientSubLevel> getAllSubLevels() {
        return subLevels;
    }

    /** The host: a sub-level came into tracking range. */
    public void add(ClientSubLevel subLevel) {
        subLevels.add(subLevel);
    }

    /** The host: a sub-level left tracking range. */
    public void remove(ClientSubLevel subLevel) {
        subLevels.remove(subLevel);
    }
}
