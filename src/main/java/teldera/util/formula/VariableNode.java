/*
 * Reads one slot of the shared variable array by its index.
 */
package teldera.util.formula;

record VariableNode(int index) implements AstNode {
    @Override
    public double eval(double[] v) {
        return v[index];
    }
}
