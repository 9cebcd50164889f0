package com.ralvoro;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

/**
 * The held-map image bank, saved to disk per world and dimension so it survives relogging: sub-levels and world-contraption entities.
 *
 * All file I/O can run on {@link Util#ioPool()}; loads return futures.
 */
final class MapPersistence {
    private MapPersistence() {
    }

    /**
     * Files whose version differs are ignored on read rather than migrated, so changing the layout
     * needs a bump here.
     */
    private static final int FORMAT_VERSION = 1;
    /**
     * 128 MiB cap enforced by the NBT accounter. Exceeding it throws, which read() catches and
     * turns into an empty bank.
     */
    private static final long READ_BUDGET_BYTES = 128 * 1024 * 1024;

    /**
     * The current world's storage key (world folder / dimension folder), or {@code null} when the world can't be identified.
     */
    private static String currentKey;
    /**
     * null means the world is unidentified, and save/loadAsync() then skip the disk.
     */
    private static Path currentFile;
    /** The last write handed out; each write runs after it, so writes land in the order they were saved. */
    private static CompletableFuture<Void> lastWrite = CompletableFuture.completedFuture(null);

    /**
     * One held image, right-sized: {@code pixels} is {@code width × depth} row-major.
     */
    record Held(
            UUID id, double x, double y, double z,
            int caveLayer,
            double relMinX, double relMinZ,
            int width, int depth,
            int[] pixels
    ) {
        int pixelCount() {
            // Cannot overflow for stored entries: trim and decode limit each side to 512, giving
            // at most 262,144 pixels.
            return width * depth;
        }
    }

    record Saved(List<Held> subLevels, List<Held> contraptions) {
        /**
         * Shared instance built on immutable lists; callers must not add to them.
         */
        static final Saved EMPTY = new Saved(List.of(), List.of());

        boolean isEmpty() {
            return subLevels.isEmpty() && contraptions.isEmpty();
        }

        int size() {
            return subLevels.size() + contraptions.size();
        }
    }

    /**
     * The current world's key; {@code null} off a known world.
     */
    static String currentKey() {
        return currentKey;
    }

    /**
     * Points the store at the level that just loaded and logs where held images will live. When the world can't be identified, {@code currentFile} stays {@code null} and save/load no-op, so images merely last the session.
     */
    static void beginLevel(ClientLevel level) {
        currentKey = worldKey(level.dimension());
        currentFile = currentKey == null ? null : fileFor(currentKey);
        if (currentFile != null)
            RalvoRo.LOGGER.info("held map images for this world live in {}", currentFile);
        else
            RalvoRo.LOGGER.info("can't identify this world; held map images will last this session only");
    }

    static void endLevel() {
        // Writes already queued keep the path they captured, so ending the level doesn't cancel or
        // redirect them.
        currentFile = null;
        currentKey = null;
    }

    /**
     * Reads this world's file off the render thread; an unidentified world yields {@link Saved#EMPTY}.
     */
    static CompletableFuture<Saved> loadAsync() {
        // The field is read once into a local so that a later endLevel() can't change which file
        // the background task reads.
        Path file = currentFile;
        if (file == null)
            return CompletableFuture.completedFuture(Saved.EMPTY);
        return CompletableFuture.supplyAsync(() -> read(file), Util.ioPool());
    }

    /**
     * Reads the current world's file for the given dimension off the render thread.
     */
    static CompletableFuture<Saved> loadAsync(ResourceKey<Level> dimension) {
        // Resolves its own key, so it works for any dimension of this world regardless of
        // currentFile.
        String key = worldKey(dimension);
        if (key == null)
            return CompletableFuture.completedFuture(Saved.EMPTY);
        Path file = fileFor(key);
        return CompletableFuture.supplyAsync(() -> read(file), Util.ioPool());
    }

    /**
     * Saves a trimmed snapshot after any write still pending. With {@code async} the write runs on the I/O pool; otherwise it blocks until the write lands.
     */
    static void save(List<Held> subLevels, List<Held> contraptions, boolean async) {
        Path file = currentFile;
        if (file == null)
            return;
        // Snapshot the lists now: the caller's are live, so handing them to the background write would race.
        // The Held records are immutable, so copying the lists freezes the rest.
        List<Held> keptSubLevels = new ArrayList<>(subLevels);
        List<Held> keptContraptions = new ArrayList<>(contraptions);
        trim(keptSubLevels, keptContraptions);
        Runnable write = () -> write(file, keptSubLevels, keptContraptions);
        if (async)
            lastWrite = lastWrite.thenRunAsync(write, Util.ioPool());
        else
            (lastWrite = lastWrite.thenRun(write)).join();
    }

    /**
     * Bounds the snapshot: drop oversized entries ({@link MapConfig#PERSIST_MAX_IMAGE_EDGE}), then keep the smallest within the count &amp; total-pixel budget so the big ones are what drops when
     * full. Mutates the copied lists in place.
     */
    private static void trim(List<Held> subLevels, List<Held> contraptions) {
        subLevels.removeIf(held -> tooBig(held, "sub-level " + held.id()));
        contraptions.removeIf(held -> tooBig(held, "world contraption"));

        int offered = subLevels.size() + contraptions.size();
        List<Held> all = new ArrayList<>(subLevels);
        all.addAll(contraptions);
        // Ascending by pixel count, so the loop below keeps the smallest images first.
        all.sort(Comparator.comparingInt(Held::pixelCount));

        // An identity set, so two entries with equal fields are still kept or dropped separately.
        Set<Held> keep = Collections.newSetFromMap(new IdentityHashMap<>());
        int pixels = 0;
        for (Held held : all) {
            // Break rather than skip: the list is sorted ascending, so once one entry overflows
            // the pixel budget no later entry fits. Example: 262,144-pixel entries stop at 30.
            if (keep.size() >= MapConfig.PERSIST_MAX_ENTRIES || pixels + held.pixelCount() > MapConfig.PERSIST_MAX_TOTAL_PIXELS)
                break;
            pixels += held.pixelCount();
            keep.add(held);
        }
        // removeIf keeps the surviving entries in their original order within each list.
        subLevels.removeIf(held -> !keep.contains(held));
        contraptions.removeIf(held -> !keep.contains(held));

        if (keep.size() < offered)
            RalvoRo.LOGGER.info(
                    "held map images: writing {} of {} (budget is {} entries / {} pixels); the rest stay on the map this session only",
                    keep.size(), offered, MapConfig.PERSIST_MAX_ENTRIES, MapConfig.PERSIST_MAX_TOTAL_PIXELS);
    }

    private static boolean tooBig(Held held, String what) {
        int edge = Math.max(held.width(), held.depth());
        if (edge <= MapConfig.PERSIST_MAX_IMAGE_EDGE)
            return false;
        RalvoRo.LOGGER.info(
                "held map image for {} is {}x{}, past the {} block persist limit; it stays on the map this session but isn't written to disk",
                what, held.width(), held.depth(), MapConfig.PERSIST_MAX_IMAGE_EDGE);
        return true;
    }

    private static void write(Path file, List<Held> subLevels, List<Held> contraptions) {
        try {
            if (subLevels.isEmpty() && contraptions.isEmpty()) {
                // An empty snapshot deletes the file, so an old bank can't come back on the next
                // load.
                Files.deleteIfExists(file);
                return;
            }
            CompoundTag root = new CompoundTag();
            root.putInt("version", FORMAT_VERSION);
            root.put("sublevels", encode(subLevels));
            root.put("contraptions", encode(contraptions));
            // The per-world and per-dimension folders may not exist yet on the first save.
            Files.createDirectories(file.getParent());
            NbtIo.writeCompressed(root, file);
            RalvoRo.LOGGER.info("wrote {} held map image(s) to {}", subLevels.size() + contraptions.size(), file.getFileName());
        } catch (IOException | RuntimeException e) {
            RalvoRo.LOGGER.warn("Failed to write held map images to {}", file, e);
        }
    }

    private static ListTag encode(List<Held> images) {
        ListTag list = new ListTag();
        for (Held held : images) {
            CompoundTag tag = new CompoundTag();
            // World contraptions have no id and are saved without one; decode() is told not to
            // expect it.
            if (held.id() != null)
                tag.putUUID("id", held.id());
            tag.putDouble("x", held.x());
            tag.putDouble("y", held.y());
            tag.putDouble("z", held.z());
            tag.putInt("cave", held.caveLayer());
            tag.putDouble("rx", held.relMinX());
            tag.putDouble("rz", held.relMinZ());
            tag.putInt("w", held.width());
            tag.putInt("d", held.depth());
            tag.putIntArray("px", held.pixels());
            list.add(tag);
        }
        return list;
    }

    private static Saved read(Path file) {
        try {
            if (!Files.isRegularFile(file))
                return Saved.EMPTY;
            CompoundTag root = NbtIo.readCompressed(file, NbtAccounter.create(READ_BUDGET_BYTES));
            // A file without a version reads as 0 and is rejected like any other mismatch.
            if (root == null || root.getInt("version") != FORMAT_VERSION) {
                RalvoRo.LOGGER.info("ignoring held map images in {}: unrecognized format", file.getFileName());
                return Saved.EMPTY;
            }
            // getList returns an empty list when a key is missing or holds another type, so a
            // partial file decodes to fewer entries instead of failing.
            Saved saved = new Saved(decode(root.getList("sublevels", Tag.TAG_COMPOUND), true), decode(root.getList("contraptions", Tag.TAG_COMPOUND), false));
            RalvoRo.LOGGER.info("read {} held map image(s) from {}", saved.size(), file.getFileName());
            return saved;
        } catch (IOException | RuntimeException e) {
            RalvoRo.LOGGER.warn("Failed to read held map images from {}", file, e);
            return Saved.EMPTY;
        }
    }

    private static List<Held> decode(ListTag list, boolean expectId) {
        List<Held> images = new ArrayList<>(list.size());
        int pixelTotal = 0;
        for (int i = 0; i < list.size(); i++) {
            // The budget is checked before each entry, so loading stops once the count or pixel
            // total has been reached.
            if (images.size() >= MapConfig.PERSIST_MAX_ENTRIES || pixelTotal >= MapConfig.PERSIST_MAX_TOTAL_PIXELS) {
                RalvoRo.LOGGER.info("held map images: stopping after {} entries, the file is past the load budget", images.size());
                break;
            }
            CompoundTag tag = list.getCompound(i);
            int width = tag.getInt("w");
            int depth = tag.getInt("d");
            int[] pixels = tag.getIntArray("px");
            // Size and length are validated before use. With both sides at most 512, width * depth
            // cannot overflow.
            if (width <= 0 || depth <= 0 || width > MapConfig.PERSIST_MAX_IMAGE_EDGE || depth > MapConfig.PERSIST_MAX_IMAGE_EDGE || pixels.length != width * depth)
                continue;
            // putUUID stores an int array, so that tag type is checked before getUUID is called.
            UUID id = expectId && tag.contains("id", Tag.TAG_INT_ARRAY) ? tag.getUUID("id") : null;
            // A sub-level entry without an id can't be matched back and is skipped.
            if (expectId && id == null)
                continue;
            images.add(new Held(id, tag.getDouble("x"), tag.getDouble("y"), tag.getDouble("z"), tag.getInt("cave"), tag.getDouble("rx"), tag.getDouble("rz"), width, depth, pixels));
            pixelTotal += width * depth;
        }
        return images;
    }

    /**
     * The storage key {@code <world>/<dimension>}, each part a {@link #folderName}; {@code null} when the world has no known identity, which makes load/save no-op.
     */
    private static String worldKey(ResourceKey<Level> dimension) {
        String world = worldIdentity();
        if (world == null)
            return null;
        return folderName(world) + "/" + folderName(dimension.location().toString());
    }

    /**
     * An identity string for the current world, or {@code null} when none is known. Singleplayer is the world's absolute save path; multiplayer and Realms use the server address.
     */
    private static String worldIdentity() {
        Minecraft mc = Minecraft.getInstance();
        MinecraftServer singleplayer = mc.getSingleplayerServer();
        if (singleplayer != null)
            return "sp:" + singleplayer.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize();
        ServerData server = mc.getCurrentServer();
        if (server == null)
            return null;
        return (server.isRealm() ? "realm:" : "mp:") + server.ip;
    }

    private static Path fileFor(String key) {
        // Resolves to <game dir>/ralvoro/<world>/<dimension>.nbt, because the key already contains
        // the slash.
        return Minecraft.getInstance().gameDirectory.toPath().resolve(RalvoRo.MOD_ID).resolve(key + ".nbt");
    }

    /**
     * A sanitised, lowercased slice of the identity plus a hash of the whole identity, so distinct identities don't collide.
     */
    private static String folderName(String identity) {
        StringBuilder readable = new StringBuilder(48);
        // At most 40 readable characters. Example: "minecraft:overworld" becomes
        // "minecraft_overworld" followed by "-" and the digest.
        for (int i = 0; i < identity.length() && readable.length() < 40; i++) {
            char c = identity.charAt(i);
            readable.append(Character.isLetterOrDigit(c) || c == '.' || c == '-' ? c : '_');
        }
        // Dashes are removed before cutting, so the suffix is always 12 hex digits (48 bits) of
        // the name-based UUID.
        String digest = UUID.nameUUIDFromBytes(identity.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "").substring(0, 12);
        // Locale.ROOT keeps the lowercasing identical on every system locale, so folder names
        // don't change between machines.
        return readable.toString().toLowerCase(Locale.ROOT) + "-" + digest;
    }
}
