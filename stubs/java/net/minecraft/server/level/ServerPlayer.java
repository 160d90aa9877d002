// Stand-in for Minecraft's ServerPlayer (Minecraft 1.20.1 is served by no registry here): a player in
// a level, with a list that stands in for the connection to its client.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.Level;

public class ServerPlayer {
    private final Level level;
    /** What this player's client has received, a line a packet: its size and its channel. */
    public final List<String> received = new ArrayList<>();

    public ServerPlayer(Level level) {
        this.level = level;
    }

    /** level */
    public Level m_9236_() {
        return level;
    }
}
