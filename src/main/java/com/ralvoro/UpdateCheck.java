package com.ralvoro;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforgespi.language.IModInfo;

import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

/**
 * Tells the player, once per game session, when CurseForge lists a newer NeoForge release of this mod.
 * Informational only: one background request for the project's files list, nothing downloaded or changed.
 */
public final class UpdateCheck {
    /** System property that points the request somewhere other than {@link MapConfig#UPDATE_API_URL}. */
    static final String API_URL_PROPERTY = "ralvoro.updateApiUrl";

    /** A listed file's version, read from its jar name as this build names it. */
    private static final Pattern JAR_NAME = Pattern.compile(Pattern.quote(RalvoRo.MOD_ID) + "-(.+)\\.jar");

    /** The session's check, started on the first join; completes with the newer version or null. */
    private static CompletableFuture<String> check;
    private static boolean announced;
    private static int ticksSinceJoin;

    private UpdateCheck() {
    }

    @SubscribeEvent
    public static void onLoggingIn(ClientPlayerNetworkEvent.LoggingIn event) {
        ticksSinceJoin = 0;
        if (!MapConfig.UPDATE_CHECK_ENABLED || check != null) return;
        check = CompletableFuture.supplyAsync(UpdateCheck::newerRelease, Util.ioPool());
    }

    /** Announces a finished check's newer version once the join has settled. */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        if (check == null || announced || ++ticksSinceJoin < MapConfig.UPDATE_ANNOUNCE_DELAY_TICKS || !check.isDone())
            return;
        announced = true;
        String newer = check.getNow(null);
        LocalPlayer player = Minecraft.getInstance().player;
        if (newer != null && player != null) {
            player.displayClientMessage(Component.literal("[" + RalvoRo.MOD_NAME + "] version " + newer
                    + " is available: " + MapConfig.CURSEFORGE_PROJECT_URL), false);
        }
    }

    /**
     * Queries the files list, retrying an empty answer, and returns the newest accepted release's version
     * when it is newer than the running one; null otherwise, and on any failure.
     */
    static String newerRelease() {
        ArtifactVersion running = ModList.get().getModContainerById(RalvoRo.MOD_ID)
                .map(ModContainer::getModInfo).map(IModInfo::getVersion).orElse(null);
        if (running == null) return null;
        try {
            for (int attempt = 0; ; attempt++) {
                JsonArray files = fetchFiles();
                if (files != null && !files.isEmpty()) return newer(files, running);
                if (attempt >= MapConfig.UPDATE_QUEUED_RETRIES) {
                    RalvoRo.LOGGER.info("update check: CurseForge listed no files after {} queries; giving up", attempt + 1);
                    return null;
                }
                // cfwidget answers empty while it queues the project; ask again later.
                Thread.sleep(MapConfig.UPDATE_QUEUED_RETRY_DELAY_MS);
            }
        } catch (IOException | RuntimeException e) {
            RalvoRo.LOGGER.warn("update check failed: {}", e.toString());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return null;
    }

    /** The project's {@code files}, or null when the answer lists none. */
    private static JsonArray fetchFiles() throws IOException {
        String url = System.getProperty(API_URL_PROPERTY, MapConfig.UPDATE_API_URL);
        HttpURLConnection connection = (HttpURLConnection) URI.create(url).toURL().openConnection();
        connection.setConnectTimeout(MapConfig.UPDATE_CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(MapConfig.UPDATE_READ_TIMEOUT_MS);
        try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
            JsonObject project = JsonParser.parseReader(reader).getAsJsonObject();
            return project.has("files") ? project.getAsJsonArray("files") : null;
        } finally {
            connection.disconnect();
        }
    }

    /** The version of the newest file on an accepted channel for this loader, if newer than {@code running}. */
    private static String newer(JsonArray files, ArtifactVersion running) {
        JsonObject newest = null;
        String version = null;
        for (JsonElement element : files) {
            JsonObject file = element.getAsJsonObject();
            Matcher name = JAR_NAME.matcher(file.get("name").getAsString());
            if (!MapConfig.UPDATE_ACCEPTED_CHANNELS.contains(file.get("type").getAsString())
                    || !file.getAsJsonArray("versions").contains(new JsonPrimitive(MapConfig.UPDATE_LOADER_TAG))
                    || !name.matches()) continue;
            if (newest == null || uploadedAt(file).isAfter(uploadedAt(newest))) {
                newest = file;
                version = name.group(1);
            }
        }
        if (version == null || new DefaultArtifactVersion(version).compareTo(running) <= 0) return null;
        RalvoRo.LOGGER.info("update check: version {} is available (running {})", version, running);
        return version;
    }

    private static Instant uploadedAt(JsonObject file) {
        return Instant.parse(file.get("uploaded_at").getAsString());
    }
}
