/*
 * Evaluates the inner node and flips its sign.
 */
package teldera.util.formula;

record NegateNode(AstNode inner) implements AstNode {
    @Override
    public double eval(double[] v) {
        return -inner.eval(v);
    }
}
