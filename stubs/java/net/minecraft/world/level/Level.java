// Stand-in for Minecraft's Level (Minecraft 1.20.1 is served by no registry here): only which side
// it lives on.
package net.minecraft.world.level;

public class Level {
    /** isClientSide */
    public final boolean f_46443_;

    public Level(boolean clientSide) {
        this.f_46443_ = clientSide;
    }
}
