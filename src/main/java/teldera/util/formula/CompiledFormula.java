/*
 * Turns a formula pattern into a flat postfix program held in four parallel arrays, then runs that
 * program against a caller's double array. The constructor parses the pattern and walks the
 * resulting AST depth-first with compileInto. The emit helpers append opcodes to a CodeBuf,
 * folding pairs of constants into one and fusing pairs of variables, or a single variable under a
 * unary function, into one instruction. CodeBuf also tracks the peak stack depth, which sizes the
 * one evaluation stack. eval runs the opcodes on that stack and stores the single remaining value
 * into the target slot of the values array. The stack belongs to the instance, so concurrent eval
 * calls on one instance would share it.
 */
package teldera.util.formula;

import java.util.ArrayList;

/**
 * A pre-compiled formula expression derived from a pattern string.
 *
 * <p>Variables are mapped to array indices at compile time. Arithmetic operators,
 * {@code min}/{@code max}, and other math functions are supported.
 *
 * <p>The formula is compiled to a flat bytecode array for direct stack-based
 * evaluation with O(1) dispatch per instruction and zero allocation. The result
 * is written into the target slot of the values array.
 */
public class CompiledFormula {

    // ---- Instruction opcodes ----
    private static final int PUSH_NUMBER     = 0;
    /**
     * The numeric values are fixed. CodeBuf.emit decides stack growth by ranges of them, so
     * renumbering must keep each range together.
     */
    private static final int PUSH_VAR        = 1;
    /**
     * ADD through LOG_F pop the top two values and push one result, and NEGATE rewrites the top in
     * place; none of them raise the depth count in CodeBuf.emit.
     */
    private static final int ADD             = 2;
    private static final int SUB             = 3;
    private static final int MUL             = 4;
    private static final int DIV             = 5;
    private static final int NEGATE          = 6;
    private static final int MIN_F           = 7;
    private static final int MAX_F           = 8;
    private static final int POW_F           = 9;
    private static final int LOG_F           = 10;
    /**
     * ADD_VV through LOG_VV read two variables through idxs and idxs2 and push the result,
     * replacing a pair of PUSH_VAR instructions.
     */
    private static final int ADD_VV          = 11;
    private static final int SUB_VV          = 12;
    private static final int MUL_VV          = 13;
    private static final int DIV_VV          = 14;
    private static final int MIN_VV          = 15;
    private static final int MAX_VV          = 16;
    private static final int POW_VV          = 17;
    private static final int LOG_VV          = 18;
    private static final int ROUND_F         = 19;
    private static final int FLOOR_F         = 20;
    private static final int CEIL_F          = 21;
    /**
     * ROUND_V, FLOOR_V and CEIL_V read one variable through idxs and push, replacing a single
     * PUSH_VAR, while the F forms above rewrite the top of the stack in place.
     */
    private static final int ROUND_V         = 22;
    private static final int FLOOR_V         = 23;
    private static final int CEIL_V          = 24;

    /** Formula size at or below which the evaluator manually unrolls the switch. */
    private static final int UNROLL_LIMIT = 4;

    /**
     * Slot in the values array that eval overwrites with the result; it comes from the parse
     * result, not from the AST.
     */
    private final int targetIdx;
    /**
     * ops, nums, idxs and idxs2 have equal length and are indexed by instruction; a slot that an
     * opcode does not read holds 0.
     */
    private final int[] ops;
    private final double[] nums;
    private final int[] idxs;       // primary variable index
    private final int[] idxs2;      // secondary variable index (fused var-var ops)
    /**
     * Its length is CodeBuf.maxDepth, and it is never cleared, since a balanced program writes
     * each slot with a push before any opcode reads it.
     */
    private final double[] stack;   // reused evaluation stack

    public CompiledFormula(String pattern) {
        // The parse result supplies both the target index and the AST; the AST is used only for
        // compiling and is not kept.
        var parser = new Parser(pattern);
        var result = parser.parse();
        this.targetIdx = result.targetIdx();

        CodeBuf buf = new CodeBuf();
        compileInto(result.ast(), buf);

        int n = buf.size();
        this.ops        = new int[n];
        this.nums       = new double[n];
        this.idxs       = new int[n];
        this.idxs2      = new int[n];
        // Unboxes the CodeBuf lists into primitive arrays, so eval reads no boxed values.
        for (int i = 0; i < n; i++) {
            this.ops[i]        = buf.ops.get(i);
            this.nums[i]       = buf.nums.get(i);
            this.idxs[i]       = buf.idxs.get(i);
            this.idxs2[i]      = buf.idxs2.get(i);
        }
        // The stack is sized by depth, not by instruction count: (a+1)*(b+2) compiles to seven
        // instructions but never holds more than three values.
        this.stack = new double[buf.maxDepth];
    }

    /**
     * values must be long enough for every variable index and for targetIdx. The arithmetic
     * follows IEEE double rules, so division by zero or the log of a non-positive number gives
     * Infinity or NaN instead of throwing.
     */
    public final double eval(double[] values) {
        final int[] ops = this.ops;
        final double[] nums = this.nums;
        final int[] idxs = this.idxs;
        final int[] idxs2 = this.idxs2;
        final double[] stack = this.stack;
        // sp counts live values; binary opcodes combine stack[sp-2] and stack[sp-1] into
        // stack[sp-2].
        int   sp   = 0;
        final int len = ops.length;

        // For up to four instructions the switch body is written out once for each index from 0 to
        // 3 instead of looping, so any change to an opcode must be made in all four copies and in
        // the loop below.
        if (len <= UNROLL_LIMIT) {
            // ---- Unrolled: up to 4 instructions, no loop overhead ----
            if (len > 0) switch (ops[0]) {
                case PUSH_NUMBER     -> stack[sp++] = nums[0];
                case PUSH_VAR        -> stack[sp++] = values[idxs[0]];
                case ADD             -> { stack[sp - 2] += stack[sp - 1]; sp--; }
                case SUB             -> { stack[sp - 2] -= stack[sp - 1]; sp--; }
                case MUL             -> { stack[sp - 2] *= stack[sp - 1]; sp--; }
                case DIV             -> { stack[sp - 2] /= stack[sp - 1]; sp--; }
                case NEGATE          -> stack[sp - 1] = -stack[sp - 1];
                case MIN_F           -> { stack[sp - 2] = Math.min(stack[sp - 2], stack[sp - 1]); sp--; }
                case MAX_F           -> { stack[sp - 2] = Math.max(stack[sp - 2], stack[sp - 1]); sp--; }
                case POW_F           -> { stack[sp - 2] = Math.pow(stack[sp - 2], stack[sp - 1]); sp--; }
                // The value below the top is the base: with 2 pushed before 8, the result is ln 8
                // / ln 2 = 3.
                case LOG_F           -> { stack[sp - 2] = Math.log(stack[sp - 1]) / Math.log(stack[sp - 2]); sp--; }
                // Fused var-var ops
                case ADD_VV          -> stack[sp++] = values[idxs[0]] + values[idxs2[0]];
                case SUB_VV          -> stack[sp++] = values[idxs[0]] - values[idxs2[0]];
                case MUL_VV          -> stack[sp++] = values[idxs[0]] * values[idxs2[0]];
                case DIV_VV          -> stack[sp++] = values[idxs[0]] / values[idxs2[0]];
                case MIN_VV          -> stack[sp++] = Math.min(values[idxs[0]], values[idxs2[0]]);
                case MAX_VV          -> stack[sp++] = Math.max(values[idxs[0]], values[idxs2[0]]);
                case POW_VV          -> stack[sp++] = Math.pow(values[idxs[0]], values[idxs2[0]]);
                // idxs holds the first argument (the base) and idxs2 the second, so this matches
                // LOG_F.
                case LOG_VV          -> stack[sp++] = Math.log(values[idxs2[0]]) / Math.log(values[idxs[0]]);
                // Unary functions
                case ROUND_F         -> stack[sp - 1] = Math.round(stack[sp - 1]);
                case FLOOR_F         -> stack[sp - 1] = Math.floor(stack[sp - 1]);
                case CEIL_F          -> stack[sp - 1] = Math.ceil(stack[sp - 1]);
                // Math.round returns a long that is widened back to double, and halves round
                // toward positive infinity, so 2.5 gives 3 and -2.5 gives -2.
                case ROUND_V         -> stack[sp++] = Math.round(values[idxs[0]]);
                case FLOOR_V         -> stack[sp++] = Math.floor(values[idxs[0]]);
                case CEIL_V          -> stack[sp++] = Math.ceil(values[idxs[0]]);
            }
            // Same dispatch as above, with every operand array read at index 1; the blocks for
            // indices 2 and 3 repeat it.
            if (len > 1) switch (ops[1]) {
                case PUSH_NUMBER     -> stack[sp++] = nums[1];
                case PUSH_VAR        -> stack[sp++] = values[idxs[1]];
                case ADD             -> { stack[sp - 2] += stack[sp - 1]; sp--; }
                case SUB             -> { stack[sp - 2] -= stack[sp - 1]; sp--; }
                case MUL             -> { stack[sp - 2] *= stack[sp - 1]; sp--; }
                case DIV             -> { stack[sp - 2] /= stack[sp - 1]; sp--; }
                case NEGATE          -> stack[sp - 1] = -stack[sp - 1];
                case MIN_F           -> { stack[sp - 2] = Math.min(stack[sp - 2], stack[sp - 1]); sp--; }
                case MAX_F           -> { stack[sp - 2] = Math.max(stack[sp - 2], stack[sp - 1]); sp--; }
                case POW_F           -> { stack[sp - 2] = Math.pow(stack[sp - 2], stack[sp - 1]); sp--; }
                case LOG_F           -> { stack[sp - 2] = Math.log(stack[sp - 1]) / Math.log(stack[sp - 2]); sp--; }
                case ADD_VV          -> stack[sp++] = values[idxs[1]] + values[idxs2[1]];
                case SUB_VV          -> stack[sp++] = values[idxs[1]] - values[idxs2[1]];
                case MUL_VV          -> stack[sp++] = values[idxs[1]] * values[idxs2[1]];
                case DIV_VV          -> stack[sp++] = values[idxs[1]] / values[idxs2[1]];
                case MIN_VV          -> stack[sp++] = Math.min(values[idxs[1]], values[idxs2[1]]);
                case MAX_VV          -> stack[sp++] = Math.max(values[idxs[1]], values[idxs2[1]]);
                case POW_VV          -> stack[sp++] = Math.pow(values[idxs[1]], values[idxs2[1]]);
                case LOG_VV          -> stack[sp++] = Math.log(values[idxs2[1]]) / Math.log(values[idxs[1]]);
                case ROUND_F         -> stack[sp - 1] = Math.round(stack[sp - 1]);
                case FLOOR_F         -> stack[sp - 1] = Math.floor(stack[sp - 1]);
                case CEIL_F          -> stack[sp - 1] = Math.ceil(stack[sp - 1]);
                case ROUND_V         -> stack[sp++] = Math.round(values[idxs[1]]);
                case FLOOR_V         -> stack[sp++] = Math.floor(values[idxs[1]]);
                case CEIL_V          -> stack[sp++] = Math.ceil(values[idxs[1]]);
            }
            if (len > 2) switch (ops[2]) {
                case PUSH_NUMBER     -> stack[sp++] = nums[2];
                case PUSH_VAR        -> stack[sp++] = values[idxs[2]];
                case ADD             -> { stack[sp - 2] += stack[sp - 1]; sp--; }
                case SUB             -> { stack[sp - 2] -= stack[sp - 1]; sp--; }
                case MUL             -> { stack[sp - 2] *= stack[sp - 1]; sp--; }
                case DIV             -> { stack[sp - 2] /= stack[sp - 1]; sp--; }
                case NEGATE          -> stack[sp - 1] = -stack[sp - 1];
                case MIN_F           -> { stack[sp - 2] = Math.min(stack[sp - 2], stack[sp - 1]); sp--; }
                case MAX_F           -> { stack[sp - 2] = Math.max(stack[sp - 2], stack[sp - 1]); sp--; }
                case POW_F           -> { stack[sp - 2] = Math.pow(stack[sp - 2], stack[sp - 1]); sp--; }
                case LOG_F           -> { stack[sp - 2] = Math.log(stack[sp - 1]) / Math.log(stack[sp - 2]); sp--; }
                case ADD_VV          -> stack[sp++] = values[idxs[2]] + values[idxs2[2]];
                case SUB_VV          -> stack[sp++] = values[idxs[2]] - values[idxs2[2]];
                case MUL_VV          -> stack[sp++] = values[idxs[2]] * values[idxs2[2]];
                case DIV_VV          -> stack[sp++] = values[idxs[2]] / values[idxs2[2]];
                case MIN_VV          -> stack[sp++] = Math.min(values[idxs[2]], values[idxs2[2]]);
                case MAX_VV          -> stack[sp++] = Math.max(values[idxs[2]], values[idxs2[2]]);
                case POW_VV          -> stack[sp++] = Math.pow(values[idxs[2]], values[idxs2[2]]);
                case LOG_VV          -> stack[sp++] = Math.log(values[idxs2[2]]) / Math.log(values[idxs[2]]);
                case ROUND_F         -> stack[sp - 1] = Math.round(stack[sp - 1]);
                case FLOOR_F         -> stack[sp - 1] = Math.floor(stack[sp - 1]);
                case CEIL_F          -> stack[sp - 1] = Math.ceil(stack[sp - 1]);
                case ROUND_V         -> stack[sp++] = Math.round(values[idxs[2]]);
                case FLOOR_V         -> stack[sp++] = Math.floor(values[idxs[2]]);
                case CEIL_V          -> stack[sp++] = Math.ceil(values[idxs[2]]);
            }
            if (len > 3) switch (ops[3]) {
                case PUSH_NUMBER     -> stack[sp++] = nums[3];
                case PUSH_VAR        -> stack[sp++] = values[idxs[3]];
                case ADD             -> { stack[sp - 2] += stack[sp - 1]; sp--; }
                case SUB             -> { stack[sp - 2] -= stack[sp - 1]; sp--; }
                case MUL             -> { stack[sp - 2] *= stack[sp - 1]; sp--; }
                case DIV             -> { stack[sp - 2] /= stack[sp - 1]; sp--; }
                case NEGATE          -> stack[sp - 1] = -stack[sp - 1];
                case MIN_F           -> { stack[sp - 2] = Math.min(stack[sp - 2], stack[sp - 1]); sp--; }
                case MAX_F           -> { stack[sp - 2] = Math.max(stack[sp - 2], stack[sp - 1]); sp--; }
                case POW_F           -> { stack[sp - 2] = Math.pow(stack[sp - 2], stack[sp - 1]); sp--; }
                case LOG_F           -> { stack[sp - 2] = Math.log(stack[sp - 1]) / Math.log(stack[sp - 2]); sp--; }
                case ADD_VV          -> stack[sp++] = values[idxs[3]] + values[idxs2[3]];
                case SUB_VV          -> stack[sp++] = values[idxs[3]] - values[idxs2[3]];
                case MUL_VV          -> stack[sp++] = values[idxs[3]] * values[idxs2[3]];
                case DIV_VV          -> stack[sp++] = values[idxs[3]] / values[idxs2[3]];
                case MIN_VV          -> stack[sp++] = Math.min(values[idxs[3]], values[idxs2[3]]);
                case MAX_VV          -> stack[sp++] = Math.max(values[idxs[3]], values[idxs2[3]]);
                case POW_VV          -> stack[sp++] = Math.pow(values[idxs[3]], values[idxs2[3]]);
                case LOG_VV          -> stack[sp++] = Math.log(values[idxs2[3]]) / Math.log(values[idxs[3]]);
                case ROUND_F         -> stack[sp - 1] = Math.round(stack[sp - 1]);
                case FLOOR_F         -> stack[sp - 1] = Math.floor(stack[sp - 1]);
                case CEIL_F          -> stack[sp - 1] = Math.ceil(stack[sp - 1]);
                case ROUND_V         -> stack[sp++] = Math.round(values[idxs[3]]);
                case FLOOR_V         -> stack[sp++] = Math.floor(values[idxs[3]]);
                case CEIL_V          -> stack[sp++] = Math.ceil(values[idxs[3]]);
            }
        } else {
            // ---- Standard loop: formulas with >4 instructions ----
            for (int ip = 0; ip < len; ip++) {
                // ip indexes all four parallel arrays, and each case moves sp by -1, 0 or +1.
                switch (ops[ip]) {
                    case PUSH_NUMBER     -> stack[sp++] = nums[ip];
                    case PUSH_VAR        -> stack[sp++] = values[idxs[ip]];
                    case ADD             -> { stack[sp - 2] += stack[sp - 1]; sp--; }
                    case SUB             -> { stack[sp - 2] -= stack[sp - 1]; sp--; }
                    case MUL             -> { stack[sp - 2] *= stack[sp - 1]; sp--; }
                    case DIV             -> { stack[sp - 2] /= stack[sp - 1]; sp--; }
                    case NEGATE          -> stack[sp - 1] = -stack[sp - 1];
                    case MIN_F           -> { stack[sp - 2] = Math.min(stack[sp - 2], stack[sp - 1]); sp--; }
                    case MAX_F           -> { stack[sp - 2] = Math.max(stack[sp - 2], stack[sp - 1]); sp--; }
                    case POW_F           -> { stack[sp - 2] = Math.pow(stack[sp - 2], stack[sp - 1]); sp--; }
                    case LOG_F           -> { stack[sp - 2] = Math.log(stack[sp - 1]) / Math.log(stack[sp - 2]); sp--; }
                    case ADD_VV          -> stack[sp++] = values[idxs[ip]] + values[idxs2[ip]];
                    case SUB_VV          -> stack[sp++] = values[idxs[ip]] - values[idxs2[ip]];
                    case MUL_VV          -> stack[sp++] = values[idxs[ip]] * values[idxs2[ip]];
                    case DIV_VV          -> stack[sp++] = values[idxs[ip]] / values[idxs2[ip]];
                    case MIN_VV          -> stack[sp++] = Math.min(values[idxs[ip]], values[idxs2[ip]]);
                    case MAX_VV          -> stack[sp++] = Math.max(values[idxs[ip]], values[idxs2[ip]]);
                    case POW_VV          -> stack[sp++] = Math.pow(values[idxs[ip]], values[idxs2[ip]]);
                    case LOG_VV          -> stack[sp++] = Math.log(values[idxs2[ip]]) / Math.log(values[idxs[ip]]);
                    case ROUND_F         -> stack[sp - 1] = Math.round(stack[sp - 1]);
                    case FLOOR_F         -> stack[sp - 1] = Math.floor(stack[sp - 1]);
                    case CEIL_F          -> stack[sp - 1] = Math.ceil(stack[sp - 1]);
                    case ROUND_V         -> stack[sp++] = Math.round(values[idxs[ip]]);
                    case FLOOR_V         -> stack[sp++] = Math.floor(values[idxs[ip]]);
                    case CEIL_V          -> stack[sp++] = Math.ceil(values[idxs[ip]]);
                }
            }
        }

        // A balanced program leaves exactly one value, at stack[0]. Writing it back into values
        // lets later code that reads targetIdx from the same array see it.
        values[targetIdx] = stack[0];
        return values[targetIdx];
    }

    public int targetIndex() { return targetIdx; }
    /**
     * Counts instructions after folding and fusion: Add(Mul(Var a, Var b), Num 1) gives MUL_VV,
     * PUSH_NUMBER, ADD, which is three.
     */
    public int instructionCount() { return ops.length; }

    // ---- Compilation ----

    private static void compileInto(AstNode node, CodeBuf b) {
        // Emits in postfix order, operands first and then the operator, so each node's result ends
        // up as one value on top of the stack; the helpers inspect only the last one or two
        // instructions, which belong to the operands just compiled.
        if (node instanceof NumberNode n) {
            b.emit(PUSH_NUMBER, n.val(), 0, 0);
        } else if (node instanceof VariableNode v) {
            b.emit(PUSH_VAR, 0, v.index(), 0);
        } else if (node instanceof NegateNode neg) {
            // If the inner expression reduced to a single constant, the sign is folded into it:
            // -(2*3) becomes PUSH_NUMBER -6 with no NEGATE.
            compileInto(neg.inner(), b);
            int last = b.size() - 1;
            if (b.ops.get(last) == PUSH_NUMBER) {
                b.nums.set(last, -b.nums.get(last));
            } else {
                b.emit(NEGATE, 0, 0, 0);
            }
        } else if (node instanceof BinaryOpNode bin) {
            compileInto(bin.left(),  b);
            compileInto(bin.right(), b);
            // Both operands were counted as pushes and one result replaces them, so depth drops by
            // one before emitBinary, which may then remove an instruction without touching depth.
            b.pop(); // two operands → one result
            emitBinary(bin.op(), b);
        } else if (node instanceof FunctionNode f) {
            for (var arg : f.args()) compileInto(arg, b);
            // n arguments leave n values and the call leaves one, hence n-1 pops; a one-argument
            // function needs none.
            for (int i = 1; i < f.args().size(); i++) b.pop();
            emitFunc(f.ftype(), b);
        }
    }

    /**
     * Handles a binary operator whose two operands are the last two instructions. It tries three
     * cases in order: fold two constants, fuse two variables into a VV opcode, or append a plain
     * stack opcode. The first two rely on an operand that ends in PUSH_NUMBER or PUSH_VAR being
     * exactly that one push.
     */
    private static void emitBinary(BinaryOpNode.Op op, CodeBuf b) {
        int sz      = b.size();
        int lop     = b.ops.get(sz - 2);
        int rop     = b.ops.get(sz - 1);

        // Constant folding: both sides are numbers
        if (lop == PUSH_NUMBER && rop == PUSH_NUMBER) {
            // Example: Mul(Num 2, Num 3) drops the 3 and rewrites the 2 as 6; a zero divisor folds
            // to Infinity or NaN at compile time.
            double l = b.nums.get(sz - 2);
            double r = b.nums.get(sz - 1);
            double result = switch (op) {
                case Add -> l + r;
                case Sub -> l - r;
                case Mul -> l * r;
                case Div -> l / r;
            };
            b.removeLast(); // second number
            b.nums.set(sz - 2, result);
            return;
        }

        // Fused: both sides are variables
        if (lop == PUSH_VAR && rop == PUSH_VAR) {
            // The right index must be read before removeLast discards it. The left PUSH_VAR slot
            // keeps its index in idxs and gets the right one in idxs2, so Sub(a, b) still computes
            // a minus b.
            int rightIdx = b.idxs.get(sz - 1);
            b.removeLast(); // second variable
            b.ops.set(sz - 2, switch (op) {
                case Add -> ADD_VV;
                case Sub -> SUB_VV;
                case Mul -> MUL_VV;
                case Div -> DIV_VV;
            });
            b.idxs2.set(sz - 2, rightIdx);
            return;
        }

        // Reached for cases such as Add(Var a, Num 1) or an operand that is itself an operation;
        // the plain opcode adds no depth, because pop() already counted the merge.
        b.emit(switch (op) {
            case Add -> ADD;
            case Sub -> SUB;
            case Mul -> MUL;
            case Div -> DIV;
        }, 0, 0, 0);
    }

    /**
     * Functions whose argCount is 1 go to emitUnary. All others are handled as taking two
     * arguments, the last two instructions, with the same fold, fuse or append order as
     * emitBinary.
     */
    private static void emitFunc(FuncType ft, CodeBuf b) {
        // Unary functions: constant-fold or operate on variable directly — no stack manipulation
        if (ft.argCount == 1) {
            emitUnary(ft, b);
            return;
        }
        int sz      = b.size();
        int lop     = b.ops.get(sz - 2);
        int rop     = b.ops.get(sz - 1);

        if (lop == PUSH_NUMBER && rop == PUSH_NUMBER) {
            double a0 = b.nums.get(sz - 2);
            double a1 = b.nums.get(sz - 1);
            double result = switch (ft) {
                case Min -> Math.min(a0, a1);
                case Max -> Math.max(a0, a1);
                case Pow -> Math.pow(a0, a1);
                // The first argument is the base here too: folding Log over 2 and 8 stores ln 8 /
                // ln 2 = 3, the same value LOG_F and LOG_VV give at run time.
                case Log -> Math.log(a1) / Math.log(a0);
                default -> 0;
            };
            b.removeLast(); // second number
            b.nums.set(sz - 2, result);
            return;
        }

        if (lop == PUSH_VAR && rop == PUSH_VAR) {
            int rightIdx = b.idxs.get(sz - 1);
            b.removeLast(); // second variable
            b.ops.set(sz - 2, switch (ft) {
                case Min -> MIN_VV;
                case Max -> MAX_VV;
                case Pow -> POW_VV;
                case Log -> LOG_VV;
                default -> 0;
            });
            b.idxs2.set(sz - 2, rightIdx);
            return;
        }

        b.emit(switch (ft) {
            case Min -> MIN_F;
            case Max -> MAX_F;
            case Pow -> POW_F;
            case Log -> LOG_F;
            default -> 0;
        }, 0, 0, 0);
    }

    /** Emit a unary function — constant folds or operates on a variable directly in place. */
    private static void emitUnary(FuncType ft, CodeBuf b) {
        // For Round, Floor and Ceil the depth count does not change, since the argument's
        // instruction is rewritten or an in-place opcode is appended.
        int last = b.size() - 1;
        int lop  = b.ops.get(last);

        if (lop == PUSH_NUMBER) {
            // Example: Floor of the constant 2.7 rewrites the number as 2.0, leaving no runtime
            // instruction for the call.
            double val = b.nums.get(last);
            b.nums.set(last, switch (ft) {
                case Round -> (double) Math.round(val);
                case Floor -> Math.floor(val);
                case Ceil  -> Math.ceil(val);
                default    -> val;
            });
            return;
        }

        // Variable: transform opcode in place, preserving index
        if (lop == PUSH_VAR) {
            // PUSH_VAR x becomes ROUND_V x, FLOOR_V x or CEIL_V x; idxs is left as it is, and the
            // push already counted for x still holds.
            b.ops.set(last, switch (ft) {
                case Round -> ROUND_V;
                case Floor -> FLOOR_V;
                case Ceil  -> CEIL_V;
                default    -> 0;
            });
            return;
        }

        // Anything else (sub-expression, etc.): append F-family opcode
        b.emit(switch (ft) {
            // Reached when the argument is a longer expression, for example Round(Add(Var a, Num
            // 1)).
            case Round -> ROUND_F;
            case Floor -> FLOOR_F;
            case Ceil  -> CEIL_F;
            default    -> 0;
        }, 0, 0, 0);
    }

    /**
     * Growable build-time buffer that mirrors the four arrays, plus a running count of how many
     * values the emitted code leaves on the stack.
     */
    private static class CodeBuf {
        final ArrayList<Integer> ops   = new ArrayList<>();
        final ArrayList<Double>  nums  = new ArrayList<>();
        final ArrayList<Integer> idxs  = new ArrayList<>(); // primary variable index
        final ArrayList<Integer> idxs2 = new ArrayList<>(); // secondary variable index
        /**
         * Each push in emit adds one and each pop() removes one; in-place rewrites and removeLast
         * leave it unchanged.
         */
        int currentDepth;
        /**
         * Folding and fusion remove pushes only after they were counted, so this can exceed the
         * real peak: Add(Var a, Var b) records 2 for a one-instruction program, which only makes
         * the stack larger.
         */
        int maxDepth;

        /**
         * Appends to all four lists together so their lengths stay equal.
         */
        void emit(int op, double num, int idx, int idx2) {
            ops.add(op);
            nums.add(num);
            idxs.add(idx);
            idxs2.add(idx2);
            // The PUSH, VV and V opcodes push one value. The others push nothing and are balanced
            // by pop() or work in place.
            if (op <= PUSH_VAR || (op >= ADD_VV && op <= LOG_VV) || op >= ROUND_V) {
                // Pushes one value onto the stack
                currentDepth++;
                if (currentDepth > maxDepth) maxDepth = currentDepth;
            }
            // Binary/function ops: consume 2, produce 1 → net -1, accounted for by pop()
            // Unary ops in-place: same slot → net 0
        }

        void pop() {
            // Decrement depth after compiling the operands of a binary op or function
            currentDepth--;
        }

        int size() { return ops.size(); }

        /**
         * Removes from all four lists together; depth is not adjusted here, so folding and fusion
         * rely on the pop() that compileInto has already done.
         */
        void removeLast() {
            int last = ops.size() - 1;
            ops.remove(last);
            nums.remove(last);
            idxs.remove(last);
            idxs2.remove(last);
        }
    }
}
