/*
 * Evaluates a parsed function call on the variable array. The parser has already checked that args
 * holds exactly argCount entries.
 */
package teldera.util.formula;

import java.util.List;

record FunctionNode(FuncType ftype, List<AstNode> args) implements AstNode {
    @Override
    public double eval(double[] v) {
        double a0 = args.get(0).eval(v);
        return switch (ftype) {
            case Min -> Math.min(a0, args.get(1).eval(v));
            case Max -> Math.max(a0, args.get(1).eval(v));
            case Pow -> Math.pow(a0, args.get(1).eval(v));
            // Change of base, with the first argument as the base: log(2, 8) = ln 8 / ln 2 = 3.
            case Log -> Math.log(args.get(1).eval(v)) / Math.log(a0);
            case Round -> Math.round(a0);
            case Floor -> Math.floor(a0);
            case Ceil -> Math.ceil(a0);
        };
    }
}
