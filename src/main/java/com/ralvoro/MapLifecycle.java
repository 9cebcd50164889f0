package com.ralvoro;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;

/**
 * Level-lifecycle hook: leaving a world writes its held map images and forgets everything cached for it.
 */
public final class MapLifecycle {
    private MapLifecycle() {
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        SublevelMapRenderer.saveAndReset();
    }
}
