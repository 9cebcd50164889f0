package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

/** Stand-in for NeoForge's ClientPlayerNetworkEvent: the player joining or leaving a world. */
public abstract class ClientPlayerNetworkEvent extends Event {
    /**
     * Carries no player or connection; NeoForge's event exposes both.
     */
    public static class LoggingIn extends ClientPlayerNetworkEvent {
    }

    public static class LoggingOut extends ClientPlayerNetworkEvent {
    }
}
