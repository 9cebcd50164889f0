package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.plot.ClientLevelPlot;

import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;

/** Stand-in for Sable's ClientSubLevel: a moving structure, its plot in the level and the pose it is shown at. */
public class ClientSubLevel {
    private final UUID id;
    private final ClientLevel level;
    private final ClientLevelPlot plot;
    private Pose3dc pose;
    private boolean removed;

    public ClientSubLevel(UUID id, ClientLevel level, ClientLevelPlot plot, Pose3dc pose) {
        this.id = id;
        this.level = level;
        this.plot = plot;
        this.pose = pose;
    }

    public UUID getUniqueId() {
        return id;
    }

    public ClientLevel getLevel() {
        return level;
    }

    public ClientLevelPlot getPlot() {
        return plot;
    }

    public Pose3dc renderPose() {
        return pose;
    }

    /** The host: the pose the server sent. */
    public void setPose(Pose3dc pose) {
        this.pose = pose;
    }

    public boolean isRemoved() {
        return removed;
    }

    public void markRemoved() {
        removed = true;
    }
}
