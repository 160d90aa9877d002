/*
 * Kinds of token the lexer emits. End marks exhausted input.
 */
package teldera.util.formula;

enum TokenType {
    Number, Var, Func, Plus, Minus, Mul, Div, LParen, RParen, Comma, Assign, End
}
