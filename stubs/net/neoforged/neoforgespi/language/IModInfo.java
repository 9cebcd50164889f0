package net.neoforged.neoforgespi.language;

import org.apache.maven.artifact.versioning.ArtifactVersion;

/** Stand-in for NeoForge's IModInfo: a loaded mod's version. */
public interface IModInfo {
    ArtifactVersion getVersion();
}
