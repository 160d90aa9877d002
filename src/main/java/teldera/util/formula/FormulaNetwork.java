/*
 * Sends the raw JSON of every formula the server holds to a player at login, and rebuilds those
 * formulas on the receiving side. onPlayerLogin reads the map from FormulaManager and sends one
 * SyncPayload on CHANNEL. encode and decode carry the map as an entry count followed by three
 * strings per entry. handle parses each string into a JsonFormula and then hands both the parsed
 * and the raw maps to FormulaManager.applySync.
 */
package teldera.util.formula;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * 公式包双端同步：玩家登录时，服务端将全部公式的原始 JSON 推送至客户端，
 * 客户端重新解析后覆盖本地公式。
 */
@Mod.EventBusSubscriber(modid = OOFormula.MODID, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class FormulaNetwork {

    private static final String PROTOCOL = "1";
    /**
     * Both directions accept only a peer whose version string equals PROTOCOL exactly, so changing
     * PROTOCOL makes peers with the old value fail the version check.
     */
    static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation(OOFormula.MODID, "sync"),
            () -> PROTOCOL,
            PROTOCOL::equals,
            PROTOCOL::equals);

    static {
        // Runs once, when the class is initialized. Id 0 is the only message id registered on this
        // channel, and encode, decode and handle must stay in step with each other.
        CHANNEL.registerMessage(0, SyncPayload.class, SyncPayload::encode, SyncPayload::decode, SyncPayload::handle);
    }

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity().m_9236_().f_46443_) return;

        Map<ResourceLocation, String> raws = FormulaManager.getAllRawJson();
        // With no formulas, no packet is sent at all.
        if (raws.isEmpty()) return;

        CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> (ServerPlayer) event.getEntity()),
                new SyncPayload(raws));
    }

    // ==================== 数据包 ====================

    record SyncPayload(Map<ResourceLocation, String> rawJson) {

        static void encode(SyncPayload p, FriendlyByteBuf buf) {
            // The count comes first so that decode knows how many entries to read. The three
            // strings of each entry must be read back in exactly this order.
            buf.writeInt(p.rawJson.size());
            for (var e : p.rawJson.entrySet()) {
                buf.m_130070_(e.getKey().m_135827_());
                buf.m_130070_(e.getKey().m_135815_());
                buf.m_130070_(e.getValue());
            }
        }

        static SyncPayload decode(FriendlyByteBuf buf) {
            int count = buf.readInt();
            Map<ResourceLocation, String> raw = new HashMap<>(count);
            for (int i = 0; i < count; i++) {
                // Java evaluates arguments left to right, so the first string read becomes the
                // first constructor argument, which matches the write order in encode.
                ResourceLocation id = new ResourceLocation(buf.m_130277_(), buf.m_130277_());
                raw.put(id, buf.m_130277_());
            }
            return new SyncPayload(raw);
        }

        static void handle(SyncPayload p, Supplier<NetworkEvent.Context> ctx) {
            // Parsing and applying run inside the enqueued work. If any string is malformed, the
            // exception is thrown before applySync is reached, so nothing from this packet is
            // applied.
            ctx.get().enqueueWork(() -> {
                // 把 raw JSON 还原为 JsonFormula，然后覆盖
                Gson gson = new Gson();
                Map<ResourceLocation, IFormula> formulas = new HashMap<>();
                for (var e : p.rawJson.entrySet()) {
                    formulas.put(e.getKey(),
                            new JsonFormula(gson.fromJson(e.getValue(), JsonObject.class)));
                }
                FormulaManager.applySync(formulas, p.rawJson);
            });
            ctx.get().setPacketHandled(true);
        }
    }
}
