package com.ralvoro;

import com.mojang.logging.LogUtils;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;

/**
 * Entry point and shared constants for the Sable Sublevels on Xaero's Maps client-side addon.
 *
 * This is a CLIENT-ONLY addon. It registers {@link MapLifecycle} and
 * {@link UpdateCheck} on the event bus and draws sub-levels onto the
 * minimap and world map.
 */
@Mod(value = RalvoRo.MOD_ID, dist = Dist.CLIENT)
public final class RalvoRo {
    /**
     * Also names the folder under the game directory where images are saved, so changing it
     * orphans existing files.
     */
    public static final String MOD_ID = "ralvoro";
    public static final String MOD_NAME = "Sable Sublevels on Xaero's Maps";

    public static final Logger LOGGER = LogUtils.getLogger();

    public RalvoRo() {
        // Registering the classes subscribes their static event handlers; no instances are
        // created.
        NeoForge.EVENT_BUS.register(MapLifecycle.class);
        NeoForge.EVENT_BUS.register(UpdateCheck.class);
        LOGGER.info("{} loaded — sub-levels will be drawn onto the minimap and world map", MOD_NAME);
    }
}
