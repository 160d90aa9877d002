/*
 * Builds formulas through FormulaBuilder's fluent calls (flat, array, chain/cond/def, ifelse,
 * mixed, caches, output), evaluates each on a double array and compares the result with an
 * expected number. main resets the shared static counters, runs the demo cases, then runs every
 * section in runAllTests, and finally prints a summary from those counters. Each check goes
 * through check, which evaluates, prints one OK or FAIL line and bumps a counter instead of
 * throwing, so one failing case never stops the later ones.
 */
package teldera.util.formula;

import com.google.gson.JsonParser;

import java.util.Locale;

/**
 * Tests for the refactored FormulaBuilder.
 */
public class FormulaBuilderTest {

    /**
     * Shared by every check call across demos and all sections; they are only read once, for the
     * final summary.
     */
    static int passed = 0, failed = 0;

    public static void main(String[] args) {
        // Forces a dot as the decimal separator in the printf output, so the "%.6f" lines look the
        // same on any host locale.
        Locale.setDefault(Locale.US);
        System.out.println("========== FormulaBuilder Refactored Tests ==========");
        // Reset here so that calling main more than once does not add to totals from an earlier
        // run.
        passed = 0;
        failed = 0;

        // Demo tests first
        demos();

        // All tests
        runAllTests();

        System.out.println();
        // Zero failures is the only case reported as a full pass; otherwise both counts are
        // printed.
        if (failed == 0) {
            System.out.println("All " + passed + " tests PASSED.");
        } else {
            System.out.println(passed + " passed, " + failed + " FAILED.");
        }
    }

    static void demos() {
        System.out.println("--- Demos ---");

        // Demo 1: Simple arithmetic
        JsonFormula f1 = b("r","x","y")
                .flat("r = x + y + 2")
                .buildFormula();
        // Inputs fill slots in declaration order, so r=0, x=2, y=3 and r = 2 + 3 + 2 = 7.
        check("demo-simple", f1, d(0,2,3), 7);

        // Demo 2: Sequential
        JsonFormula f2 = b("a","b","c")
                .array("a = b + c + 2", "b = a * 2")
                .buildFormula();
        // Statements run in order and later ones see earlier writes: a = 2 + 3 + 2 = 7, then b = 7
        // * 2 = 14, which is the value expected back.
        check("demo-seq", f2, d(0,2,3), 14);

        // Demo 3: Chain/Switch
        JsonFormula f3 = b("a", "b").chain()
                .cond("b >= 10", "a = b * 2")
                .cond("b >= 5", "a = b")
                .def("a = 0")
                .exit()
                .buildFormula();
        // Conditions are tried top-down and the first match wins: b=15 passes "b >= 10", so a = 15
        // * 2 = 30.
        check("demo-chain1", f3, d(0,15), 30);
        // b=7 fails the first condition and matches "b >= 5", so a = 7.
        check("demo-chain2", f3, d(0,7),   7);
        // b=3 matches no condition and falls through to def, giving 0.
        check("demo-chain3", f3, d(0,3),   0);

        // Demo 4: If/Else
        JsonFormula f4 = b("a", "b")
                .ifelse("b > 10", "a = 100", "a = 0")
                .buildFormula();
        // 15 > 10 takes the then-branch and yields 100; the next case, b=5, takes the else-branch
        // and yields 0.
        check("demo-if1", f4, d(0,15), 100);
        check("demo-if2", f4, d(0,5),   0);

        // Demo 5: Mixed signature
        JsonFormula f5 = b("a", "b", "c", "x", "y")
                .caches("c0", "c1")
                .mixed()
                .flat("c1 = b + c + 2")
                .ifelse("c1 == 12", "c + a + b", "c0 = c + y")
                .exit()
                .buildFormula();
        // input = #0:0, #1:3, #2:7, #3:0, #4:0
        // c1 = 3 + 7 + 2 = 12 → if true → c(#2) + a(#0) + b(#1) = 7 + 0 + 3 = 10
        check("demo-mixed1", f5, d(0,3,7,0,0), 10);

        // second input set → else: c0 = c + y = 5 + 100 = 105
        check("demo-mixed2", f5, d(0,3,5,0,100), 105);

        // Demo 6: Bare expression mixed
        JsonFormula f6 = b("a","b","c")
                .mixed()
                .flat("a = b + c")
                .cond("b > 10")
                .flat("a = b * 2")
                .exit()
                .cond("b > 5")
                .flat("a = b")
                .exit()
                .exit()
                .buildFormula();
        // The block first sets a = b + c, then tries b > 10 (a = 30 for b=15) and b > 5 (a = 7 for
        // b=7); for b=3 neither branch runs and the expected result is 0, even though the flat
        // step already set a to 3.
        check("demo-bare1", f6, d(0,15,0), 15);
        check("demo-bare2", f6, d(0,7,0), 7);
        check("demo-bare3", f6, d(0,3,0), 0);
    }

    // ==================== Test runner ====================

    static void runAllTests() {
        System.out.println();
        System.out.println("========== Comprehensive Tests ==========");
        arithmetic();
        precedenceAndParens();
        unaryMinus();
        functions();
        namedVars();
        numericVars();
        mixedInputCache();
        sequential();
        chainSwitch();
        ifElse();
        nestedConditionals();
        output();
        edgeCases();
        bareExpression();
        decimalFractions();
        roundingFunctions();
    }

    // ==================== Helpers ====================

    static FormulaBuilder i()  { return FormulaBuilder.inputs("v0", "v1", "v2"); }
    /**
     * Builders with n inputs, addressed positionally as #0 to #n-1 in the expressions below; i()
     * names its three inputs yet the same #0..#2 indexes still reach them.
     */
    static FormulaBuilder i2() { return FormulaBuilder.input(2); }
    static FormulaBuilder i3() { return FormulaBuilder.input(3); }
    static FormulaBuilder i4() { return FormulaBuilder.input(4); }
    static FormulaBuilder i5() { return FormulaBuilder.input(5); }

    static FormulaBuilder i(int n) { return FormulaBuilder.input(n); }
    static FormulaBuilder b(String... n) { return FormulaBuilder.inputs(n); }

    /**
     * Varargs helper so expected input vectors can be written inline.
     */
    static double[] d(double... v) { return v; }

    /**
     * Results are compared with an absolute tolerance of 1e-9, so floating error such as 0.1 * 0.2
     * still matches 0.02.
     */
    static void check(String n, IFormula f, double[] v, double e) {
        double r = f.accept(v);
        if (Math.abs(r-e)<1e-9) { System.out.printf("  OK   [%s] = %.6f%n",n,r); passed++; }
        else { System.out.printf("  FAIL [%s]: %.6f != %.6f%n",n,r,e); failed++; }
    }

    /**
     * Calls buildFormula on every check, so a builder reused across several cases (see cb in
     * chainSwitch) is built afresh each time.
     */
    static void checkF(String n, FormulaBuilder b, double[] v, double e) {
        check(n, b.buildFormula(), v, e);
    }

    /**
     * Parses JSON text straight into a JsonFormula, bypassing the builder.
     */
    static void checkT(String n, String json, double[] v, double e) {
        check(n, new JsonFormula(JsonParser.parseString(json).getAsJsonObject()), v, e);
    }

    // ==================== 1. Arithmetic ====================

    static void arithmetic() {
        System.out.println("--- Arithmetic ---");
        checkF("add", i().flat("#0 = #1 + #2"),                         d(0,2,3), 5);
        checkF("sub", i().flat("#0 = #1 - #2"),                         d(0,7,3), 4);
        checkF("mul", i().flat("#0 = #1 * #2"),                         d(0,4,5), 20);
        checkF("div", i().flat("#0 = #1 / #2"),                         d(0,10,4), 2.5);
        // Multiplication binds first: 2 + 3 * 4 = 14, while the parenthesised case below gives (2
        // + 3) * 4 = 20.
        checkF("mix", i4().flat("#0 = #1 + #2 * #3"),                   d(0,2,3,4), 14);
        checkF("paren", i4().flat("#0 = (#1 + #2) * #3"),               d(0,2,3,4), 20);
    }

    // ==================== 2. Precedence & parentheses ====================

    static void precedenceAndParens() {
        System.out.println("--- Precedence ---");
        // 2 + 3 * 4 - 1 = 13.
        checkF("prec1", i5().flat("#0 = #1 + #2 * #3 - #4"),           d(0,2,3,4,1), 13);
        // (2 + 3) * (8 - 5) = 15.
        checkF("prec2", i5().flat("#0 = (#1 + #2) * (#3 - #4)"),       d(0,2,3,8,5), 15);
        // 10 + 6 / 2 = 13.
        checkF("prec3", i3().flat("#0 = #1 + #2 / 2"),                 d(0,10,6), 13);
    }

    // ==================== 3. Unary minus ====================

    static void unaryMinus() {
        System.out.println("--- Unary minus ---");
        checkF("neg1", i2().flat("#0 = (-5) * #1"),                     d(0,3), -15);
        checkF("neg2", i2().flat("#0 = (-(-#1))"),                      d(0,7), 7);
        // The right side reads input #0 before it is overwritten: (-(-5)) + (-20) = -15.
        checkF("neg3", i2().flat("#0 = (-#1) + (-#0)"),                 d(20,-5), -15);
    }

    // ==================== 4. Built-in functions ====================

    static void functions() {
        System.out.println("--- Functions ---");
        // min(5, 10) = 5.
        checkF("min", i2().flat("#0 = min(#1, #0)"),                    d(10,5), 5);
        checkF("max", i2().flat("#0 = max(#1, #0)"),                    d(10,5), 10);
        // First argument is the base, second the exponent: pow(2, 3) = 8.
        checkF("pow", i2().flat("#0 = pow(#1, #0)"),                    d(3,2), 8);
        // log(base, x) → log(2, 8) = 3
        checkF("log", i3().flat("#0 = log(#1, #2)"),                    d(0,2,8), 3);
        // max(1, 5) = 5, then min(5, 3) = 3.
        checkF("nest", i4().flat("#0 = min(max(#1, #2), #3)"),          d(0,1,5,3), 3);
    }

    // ==================== 5. Named variables ====================

    static void namedVars() {
        System.out.println("--- Named vars ---");
        // Named variables resolve to their input slots: r = 2 + 3 = 5.
        checkF("nv1", b("r","x","y").flat("r = x + y"),                 d(0,2,3), 5);
        checkF("nv2", b("r","x","y").flat("r = max(x, y) + 1"),         d(0,2,5), 6);
        // log(2, 2 * 4) = log(2, 8) = 3
        checkF("nv3", b("r","x","y").flat("r = log(2, x * y)"),         d(0,2,4), 3);
        // pow(base, power) → pow(2, 3) = 8, assigned back to 'base'
        checkF("nv4", b("base","power").flat("base = pow(base, power)"),  d(2,3), 8);
    }

    // ==================== 6. Numeric variables ====================

    static void numericVars() {
        System.out.println("--- Numeric vars ---");
        // Numeric literals and slot references mix freely: 5 + 10 = 15.
        checkF("num1", i2().flat("#0 = #1 + 10"),                       d(0,5), 15);
        checkF("num2", i3().flat("#0 = #1 + #2"),                       d(0,2,3), 5);
        // #4 * #3 = 4 * 3 = 12.
        checkF("num3", i5().flat("#0 = #4 * #3"),                       d(0,1,2,3,4), 12);
    }

    // ==================== 7. Mixed input + cache ====================

    static void mixedInputCache() {
        System.out.println("--- Mixed input+cache ---");
        // cache(1) adds one slot after the two inputs, reachable as #2; the caller still passes
        // only the two input values.
        checkF("mic1", b("a","b").cache(1).flat("#2 = #0 + #1"),        d(2,3), 5);
        // A named cache slot behaves like a variable that the caller does not supply.
        checkF("mic2", i(2).caches("tmp").flat("tmp = #0 + #1"),         d(2,3), 5);
        checkF("mic3", b("a","b","c").flat("a = b + c + 2"),             d(0,2,3), 7);
    }

    // ==================== 8. Sequential ====================

    static void sequential() {
        System.out.println("--- Sequential ---");
        // #0 = #1 + #2 + 2 = 0 + 2 + 3 + 2 = 7; #1 = 7 * 2 = 14
        checkF("seq1", i3().array("#0 = #1 + #2 + 2", "#1 = #0 * 2"), d(0,2,3), 14);
        // #0 = 2 * 10 = 20, then #1 = 20 + 3 = 23.
        checkF("seq2", i3().array("#0 = #1 * 10", "#1 = #0 + #2"),    d(0,2,3), 23);
    }

    // ==================== 9. Chain/Switch ====================

    static void chainSwitch() {
        System.out.println("--- Chain/Switch ---");
        // Built once and checked four times; each checkF builds a new formula from it.
        FormulaBuilder cb = b("a","b").chain()
                .cond("b == 1", "a = 10")
                .cond("b == 2", "a = 20")
                .cond("b == 3", "a = 30")
                .def("a = 40").exit();
        checkF("ch1", cb, d(0,1), 10);
        checkF("ch2", cb, d(0,2), 20);
        checkF("ch3", cb, d(0,3), 30);
        checkF("ch4", cb, d(0,99), 40);
        // no default
        FormulaBuilder chNoDef = b("a","b").mixed()
                .cond("b == 1", "a = 100")
                .exit();
        checkF("ch5", chNoDef, d(0,1), 100);
    }

    // ==================== 10. If/Else ====================

    static void ifElse() {
        System.out.println("--- If/Else ---");
        // b=15 gives 15 * 2 = 30; b=5 gives 5 + 1 = 6.
        FormulaBuilder ie = b("a","b").ifelse("b >= 10", "a = b * 2", "a = b + 1");
        checkF("ie1", ie, d(0,15), 30);
        checkF("ie2", ie, d(0,5), 6);
        // x=10 > y=5 picks r = x; the next case, 3 < 7, picks r = y = 7.
        checkF("ie3", b("r","x","y").ifelse("x > y", "r = x", "r = y"), d(0,10,5), 10);
        checkF("ie4", b("r","x","y").ifelse("x > y", "r = x", "r = y"), d(0,3,7), 7);
    }

    // ==================== 11. Nested conditionals ====================

    static void nestedConditionals() {
        System.out.println("--- Nested ---");

        // mixed > chain
        JsonFormula nb = b("a","b").mixed()
                .flat("a = b")
                .chain()
                .cond("b > 10", "a = b * 2")
                .cond("b > 5", "a = b")
                .def("a = 0")
                .exit()
                .exit()
                .buildFormula();
        check("nest1", nb, d(0,15), 30);
        check("nest2", nb, d(0,7), 7);
        // b=3 matches neither condition, so the chain's def sets a = 0 over the earlier a = b.
        check("nest3", nb, d(0,3), 0);

        // mixed > if (direct)
        JsonFormula nb2 = b("a","b").mixed()
                .flat("a = b")
                .ifelse("b > 10", "a = b * 2", "a = b + 1")
                .exit()
                .buildFormula();
        check("nest4", nb2, d(0,15), 30);
        // b=3 takes the else-branch: a = 3 + 1 = 4.
        check("nest5", nb2, d(0,3), 4);

        // chain > cond > mixed
        JsonFormula nb3 = b("a","b").chain()
                .cond("b > 100", "a = 200")
                .cond("b > 50").mixed().flat("a = b").exit()
                .exit()
                .exit()
                .buildFormula();
        // 120 matches the first condition, so only a = 200 runs; the nested block is not reached.
        check("nest6", nb3, d(0,120), 200);
    }

    // ==================== 12. Output ====================

    static void output() {
        // output picks which slot is returned after all statements have run.
        System.out.println("--- Output ---");
        // Sequential with # index output
        checkF("out1", i3().output("#0").array("#0 = #1 + #2", "#1 = #0 * 2"), d(0,2,3), 5);
        // Named variable as output
        checkF("out2", b("r","x","y").output("#r").flat("r = x + y"),   d(0,4,5), 9);
        // Output an input that is not written
        checkF("out3", i3().output("#2").flat("#0 = #1 + #2"),           d(0,2,3), 3);
        // Cache as output
        checkF("out4", b("a","b","c").caches("t").output("#t").array("a = b + c","t = a * 10"),
                d(0,2,3), 50);
        // Output a slot that is never written
        checkF("out5", i(1).output("#1").flat("#0 = 42"), d(0), 0);
    }

    // ==================== 13. Edge cases ====================

    static void edgeCases() {
        System.out.println("--- Edge cases ---");
        // A constant assignment reads no input.
        checkF("e1", i(1).flat("#0 = 42"),                               d(0), 42);
        checkF("e2", i(1).flat("#0 = (-100)"),                           d(0), -100);
        checkF("e3", b("a","b","c").flat("a = min(b, c)"),               d(0,1,2), 1);
        // Only t2 is written: 3 * 2 = 6; the unused cache t1 does not affect the result.
        checkF("e4", b("a","b").caches("t1","t2").flat("t2 = b * 2"),    d(0,3), 6);
    }

    // ==================== 14. Bare expression ====================

    static void bareExpression() {
        System.out.println("--- Bare ---");
        // An expression with no assignment yields its own value: 2 + 3 + 2 = 7.
        checkF("ba1", i3().flat("#1 + #2 + 2"),                          d(0,2,3), 7);
        // min(2, 5) + max(5, 7) = 2 + 7 = 9.
        checkF("ba2", i4().flat("min(#1, #2) + max(#2, #3)"),            d(0,2,5,7), 9);
        // (-4) * 3 = -12.
        checkF("ba3", i2().flat("(-#1) * 3"),                             d(0,4), -12);
    }

    // ==================== 15. Decimal fractions ====================

    static void decimalFractions() {
        // Fractional literals and fractional inputs must give the same value, and dec4 shows a
        // bare clamp expression over named inputs.
        System.out.println("--- Decimal ---");

        // 0.3 + 0.7 / 0.542  =  1.5915129151291512...
        checkF("dec1",
                i3().flat("#0 = 0.3 + 0.7 / 0.542"),
                d(0, 0, 0), 1.5915129151291512);

        // Small decimals
        checkF("dec2",
                i3().flat("#0 = 0.1 * 0.2"),
                d(0, 0, 0), 0.02);

        // Decimal input value
        checkF("dec3",
                i2().flat("#0 = 0.3 + 0.7 / #1"),
                d(0, 0.542), 1.5915129151291512);

        // Clamp rule: max(0, min(1, 1 - (d - full) / eff))
        // d=10, full=5, eff=10 → 1 - 5/10 = 0.5
        checkF("dec4",
                b("d","full","eff").flat("max(0, min(1, 1 - (d - full) / eff))"),
                d(10, 5, 10), 0.5);
    }

    // ==================== 16. Rounding functions ====================

    static void roundingFunctions() {
        // floor and ceil round down and up; round is checked only on values away from .5.
        System.out.println("--- Rounding ---");

        // round(3.2) = 3.
        checkF("rn1",
                i2().flat("#0 = round(#1)"),
                d(0, 3.2), 3.0);

        // round(3.7) = 4.
        checkF("rn2",
                i2().flat("#0 = round(#1)"),
                d(0, 3.7), 4.0);

        // floor(3.7) = 3.
        checkF("rn3",
                i2().flat("#0 = floor(#1)"),
                d(0, 3.7), 3.0);

        // ceil(3.2) = 4.
        checkF("rn4",
                i2().flat("#0 = ceil(#1)"),
                d(0, 3.2), 4.0);

        // constant argument (inline)
        checkF("rn5",
                i(1).flat("#0 = round(3.7)"),
                d(0), 4.0);

        // nested with other functions
        checkF("rn6",
                i2().flat("#0 = floor(#0 + #1 * 2)"),
                d(3.7, 1.3), 6.0);   // floor(3.7 + 2.6) = floor(6.3) = 6

        // ceil with negative
        checkF("rn7",
                i2().flat("#0 = ceil(max(0.5, #1))"),
                d(0, -0.5), 1.0);    // ceil(max(0.5, -0.5)) = ceil(0.5) = 1
    }
}
