package net.minecraft.client.multiplayer;

/** Stand-in for Minecraft's ServerData: the address of the multiplayer server joined. */
public class ServerData {
    public String ip;
    private final boolean realm;

    public ServerData(String ip, boolean realm) {
        this.ip = ip;
        this.realm = realm;
    }

    public boolean isRealm() {
        return realm;
    }
}
