/*
 * Tree node applying one of four arithmetic operators to its children's values, evaluating left
 * before right.
 */
package teldera.util.formula;

record BinaryOpNode(Op op, AstNode left, AstNode right) implements AstNode {
    enum Op { Add, Sub, Mul, Div }

    @Override
    public double eval(double[] v) {
        double l = left.eval(v), r = right.eval(v);
        return switch (op) {
            case Add -> l + r;
            case Sub -> l - r;
            case Mul -> l * r;
            case Div -> l / r;
        };
    }
}
