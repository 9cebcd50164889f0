/*
 * Runs UpdateCheck against a local server that serves a JSON file list and counts requests; serve
 * points UpdateCheck at it through a system property. A login event starts a fetch, and the
 * announcement reaches the player's chat only after UPDATE_ANNOUNCE_DELAY_TICKS client ticks.
 * newerRelease is also called directly, to check which files count as newer and how a queued
 * answer is retried.
 */
package com.ralvoro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import example.CfWidgetServer;

/** The update check against a cfwidget stand-in on this machine; the running version is 1.0.0. */
class UpdateCheckTest {
    @TempDir
    Path dir;

    @Test
    void newerReleaseAnnouncedOnceAfterTheDelayAndNotBefore() throws Exception {
        // Two NeoForge release files: the running 1.0.0 and a newer 1.1.0.
        try (CfWidgetServer server = serve(file("ralvoro-1.0.0.jar", "release", "NeoForge", "2026-08-01T12:00:00Z")
                + "," + file("ralvoro-1.1.0.jar", "release", "NeoForge", "2026-11-20T12:00:00Z"))) {
            List<String> chat = MapHost.MC.player.chat();
            NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
            // Waits up to two seconds for the first request, then a further 200 ms so the answer
            // can be handled before ticking starts.
            for (int i = 0; i < 200 && server.requests() == 0; i++) Thread.sleep(10);
            Thread.sleep(200);
            // One tick short of the delay, nothing has been announced yet.
            for (int i = 1; i < MapConfig.UPDATE_ANNOUNCE_DELAY_TICKS; i++) NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
            assertTrue(chat.isEmpty());
            // Keeps ticking, pausing 10 ms each time, until the message arrives or 100 ticks pass.
            for (int i = 0; i < 100 && chat.isEmpty(); i++, Thread.sleep(10)) NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
            assertEquals(1, chat.size());
            assertTrue(chat.get(0).contains("1.1.0") && chat.get(0).contains(MapConfig.CURSEFORGE_PROJECT_URL));

            // A second login in the same session neither announces again nor fetches again, so the
            // chat and the request count both stay at 1.
            NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
            for (int i = 0; i < 2 * MapConfig.UPDATE_ANNOUNCE_DELAY_TICKS; i++) NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
            assertEquals(1, chat.size(), "once a session");
            assertEquals(1, server.requests());
        }
    }

    @Test
    void otherLoadersChannelsAndTheRunningVersionAreNoUpdate() throws Exception {
        // A newer Forge release, a newer NeoForge beta and the running version: none of these is a
        // newer NeoForge release.
        try (CfWidgetServer server = serve(file("ralvoro-2.0.0.jar", "release", "Forge", "2026-12-01T12:00:00Z") + ","
                + file("ralvoro-1.5.0.jar", "beta", "NeoForge", "2026-11-01T12:00:00Z") + ","
                + file("ralvoro-1.0.0.jar", "release", "NeoForge", "2026-08-01T12:00:00Z"))) {
            assertNull(UpdateCheck.newerRelease());
        }
        // Nothing listens there any more: a network error announces nothing either.
        assertNull(UpdateCheck.newerRelease());
    }

    @Test
    void emptyAnswerRetriedThenGivenUpSilently() throws Exception {
        try (CfWidgetServer server = serve(null)) {
            assertNull(UpdateCheck.newerRelease());
            // The first request plus UPDATE_QUEUED_RETRIES retries, after which null comes back
            // with nothing announced.
            assertEquals(1 + MapConfig.UPDATE_QUEUED_RETRIES, server.requests());
        }
    }

    /** Serves a cfwidget answer listing {@code files}, or its queued answer without files for null. */
    private CfWidgetServer serve(String files) throws Exception {
        // A null list writes the queued error answer; otherwise the files go into the "files"
        // array.
        Path data = Files.writeString(dir.resolve("files.json"), files == null ? "{\"error\": \"in_queue\"}"
                : "{\"id\": 1100001, \"files\": [" + files + "]}");
        MapHost.join("update-check");
        CfWidgetServer server = CfWidgetServer.start(data);
        // The property is set only after the server has started, since its URL is not known before
        // then.
        System.setProperty(UpdateCheck.API_URL_PROPERTY, server.url());
        return server;
    }

    private static String file(String name, String type, String loader, String uploadedAt) {
        // The loader name sits in the versions array next to the game version, which is where the
        // Forge file in the loader test differs.
        return "{\"id\": 1, \"display\": \"" + name + "\", \"name\": \"" + name + "\", \"type\": \"" + type
                + "\", \"versions\": [\"1.21.1\", \"" + loader + "\"], \"uploaded_at\": \"" + uploadedAt + "\"}";
    }
}
