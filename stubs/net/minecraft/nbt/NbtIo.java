/*
 * Gzips a root compound as a type byte then its payload, without the root name Minecraft writes,
 * and reads back only compound and list tags.
 */
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** Stand-in for Minecraft's NbtIo: a compound tag written to and read from a gzip'd file. */
public final class NbtIo {
    private NbtIo() {
    }

    public static void writeCompressed(CompoundTag tag, Path file) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(Files.newOutputStream(file))))) {
            out.writeByte(Tag.TAG_COMPOUND);
            tag.write(out);
        }
    }

    public static CompoundTag readCompressed(Path file, NbtAccounter accounter) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(Files.newInputStream(file))))) {
            return (CompoundTag) readTag(in.readByte(), in, accounter);
        }
    }

    static Tag readTag(byte type, DataInput in, NbtAccounter accounter) throws IOException {
        return switch (type) {
            case Tag.TAG_COMPOUND -> CompoundTag.read(in, accounter);
            case Tag.TAG_LIST -> ListTag.read(in, accounter);
            default -> throw new IOException("Unexpected NBT tag type " + type);
        };
    }
}
