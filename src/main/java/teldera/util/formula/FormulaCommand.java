/*
 * Registers a "/formula <id> [values]" server command whose id argument autocompletes from
 * FormulaManager's current registry. Both the bare-id form and the form with values go through
 * execute, which looks the id up, turns the value text into a double array, evaluates the formula
 * and sends either the result or an error back to the command source. execute returns 1 on success
 * and 0 on either failure path.
 */
package teldera.util.formula;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * /formula <id> [args...] —— 执行公式计算并输出结果。
 */
@Mod.EventBusSubscriber(modid = OOFormula.MODID, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class FormulaCommand {

    /**
     * The literal and the id argument share the text "formula" but are kept apart because one is
     * the command word and the other an argument key.
     */
    private static final String CMD = "formula";
    private static final String ARG_FORMULA = "formula";
    private static final String ARG_VALUES = "values";

    /** 自动补全：列出所有已注册的公式 ID */
    private static final SuggestionProvider<CommandSourceStack> FORMULA_SUGGESTIONS =
            (ctx, builder) -> {
                // Matching is case-insensitive and by substring, not prefix; an empty remainder
                // matches and suggests every registered id.
                String remaining = builder.getRemaining().toLowerCase();
                for (ResourceLocation id : FormulaManager.getAll().keySet()) {
                    String str = id.toString();
                    if (str.toLowerCase().contains(remaining)) {
                        builder.suggest(str);
                    }
                }
                return builder.buildFuture();
            };

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> disp = event.getDispatcher();

        // The bare-id form passes an empty string, which parseValues turns into a zero-length
        // array.
        disp.register(
                Commands.m_82127_(CMD)
                        .then(
                                Commands.m_82129_(ARG_FORMULA, ResourceLocationArgument.m_106984_())
                                        .suggests(FORMULA_SUGGESTIONS)
                                        // /formula <id>
                                        .executes(ctx -> execute(ctx, ""))
                                        // /formula <id> 1 2 3 ...
                                        .then(
                                                Commands.m_82129_(ARG_VALUES, StringArgumentType.greedyString())
                                                        .executes(ctx -> {
                                                            String valuesStr = StringArgumentType.getString(ctx, ARG_VALUES);
                                                            return execute(ctx, valuesStr);
                                                        })
                                        )
                        )
        );
    }

    private static int execute(CommandContext<CommandSourceStack> ctx, String valuesStr) {
        ResourceLocation id = ResourceLocationArgument.m_107011_(ctx, ARG_FORMULA);

        // getOrNull is used so an unknown id gives an error message instead of an exception.
        IFormula formula = FormulaManager.getOrNull(id);
        if (formula == null) {
            ctx.getSource().m_81352_(Component.m_237113_("Unknown formula: " + id));
            return 0;
        }

        double[] values = parseValues(valuesStr);

        try {
            double result = formula.accept(values);
            ctx.getSource().m_288197_(() -> Component.m_237113_(String.valueOf(result)), false);
            return 1;
        } catch (IllegalArgumentException e) {
            ctx.getSource().m_81352_(Component.m_237113_(
                    "Formula " + id + " expects at least " + formula.expectInputSize() + " values"));
            return 0;
        }
    }

    /**
     * Blank text gives an empty array; otherwise tokens split on runs of whitespace, and a token
     * that is not a number becomes 0 so positions are kept, e.g. "1 x 3" gives [1, 0, 3].
     */
    private static double[] parseValues(String s) {
        if (s.isBlank()) {
            return new double[0];
        }
        String[] parts = s.trim().split("\\s+");
        double[] vals = new double[parts.length];
        for (int i = 0; i < parts.length; i++) {
            try {
                vals[i] = Double.parseDouble(parts[i]);
            } catch (NumberFormatException e) {
                vals[i] = 0;
            }
        }
        return vals;
    }
}
