package dev.devce.rocketnautics.content.blocks;

/** Stand-in for Rocketnautics' thruster interface (mod id rocketnautics): whether it fires and its flow. */
public interface IThruster {
    boolean isActive();

    float getFlow();
}
