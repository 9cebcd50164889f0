/*
 * Keeps tags in order, written as type, count, elements; an out-of-range getCompound throws here,
 * unlike Minecraft, which returns an empty compound.
 */
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Stand-in for Minecraft's ListTag: a list of tags of one type. */
public class ListTag implements Tag {
    private final List<Tag> elements = new ArrayList<>();

    public boolean add(Tag tag) {
        return elements.add(tag);
    }

    public int size() {
        return elements.size();
    }

    public CompoundTag getCompound(int index) {
        return elements.get(index) instanceof CompoundTag tag ? tag : new CompoundTag();
    }

    byte elementType() {
        return elements.isEmpty() ? 0 : elements.get(0).getId();
    }

    @Override
    public byte getId() {
        return TAG_LIST;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeByte(elementType());
        out.writeInt(elements.size());
        for (Tag element : elements)
            element.write(out);
    }

    static ListTag read(DataInput in, NbtAccounter accounter) throws IOException {
        byte type = in.readByte();
        int size = in.readInt();
        ListTag list = new ListTag();
        for (int i = 0; i < size; i++)
            list.add(NbtIo.readTag(type, in, accounter));
        return list;
    }
}
