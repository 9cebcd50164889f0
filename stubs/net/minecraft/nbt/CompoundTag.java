/*
 * Only ints, doubles, int arrays and nested tags are kept. Here getInt and getDouble read only a
 * value stored as exactly that type, and contains matches only the exact type id. Minecraft's
 * CompoundTag reads any numeric tag through these getters, and its contains also accepts an
 * any-numeric type.
 */
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/** Stand-in for Minecraft's CompoundTag: named ints, doubles, int arrays and nested tags; a UUID is four ints. */
public class CompoundTag implements Tag {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public void putInt(String key, int value) {
        values.put(key, value);
    }

    public void putDouble(String key, double value) {
        values.put(key, value);
    }

    public void putIntArray(String key, int[] value) {
        values.put(key, value);
    }

    public void putUUID(String key, UUID id) {
        long most = id.getMostSignificantBits(), least = id.getLeastSignificantBits();
        putIntArray(key, new int[] {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least});
    }

    public void put(String key, Tag tag) {
        values.put(key, tag);
    }

    public boolean contains(String key, int type) {
        return values.containsKey(key) && typeOf(values.get(key)) == type;
    }

    public int getInt(String key) {
        return values.get(key) instanceof Integer value ? value : 0;
    }

    public double getDouble(String key) {
        return values.get(key) instanceof Double value ? value : 0.0;
    }

    public int[] getIntArray(String key) {
        return values.get(key) instanceof int[] value ? value : new int[0];
    }

    public UUID getUUID(String key) {
        int[] ints = getIntArray(key);
        if (ints.length != 4)
            throw new IllegalArgumentException("Expected UUID-Array to be of length 4, but found " + ints.length);
        return new UUID((long) ints[0] << 32 | ints[1] & 0xFFFFFFFFL, (long) ints[2] << 32 | ints[3] & 0xFFFFFFFFL);
    }

    public ListTag getList(String key, int elementType) {
        return values.get(key) instanceof ListTag list && (list.size() == 0 || list.elementType() == elementType) ? list : new ListTag();
    }

    private static byte typeOf(Object value) {
        if (value instanceof Integer)
            return TAG_INT;
        if (value instanceof Double)
            return TAG_DOUBLE;
        if (value instanceof int[])
            return TAG_INT_ARRAY;
        return ((Tag) value).getId();
    }

    @Override
    public byte getId() {
        return TAG_COMPOUND;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            out.writeByte(typeOf(value));
            out.writeUTF(entry.getKey());
            if (value instanceof Integer i) {
                out.writeInt(i);
            } else if (value instanceof Double d) {
                out.writeDouble(d);
            } else if (value instanceof int[] ints) {
                out.writeInt(ints.length);
                for (int i : ints)
                    out.writeInt(i);
            } else {
                ((Tag) value).write(out);
            }
        }
        out.writeByte(0);
    }

    static CompoundTag read(DataInput in, NbtAccounter accounter) throws IOException {
        CompoundTag tag = new CompoundTag();
        for (byte type = in.readByte(); type != 0; type = in.readByte()) {
            String key = in.readUTF();
            accounter.accountBytes(16 + key.length());
            switch (type) {
                case TAG_INT -> tag.values.put(key, in.readInt());
                case TAG_DOUBLE -> tag.values.put(key, in.readDouble());
                case TAG_INT_ARRAY -> {
                    int length = in.readInt();
                    accounter.accountBytes(4L * length);
                    int[] ints = new int[length];
                    for (int i = 0; i < length; i++)
                        ints[i] = in.readInt();
                    tag.values.put(key, ints);
                }
                default -> tag.values.put(key, NbtIo.readTag(type, in, accounter));
            }
        }
        return tag;
    }
}
