/*
 * Builds JsonFormula from JSON text parsed by Gson and checks what accept returns. It covers named
 * slots, if/else and chain steps, the return slot for bare expressions, caches reset on each call,
 * every comparison, the nesting limit, load-time errors and the input count.
 */
package teldera.util.formula;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;

class JsonFormulaTest {

    private static JsonFormula formula(String json) {
        return new JsonFormula(JsonParser.parseString(json).getAsJsonObject());
    }

    @Test
    void namedInputsCachesIfElseChainDefaultAndAliasedOutput() {
        JsonFormula f = formula("""
                {"inputs": ["x", "y"], "caches": ["_sum", "_out"],
                 "formula": [
                   "#_sum = #x + #y",
                   {"if": "#_sum > 10", "formula": "#_out = #_sum * 2", "else": "#_out = #_sum"},
                   {"chain": [{"condition": "#x == 0", "formula": ["#_out = (-1)"]},
                              {"condition": "#y >= 100", "formula": ["#_out = 100"]}],
                    "default": ["#_out = #_out + 1"]}
                 ],
                 "output": "#_out"}""");
        assertEquals(2, f.expectInputSize());
        // Traces: (1,3) sums to 4, which is not over 10, so _out = 4; neither branch holds, and
        // the default makes 5. (5,10) gives 15, then 30, then 31. (0,3) takes the x == 0 branch
        // and gives -1. (1,100) takes the y >= 100 branch and gives 100.
        assertEquals(5, f.accept(1, 3));
        assertEquals(31, f.accept(5, 10));
        assertEquals(-1, f.accept(0, 3));
        assertEquals(100, f.accept(1, 100));
    }

    /**
     * In the first case 4 * 3 = 12 fills the return slot #2, the last step copies it to #1, and
     * output #2 gives 12.
     */
    @Test
    void bareExpressionsGoToTheReturnSlotAndTheLastStepIsTheResult() {
        // input 1 + cache 1: the return slot is #2.
        assertEquals(12, formula("{\"input\": 1, \"cache\": 1, \"formula\": [\"#0 * 3\", \"#1 = #2\"], \"output\": \"#2\"}")
                .accept(4));
        // With no output the last step's value is the result: 5 * 3 goes to the return slot #1,
        // then 5 + 2 = 7 is returned.
        assertEquals(7, formula("{\"input\": 1, \"formula\": [\"#0 * 3\", \"#0 + 2\"]}").accept(5));
        // A condition step with no branch taken and no default yields 0 as the last step.
        assertEquals(0, formula("{\"input\": 1, \"formula\": [\"#0\", {\"condition\": \"#0 < 0\", \"formula\": \"1\"}]}")
                .accept(5));
    }

    @Test
    void cachesStartAtZeroOnEveryCall() {
        JsonFormula f = formula("{\"input\": 1, \"caches\": [\"c\"], \"formula\": \"#c = #c + #0\", \"output\": \"#c\"}");
        // Both calls give 5, since c starts at 0 again on the second call.
        assertEquals(5, f.accept(5));
        assertEquals(5, f.accept(5));
    }

    @Test
    void everyComparisonOperator() {
        // Each case is a condition, a value that makes it true and one that makes it false; the
        // last case puts the slot on the right.
        String[][] cases = {{"#0 == 2", "2", "3"}, {"#0 != 2", "3", "2"}, {"#0 >= 2", "2", "1"},
                {"#0 <= 2", "2", "3"}, {"#0 > 2", "3", "2"}, {"#0 < 2", "1", "2"}, {"2 < #0", "3", "2"}};
        for (String[] c : cases) {
            JsonFormula f = formula("{\"input\": 1, \"formula\": {\"if\": \"" + c[0] + "\", \"formula\": \"1\", \"else\": \"0\"}}");
            assertEquals(1, f.accept(Double.parseDouble(c[1])), c[0]);
            assertEquals(0, f.accept(Double.parseDouble(c[2])), c[0]);
        }
    }

    @Test
    void nestingUpToSevenLevels() {
        assertEquals(1, formula(nested(7)).accept(1));
        assertThrows(RuntimeException.class, () -> formula(nested(8)));
    }

    /**
     * Wraps #1 = 1 in depth if steps on #0 > 0, so input 1 passes every level and output #1 is 1.
     */
    private static String nested(int depth) {
        String body = "\"#1 = 1\"";
        for (int i = 0; i < depth; i++) {
            body = "{\"if\": \"#0 > 0\", \"formula\": " + body + "}";
        }
        return "{\"input\": 1, \"cache\": 1, \"formula\": " + body + ", \"output\": \"#1\"}";
    }

    @Test
    void loadTimeErrors() {
        String[] bad = {
                "{\"input\": 1}",
                "{\"formula\": \"#0 = 1\"}",
                "{\"input\": 1, \"formula\": \"#0 = #nope\"}",
                "{\"input\": 1, \"formula\": \"#0 = 1\", \"output\": \"#2\"}",
                "{\"input\": 1, \"formula\": \"#0 = 1\", \"output\": \"0\"}",
                "{\"input\": 1, \"formula\": {\"if\": \"#0\", \"formula\": \"1\"}}",
                "{\"input\": 1, \"formula\": {\"if\": \"#0 >\", \"formula\": \"1\"}}",
        };
        for (String json : bad) {
            assertThrows(RuntimeException.class, () -> formula(json), json);
        }
    }

    @Test
    void tooFewValuesThrowAndExtraValuesAreIgnored() {
        JsonFormula f = formula("{\"input\": 2, \"formula\": \"#0 + #1\"}");
        // Fewer values than expectInputSize throw; the third value is ignored, so 1 + 2 = 3.
        assertThrows(IllegalArgumentException.class, () -> f.accept(1));
        assertEquals(3, f.accept(1, 2, 100));
    }
}
