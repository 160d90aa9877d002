/*
 * Literal constant. The variable array is not read.
 */
package teldera.util.formula;

record NumberNode(double val) implements AstNode {
    @Override
    public double eval(double[] v) {
        return val;
    }
}
