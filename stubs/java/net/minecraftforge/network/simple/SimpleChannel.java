// Stand-in for Forge's SimpleChannel (Forge is served by no registry here): a message sent to a
// player is encoded to bytes, handed to that player's client, then decoded and handled there.
package net.minecraftforge.network.simple;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class SimpleChannel {
    private final ResourceLocation name;
    private final Map<Integer, Message<?>> messages = new HashMap<>();

    private record Message<M>(Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
                              Function<FriendlyByteBuf, M> decoder,
                              BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
    }

    public SimpleChannel(ResourceLocation name) {
        this.name = name;
    }

    public <M> void registerMessage(int index, Class<M> messageType, BiConsumer<M, FriendlyByteBuf> encoder,
                                    Function<FriendlyByteBuf, M> decoder,
                                    BiConsumer<M, Supplier<NetworkEvent.Context>> messageConsumer) {
        messages.put(index, new Message<>(messageType, encoder, decoder, messageConsumer));
    }

    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        FriendlyByteBuf out = new FriendlyByteBuf();
        for (Map.Entry<Integer, Message<?>> entry : messages.entrySet()) {
            if (entry.getValue().type().isInstance(message)) {
                // The index goes out as a four-byte int here, while Forge writes it as a single
                // byte.
                out.writeInt(entry.getKey());
                encode(entry.getValue(), message, out);
            }
        }
        byte[] bytes = out.toByteArray();
        target.player().received.add(bytes.length + " bytes on channel " + name);
        // The client's side of the channel: the index picks the message's decoder and handler.
        FriendlyByteBuf in = new FriendlyByteBuf(bytes);
        handle(messages.get(in.readInt()), in);
    }

    private static <M> void encode(Message<M> message, Object payload, FriendlyByteBuf out) {
        message.encoder().accept(message.type().cast(payload), out);
    }

    private static <M> void handle(Message<M> message, FriendlyByteBuf in) {
        NetworkEvent.Context context = new NetworkEvent.Context();
        message.handler().accept(message.decoder().apply(in), () -> context);
    }
}
