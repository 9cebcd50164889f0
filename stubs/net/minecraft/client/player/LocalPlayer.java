package net.minecraft.client.player;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

/** Stand-in for Minecraft's LocalPlayer: the player's position, and a chat that prints what it is shown. */
public class LocalPlayer extends Entity {
    private final List<String> chat = new ArrayList<>();

    public LocalPlayer() {
        super(0.6, 1.8);
    }

    public void displayClientMessage(Component message, boolean overlay) {
        chat.add(message.getString());
        System.out.println("[CHAT] " + message.getString());
    }

    /** The lines shown in chat so far. */
    public List<String> chat() {
        return chat;
    }
}
