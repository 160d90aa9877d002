/*
 * Keeps the global id-to-formula registry as two volatile maps, the built formulas and their JSON
 * text, that are replaced by whole reference rather than edited. The reload listener fills new
 * maps in its prepare step by scanning the formula directory of every namespace, and its apply
 * step publishes them; applySync publishes maps supplied by the caller. Readers take whatever pair
 * was last assigned; the two fields are written one after the other, so a reader can briefly see a
 * new MAP alongside an old RAW.
 */
package teldera.util.formula;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.InputStreamReader;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 全局公式注册表，承载“公式复用”的语义。
 *
 * <ul>
 *   <li>服务端：通过 {@link net.minecraftforge.event.AddReloadListenerEvent AddReloadListenerEvent}
 *       重载所有数据包中的数字公式。引用的目录为 {@code data/<namespace>/formula}，
 *       每个 {@code *.json} 文件对应一个 {@link ResourceLocation}。</li>
 *   <li>同步：{@link #applySync(Map, Map)} 直接写入给定的公式数据。</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = OOFormula.MODID, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class FormulaManager {

    /** 由 {@link Reloader#m_5787_ apply} 写入。{@code volatile} 以保证可见性。 */
    private static volatile Map<ResourceLocation, IFormula> MAP = Map.of();
    /** 原始 JSON 文本，与 {@link #MAP} 同步存储。 */
    private static volatile Map<ResourceLocation, String> RAW = Map.of();

    /** 获取公式，未注册时抛出异常。 */
    public static IFormula get(ResourceLocation id) {
        // A missing id is turned into an exception here, whereas getOrNull returns null.
        IFormula f = MAP.get(id);
        if (f == null) {
            throw new IllegalArgumentException("Unknown formula: " + id);
        }
        return f;
    }

    /** 安全获取，未注册时返回 {@code null}。 */
    public static IFormula getOrNull(ResourceLocation id) {
        return MAP.get(id);
    }

    /** 是否包含指定 ID。 */
    public static boolean contains(ResourceLocation id) {
        return MAP.containsKey(id);
    }

    /** 所有已注册的 (id → formula) 映射。 */
    public static Map<ResourceLocation, IFormula> getAll() {
        // The read-only view wraps the map held at call time; a later reload swaps the field, so
        // an earlier view keeps showing the old entries.
        return Collections.unmodifiableMap(MAP);
    }

    /** 所有已注册 ID → 原始 JSON 文本的映射。 */
    public static Map<ResourceLocation, String> getAllRawJson() {
        return Collections.unmodifiableMap(RAW);
    }

    /** 写入同步得到的全量公式数据。 */
    public static void applySync(Map<ResourceLocation, IFormula> formulas, Map<ResourceLocation, String> raw) {
        // The caller's maps are stored by reference without copying, so changing them afterwards
        // changes the registry.
        MAP = formulas;
        RAW = raw;
    }

    @SubscribeEvent
    public static void onAddReloadListeners(AddReloadListenerEvent event) {
        // A fresh listener is added on every reload-listener event.
        event.addListener(new Reloader());
    }

    // =====================================================================
    //  内部重载监听器
    // =====================================================================

    private static final class Reloader extends SimplePreparableReloadListener<Reloader.Result> {
        private static final Gson GSON = new Gson();
        private static final String DIRECTORY = "formula";
        private static final String SUFFIX = ".json";

        record Result(Map<ResourceLocation, IFormula> formulas, Map<ResourceLocation, String> raw) {
        }

        @Override
        protected Result m_5944_(ResourceManager resourceManager, ProfilerFiller profiler) {
            // Concurrent maps reject null keys and values, so a null formula or JSON string would
            // fail here.
            Map<ResourceLocation, IFormula> formulas = new ConcurrentHashMap<>();
            Map<ResourceLocation, String> raw = new ConcurrentHashMap<>();

            // 查找 data/<ns>/formula/*.json
            Map<ResourceLocation, Resource> resources = resourceManager.m_214159_(
                    DIRECTORY, rl -> rl.m_135815_().endsWith(SUFFIX));

            for (Map.Entry<ResourceLocation, Resource> entry : resources.entrySet()) {
                ResourceLocation fileLoc = entry.getKey();
                String path = fileLoc.m_135815_();
                // path = "formula/<name>.json"
                String formulaName = path.substring(DIRECTORY.length() + 1, path.length() - SUFFIX.length());
                ResourceLocation formulaId = ResourceLocation.fromNamespaceAndPath(
                        fileLoc.m_135827_(), formulaName);

                // The reader is closed by try-with-resources; with no charset given,
                // InputStreamReader decodes with the platform default.
                try (InputStreamReader reader = new InputStreamReader(entry.getValue().m_215507_())) {
                    JsonObject root = GSON.fromJson(reader, JsonObject.class);
                    // The stored text is Gson's compact re-serialisation of the parsed tree, not
                    // the file's original formatting.
                    String jsonStr = GSON.toJson(root);
                    formulas.put(formulaId, new JsonFormula(root));
                    raw.put(formulaId, jsonStr);
                } catch (Exception e) {
                    // One bad file throws out of the prepare step, so no Result is produced and
                    // this listener does not replace the maps with a partial set.
                    throw new RuntimeException("Failed to load formula: " + formulaId, e);
                }
            }
            return new Result(formulas, raw);
        }

        @Override
        protected void m_5787_(Result result, ResourceManager resourceManager, ProfilerFiller profiler) {
            // Runs after prepare has finished, swapping in both maps built for this reload.
            MAP = result.formulas;
            RAW = result.raw;
        }
    }
}
