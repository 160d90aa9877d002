/*
 * Runs FormulaBuilderTest.main and reads its static failed and passed counters; passed > 0 keeps a
 * run that checked nothing from counting as a pass.
 */
package teldera.util.formula;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Runs the self-check program, whose every formula FormulaBuilder builds. */
class FormulaBuilderSelfCheckTest {

    @Test
    void everyCheckOfTheSelfCheckProgramPasses() {
        FormulaBuilderTest.main(new String[0]);
        assertEquals(0, FormulaBuilderTest.failed);
        assertTrue(FormulaBuilderTest.passed > 0);
    }
}
