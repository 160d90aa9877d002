/*
 * One lexed token. Only the field that matches its type is meaningful: value for Number, index for
 * Var and name for Func. The other fields hold 0 or "". Punctuation tokens are shared constants.
 */
package teldera.util.formula;

record Token(TokenType type, double value, int index, String name) {
    static final Token END = new Token(TokenType.End, 0, 0, "");
    static final Token PLUS = new Token(TokenType.Plus, 0, 0, "");
    static final Token MINUS = new Token(TokenType.Minus, 0, 0, "");
    static final Token MUL = new Token(TokenType.Mul, 0, 0, "");
    static final Token DIV = new Token(TokenType.Div, 0, 0, "");
    static final Token LPAREN = new Token(TokenType.LParen, 0, 0, "");
    static final Token RPAREN = new Token(TokenType.RParen, 0, 0, "");
    static final Token COMMA = new Token(TokenType.Comma, 0, 0, "");
    static final Token ASSIGN = new Token(TokenType.Assign, 0, 0, "");

    static Token number(double v) {
        return new Token(TokenType.Number, v, 0, "");
    }

    /**
     * Used by the lexer for "#n" references, after aliases have been rewritten to numbers.
     */
    static Token var(int idx) {
        return new Token(TokenType.Var, 0, idx, "");
    }

    static Token func(String name) {
        return new Token(TokenType.Func, 0, 0, name);
    }

}
