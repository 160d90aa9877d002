/*
 * Lists the built-in formula functions with their fixed argument counts. MAP resolves identifiers
 * for the lexer and the parser.
 */
package teldera.util.formula;

import java.util.Map;

enum FuncType {
    Min(2), Max(2), Pow(2), Log(2),
    Round(1), Floor(1), Ceil(1);

    final int argCount;

    FuncType(int argCount) {
        this.argCount = argCount;
    }

    /**
     * Keys are lowercase only, so the lexer rejects "Min" as an unknown function.
     */
    static final Map<String, FuncType> MAP = Map.ofEntries(
            Map.entry("min", Min), Map.entry("max", Max),
            Map.entry("pow", Pow), Map.entry("log", Log),
            Map.entry("round", Round), Map.entry("floor", Floor), Map.entry("ceil", Ceil));
}
