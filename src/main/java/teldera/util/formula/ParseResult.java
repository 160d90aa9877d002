package teldera.util.formula;

/**
 * What Parser.parse returns: the slot that "#n = expression" writes, and the expression's tree.
 */
record ParseResult(int targetIdx, AstNode ast) {
}
