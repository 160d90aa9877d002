// Stand-in for Forge's NetworkEvent (Forge is served by no registry here).
package net.minecraftforge.network;

public class NetworkEvent {

    /** The receiving side of a packet; its work runs at once, on the thread that received it. */
    public static class Context {
        public void enqueueWork(Runnable work) {
            work.run();
        }

        /** Nothing here reads the flag. */
        public void setPacketHandled(boolean handled) {
        }
    }
}
