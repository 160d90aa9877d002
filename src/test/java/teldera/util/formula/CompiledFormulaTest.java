/*
 * Checks CompiledFormula against the tree that Parser builds from the same "#n = expression"
 * pattern. Its values must match AstNode.eval and land in the target slot, constant parts fold and
 * slot pairs fuse into fewer instructions, a minus after "(" binds to the first term, and
 * malformed patterns throw at construction.
 */
package teldera.util.formula;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CompiledFormulaTest {

    /** Between them every opcode, each in at most 4 instructions. */
    private static final String[] EXPRESSIONS = {
            "#1 + 2", "#1 - 2", "#1 * 2", "#1 / 2", "(-#1)", "(-(2 * 3))", "(2 + 3) * 4 - 1 / 2",
            "min(#1, 2)", "max(#1, 2)", "pow(#1, 2)", "log(2, #2)",
            "#1 + #2", "#1 - #2", "#1 * #2", "#1 / #2", "min(#1, #2)", "max(#1, #2)", "pow(#2, #1)", "log(#2, #4)",
            "round(#1 * 2)", "floor(#1 * 2)", "ceil(#1 * 2)", "round(#1)", "floor(#1)", "ceil(#1)",
            "round(2.5) + floor(2.5) * ceil(2.5)", "pow(2, 3) + min(4, 1) - max(4, 1) / log(2, 8)",
    };

    @Test
    void evalMatchesTheTreeOnTheUnrolledPathAndTheLoop() {
        for (String e : EXPRESSIONS) {
            // The wrapper adds MUL_VV, PUSH_NUMBER, MIN_F and ADD, so it always runs in the loop.
            for (String pattern : new String[]{"#0 = " + e, "#0 = (" + e + ") + min(#3 * #4, 2)"}) {
                CompiledFormula compiled = new CompiledFormula(pattern);
                // Relational > binds before ==, so this says only the wrapped pattern goes over 4
                // instructions, and every bare expression must fit in 4.
                assertTrue(pattern.contains("min(#3") == compiled.instructionCount() > 4, pattern);
                // Here #3 * #4 is -21, so the wrapper's min(-21, 2) adds -21 to each expression.
                double[] values = {0, 2.6, 4, -3, 7};
                // The tree works on a clone, so the compiled run starts from the same values.
                double tree = new Parser(pattern).parse().ast().eval(values.clone());
                assertEquals(tree, compiled.eval(values), pattern);
                assertEquals(tree, values[0], pattern);
            }
        }
    }

    @Test
    void constantsFoldAndVariablePairsFuse() {
        assertEquals(1, new CompiledFormula("#0 = (2 + 3) * (-4) - round(2.5)").instructionCount());
        assertEquals(1, new CompiledFormula("#0 = max(#1, #2)").instructionCount());
        assertEquals(1, new CompiledFormula("#0 = ceil(#1)").instructionCount());
        assertEquals(3, new CompiledFormula("#0 = #1 * #2 + 1").instructionCount());
    }

    @Test
    void aMinusAfterAParenthesisNegatesTheFirstTermAlone() {
        // With #1 = 4 and #2 = 4: -4 * 2 = -8, plus 4 is -4, minus 1 is -5. Negating the whole sum
        // would give -11 instead.
        assertEquals(-5, new CompiledFormula("#0 = (-#1 * 2 + #2 - 1)").eval(new double[]{0, 4, 4}));
    }

    @Test
    void evalWritesOnlyTheTargetSlotAfterReadingIt() {
        double[] values = {1, 2, 10};
        // 1 + 2 + 10 = 13 uses the old #2 before it is overwritten.
        assertEquals(13, new CompiledFormula("#2 = #0 + #1 + #2").eval(values));
        assertArrayEquals(new double[]{1, 2, 13}, values);
    }

    @Test
    void parseErrors() {
        String[] bad = {"#0 = foo(#1)", "#0 = min(#1)", "#0 = round(#1, 2)", "#0 = -#1", "#0 = #1 #2",
                "#0 = (#1 + 2", "#1 + 2", "#0 #1", "#0 = #1 $ 2"};
        for (String pattern : bad) {
            assertThrows(RuntimeException.class, () -> new CompiledFormula(pattern), pattern);
        }
    }
}
