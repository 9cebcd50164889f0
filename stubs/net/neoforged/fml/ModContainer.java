package net.neoforged.fml;

import net.neoforged.neoforgespi.language.IModInfo;

import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

/** Stand-in for NeoForge's ModContainer: one loaded mod, its id and its info. */
public class ModContainer {
    private final String modId;
    private final IModInfo modInfo;

    /**
     * NeoForge builds this from an IModInfo; this stub takes an id and a version string.
     */
    public ModContainer(String modId, String version) {
        this.modId = modId;
        DefaultArtifactVersion artifactVersion = new DefaultArtifactVersion(version);
        this.modInfo = () -> artifactVersion;
    }

    public String getModId() {
        return modId;
    }

    public IModInfo getModInfo() {
        return modInfo;
    }
}
