/*
 * Compiles a JSON formula definition once into an array of steps, then runs those steps against a
 * fresh slot array on each accept call. The constructor sizes the slots (inputs, then caches, then
 * one return slot), builds the alias map and resolves the output slot. It then recursively turns
 * the formula element into straight assignment steps and conditional steps. Before any string is
 * parsed, preprocess rewrites #alias references to #index. varMap exists only while the
 * constructor runs, so preprocess cannot be used afterwards. executeStep runs the steps in order,
 * and every step reads and writes the same slot array.
 */
package teldera.util.formula;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 解析JSON文件来进行数值计算的IFormula
 * <p>
 * <h3>简单格式</h3>
 * <pre>
 * {
 *   "input": 2,
 *   "caches": ["_a", "_b"],
 *   "formula": [
 *     "#3 = pow((#0+#1)*2, 3) +2*#0",
 *     { "if": "#3==#0", "formula": ["#3 = 1"] },
 *     {
 *       "chain": [
 *         { "condition": "#0>=100", "formula": ["#4 = pow(#3, 0.5)"] }
 *       ],
 *       "default": ["#4 = #0+#1"]
 *     }
 *   ],
 *   "output": "#2"
 * }
 * </pre>
 * <ul>
 *   <li>JSON 中 <tt>formula</tt> 数组的所有项<b>从上到下</b>依次执行，<b>顺序不可调换</b></li>
 *   <li>条件组中 <tt>chain</tt> 的每个分支按顺序检查，第一个满足的执行；全不满足走 <tt>default</tt></li>
 *   <li>变量引用支持数字序号 (<tt>#0</tt>) 和别名 (<tt>#_a</tt>)，解析时自动替换</li>
 *   <li>未赋值的缓存变量默认为 0</li>
 * </ul>
 */
final class JsonFormula implements IFormula {

    /**
     * Operator codes stored in Condition.op. evaluate treats any other value as false.
     */
    static final int OP_EQ = 0, OP_NE = 1, OP_GE = 2, OP_LE = 3, OP_GT = 4, OP_LT = 5;

    final int expectInputSize;
    /**
     * One slot past the last cache slot. Bare expressions write here, and the slot array holds
     * returnSlot + 1 entries. Example: 2 inputs and 2 caches give inputs in 0-1, caches in 2-3 and
     * the return slot at 4.
     */
    final int returnSlot;
    /**
     * Slot whose final value accept returns, or -1 to return the value produced by the last
     * top-level step.
     */
    final int outputIdx;
    final Step[] steps;

    /**
     * Alias to slot index, used only by preprocess during construction.
     */
    private Map<String, Integer> varMap;

    JsonFormula(JsonObject json) {
        // When both "inputs" and "input" are present, the named list wins and sets the count.
        // Caches follow the same rule.
        boolean hasNamedInputs = json.has("inputs");
        int inputLen;
        if (hasNamedInputs) {
            inputLen = json.getAsJsonArray("inputs").size();
        } else if (json.has("input")) {
            inputLen = json.get("input").getAsInt();
        } else {
            throw new RuntimeException("Formula missing required field: inputs or input");
        }
        this.expectInputSize = inputLen;

        boolean hasNamedCaches = json.has("caches");
        int cacheLen;
        if (hasNamedCaches) {
            cacheLen = json.getAsJsonArray("caches").size();
        } else if (json.has("cache")) {
            cacheLen = json.get("cache").getAsInt();
        } else {
            cacheLen = 0;
        }
        this.returnSlot = inputLen + cacheLen;

        varMap = new HashMap<>();
        // Input aliases are registered first, then cache aliases. A cache alias with the same name
        // as an input alias overwrites it.
        if (hasNamedInputs) {
            JsonArray arr = json.getAsJsonArray("inputs");
            for (int i = 0; i < inputLen; i++) {
                varMap.put(arr.get(i).getAsString(), i);
            }
        }
        if (hasNamedCaches) {
            JsonArray arr = json.getAsJsonArray("caches");
            for (int i = 0; i < cacheLen; i++) {
                varMap.put(arr.get(i).getAsString(), inputLen + i);
            }
        }

        JsonElement formulaElem = json.get("formula");
        if (formulaElem == null) {
            throw new RuntimeException("Formula missing required field: formula");
        }

        if (json.has("output")) {
            // The output is preprocessed so that an alias resolves. Only a single "#n" is
            // accepted. Something like "#2+1" throws from parseInt. The return slot itself counts
            // as in range.
            String raw = preprocess(json.get("output").getAsString().trim());
            if (raw.startsWith("#") && raw.length() >= 2) {
                int idx = Integer.parseInt(raw.substring(1));
                if (idx < 0 || idx > returnSlot) {
                    throw new RuntimeException("Output index out of range: " + idx);
                }
                this.outputIdx = idx;
            } else {
                throw new RuntimeException("Invalid output field: " + raw);
            }
        } else {
            this.outputIdx = -1;
        }

        List<Step> stepList = new ArrayList<>();
        // Depth starts at 0. This must run before varMap is cleared, because every string passes
        // through preprocess.
        parseFormulaElement(formulaElem, 0, stepList);
        this.steps = stepList.toArray(new Step[0]);
        this.varMap = null;
    }

    @Override
    public int expectInputSize() {
        return expectInputSize;
    }

    @Override
    public double accept(double... values) {
        // Extra values beyond expectInputSize are ignored. vars is new on each call, so caches and
        // the return slot start at 0 and nothing carries over between calls. With no steps and no
        // output, the result is 0.
        if (values.length < expectInputSize) {
            throw new IllegalArgumentException(
                    "Expected at least " + expectInputSize + " values, got " + values.length);
        }
        double[] vars = new double[returnSlot + 1];
        System.arraycopy(values, 0, vars, 0, expectInputSize);
        Step[] s = this.steps;
        double result = 0;
        for (int i = 0; i < s.length; i++) {
            result = executeStep(s[i], vars);
        }
        return outputIdx >= 0 ? vars[outputIdx] : result;
    }

    /**
     * A straight step returns its own evaluation. A conditional step runs only the first branch
     * whose condition holds, or else the default body, and returns the value of the last step in
     * that body. An empty body yields 0.
     */
    private static double executeStep(Step step, double[] vars) {
        if (step instanceof StraightStep s) {
            return s.formula.eval(vars);
        } else {
            ConditionalStep c = (ConditionalStep) step;
            ConditionalBranch[] branches = c.branches;
            for (int i = 0; i < branches.length; i++) {
                if (branches[i].condition.evaluate(vars)) {
                    Step[] body = branches[i].steps;
                    double r = 0;
                    for (int j = 0; j < body.length; j++) {
                        r = executeStep(body[j], vars);
                    }
                    return r;
                }
            }
            Step[] defBody = c.defaultBranch;
            double r = 0;
            for (int j = 0; j < defBody.length; j++) {
                r = executeStep(defBody[j], vars);
            }
            return r;
        }
    }

    /**
     * Strings become straight steps. Arrays are flattened in order into the same list at the same
     * depth. Each object becomes one conditional step one level deeper. A JSON null throws.
     */
    private void parseFormulaElement(JsonElement elem, int depth, List<Step> out) {
        if (elem.isJsonPrimitive()) {
            out.add(parseFormulaString(elem.getAsString()));
        } else if (elem.isJsonArray()) {
            var arr = elem.getAsJsonArray();
            for (int i = 0; i < arr.size(); i++) {
                parseFormulaElement(arr.get(i), depth, out);
            }
        } else if (elem.isJsonObject()) {
            out.add(parseConditional(elem.getAsJsonObject(), depth + 1));
        } else {
            throw new RuntimeException("Unexpected formula element type: " + elem);
        }
    }

    /**
     * An expression without a "#n =" prefix is assigned to the return slot. With returnSlot 4,
     * "#0+#1" becomes "#4 = #0+#1". Preprocessing runs first, so "#_a = 1" is seen as an
     * assignment.
     */
    private StraightStep parseFormulaString(String str) {
        String trimmed = preprocess(str.trim());
        if (!isAssignment(trimmed)) {
            trimmed = "#" + returnSlot + " = " + trimmed;
        }
        return new StraightStep(new CompiledFormula(trimmed));
    }

    /**
     * Matches "#", then digits, optional spaces and "=". "#12 = 3" matches. "#0+#1" does not,
     * because "+" follows the digits.
     */
    private static boolean isAssignment(String s) {
        if (!s.startsWith("#")) return false;
        int i = 1;
        while (i < s.length() && Character.isDigit(s.charAt(i))) i++;
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        return i < s.length() && s.charAt(i) == '=';
    }

    private ConditionalStep parseConditional(JsonObject obj, int depth) {
        // A top-level conditional has depth 1, so at most seven conditionals can be nested.
        if (depth > 7) {
            throw new RuntimeException("条件嵌套过深，影响游戏性能");
        }
        List<ConditionalBranch> branchList = new ArrayList<>();
        List<Step> defaultSteps = new ArrayList<>();

        // "if" is checked before "chain", so an object that has both is treated as an if. An
        // object with neither must have "condition" and "formula", and it gets no default body.
        if (obj.has("if")) {
            Condition cond = Condition.parse(preprocess(obj.get("if").getAsString()));
            List<Step> ifSteps = new ArrayList<>();
            parseFormulaElement(obj.get("formula"), depth, ifSteps);
            branchList.add(new ConditionalBranch(cond, ifSteps.toArray(new Step[0])));
            if (obj.has("else")) {
                parseFormulaElement(obj.get("else"), depth, defaultSteps);
            }
        } else if (obj.has("chain")) {
            var chainArr = obj.getAsJsonArray("chain");
            for (int i = 0; i < chainArr.size(); i++) {
                var entry = chainArr.get(i).getAsJsonObject();
                Condition cond = Condition.parse(preprocess(entry.get("condition").getAsString()));
                List<Step> steps = new ArrayList<>();
                parseFormulaElement(entry.get("formula"), depth, steps);
                branchList.add(new ConditionalBranch(cond, steps.toArray(new Step[0])));
            }
            if (obj.has("default")) {
                parseFormulaElement(obj.get("default"), depth, defaultSteps);
            }
        } else {
            Condition cond = Condition.parse(preprocess(obj.get("condition").getAsString()));
            List<Step> steps = new ArrayList<>();
            parseFormulaElement(obj.get("formula"), depth, steps);
            branchList.add(new ConditionalBranch(cond, steps.toArray(new Step[0])));
        }

        return new ConditionalStep(branchList.toArray(new ConditionalBranch[0]),
                defaultSteps.toArray(new Step[0]));
    }

    /**
     * Replaces #name, where name starts with a letter or underscore, with #index. Numeric
     * references pass through unchanged. With 2 inputs and caches ["_a","_b"], "#_b*2" becomes
     * "#3*2". An unknown alias throws.
     */
    private String preprocess(String s) {
        var sb = new StringBuilder(s.length() + 8);
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (c == '#' && i + 1 < s.length()) {
                char next = s.charAt(i + 1);
                if (Character.isLetter(next) || next == '_') {
                    int end = i + 1;
                    while (end < s.length() && (Character.isLetterOrDigit(s.charAt(end)) || s.charAt(end) == '_')) {
                        end++;
                    }
                    String name = s.substring(i + 1, end);
                    Integer idx = varMap.get(name);
                    if (idx == null) {
                        throw new RuntimeException("Unknown variable: #" + name);
                    }
                    sb.append('#').append(idx);
                    i = end;
                    continue;
                }
            }
            sb.append(c);
            i++;
        }
        return sb.toString();
    }

    // ==================== 步骤模型 ====================

    sealed interface Step permits StraightStep, ConditionalStep {}

    /**
     * Wraps one compiled assignment, whose evaluation also becomes the step's value.
     */
    record StraightStep(CompiledFormula formula) implements Step {}

    /**
     * Branches are tried in order. defaultBranch is empty when no else or default is given.
     */
    record ConditionalStep(ConditionalBranch[] branches, Step[] defaultBranch) implements Step {}

    record ConditionalBranch(Condition condition, Step[] steps) {}

    // ==================== 条件 ====================

    record Condition(
            int op,
            boolean leftIsVar, double leftConst, int leftVarIdx,
            boolean rightIsVar, double rightConst, int rightVarIdx) {

        /**
         * Each side is either a constant or a slot read. A NaN operand makes every comparison
         * false except !=.
         */
        boolean evaluate(double[] vars) {
            double l = leftIsVar ? vars[leftVarIdx] : leftConst;
            double r = rightIsVar ? vars[rightVarIdx] : rightConst;
            return switch (op) {
                case OP_EQ -> l == r;
                case OP_NE -> l != r;
                case OP_GT -> l > r;
                case OP_LT -> l < r;
                case OP_GE -> l >= r;
                case OP_LE -> l <= r;
                default -> false;
            };
        }

        /**
         * Two-character operators are checked before ">" and "<", so ">=" is not split. A lone "="
         * matches nothing and throws. Only the first occurrence of the matched operator splits the
         * text.
         */
        static Condition parse(String s) {
            String trimmed = s.trim();
            int opIdx = trimmed.indexOf("==");
            if (opIdx >= 0) return build(trimmed, opIdx, 2, OP_EQ);
            opIdx = trimmed.indexOf("!=");
            if (opIdx >= 0) return build(trimmed, opIdx, 2, OP_NE);
            opIdx = trimmed.indexOf(">=");
            if (opIdx >= 0) return build(trimmed, opIdx, 2, OP_GE);
            opIdx = trimmed.indexOf("<=");
            if (opIdx >= 0) return build(trimmed, opIdx, 2, OP_LE);
            opIdx = trimmed.indexOf('>');
            if (opIdx >= 0) return build(trimmed, opIdx, 1, OP_GT);
            opIdx = trimmed.indexOf('<');
            if (opIdx >= 0) return build(trimmed, opIdx, 1, OP_LT);
            throw new RuntimeException("Unknown comparison operator in: " + s);
        }

        /**
         * Each side must be a plain number or "#n", so "#0+1>2" fails in parseDouble. Example:
         * "#0>=100" gives OP_GE, left slot 0 and right constant 100.
         */
        private static Condition build(String s, int opIdx, int opLen, int op) {
            String left = s.substring(0, opIdx).trim();
            String right = s.substring(opIdx + opLen).trim();
            if (left.isEmpty() || right.isEmpty()) {
                throw new RuntimeException("Invalid condition format: " + s);
            }
            boolean leftIsVar = left.startsWith("#");
            boolean rightIsVar = right.startsWith("#");
            double leftConst = leftIsVar ? 0 : Double.parseDouble(left);
            int leftVarIdx = leftIsVar ? Integer.parseInt(left.substring(1)) : 0;
            double rightConst = rightIsVar ? 0 : Double.parseDouble(right);
            int rightVarIdx = rightIsVar ? Integer.parseInt(right.substring(1)) : 0;
            return new Condition(op, leftIsVar, leftConst, leftVarIdx, rightIsVar, rightConst, rightVarIdx);
        }

    }
}
