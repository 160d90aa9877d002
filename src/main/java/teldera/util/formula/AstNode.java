/*
 * Expression tree nodes, each computing a double from an array of variable values.
 */
package teldera.util.formula;

sealed interface AstNode permits NumberNode, VariableNode, NegateNode, BinaryOpNode, FunctionNode {
    double eval(double[] values);
}
