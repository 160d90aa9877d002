/*
 * Splits one formula string into tokens on demand. The parser pulls them with next, and peek looks
 * ahead by saving and restoring pos. Whitespace between tokens is skipped. Any character other
 * than the listed operators, '#', digits, '.' or ASCII letters throws. Comparison operators are
 * not tokens, because conditions never reach this lexer.
 */
package teldera.util.formula;

class Lexer {
    private final String src;
    private int pos;

    Lexer(String src) {
        this.src = src;
        this.pos = 0;
    }

    /**
     * Once the input is used up, every further call returns END.
     */
    Token next() {
        skipWhitespace();
        if (pos >= src.length()) return Token.END;

        char c = src.charAt(pos);
        return switch (c) {
            case '+' -> {
                pos++;
                yield Token.PLUS;
            }
            case '-' -> {
                pos++;
                yield Token.MINUS;
            }
            case '*' -> {
                pos++;
                yield Token.MUL;
            }
            case '/' -> {
                pos++;
                yield Token.DIV;
            }
            case '(' -> {
                pos++;
                yield Token.LPAREN;
            }
            case ')' -> {
                pos++;
                yield Token.RPAREN;
            }
            case ',' -> {
                pos++;
                yield Token.COMMA;
            }
            case '=' -> {
                pos++;
                yield Token.ASSIGN;
            }

            case '#' -> lexVar();

            default -> {
                if (isDigit(c) || c == '.') yield lexNumber();
                if (isAlpha(c)) yield lexIdent();
                throw new RuntimeException("Unexpected character: " + c);
            }
        };
    }

    Token peek() {
        int saved = pos;
        var t = next();
        pos = saved;
        return t;
    }

    private void skipWhitespace() {
        while (pos < src.length() && Character.isWhitespace(src.charAt(pos))) pos++;
    }

    /**
     * Reads the decimal digits after '#' as a slot index, so "#12" gives 12 and a bare '#' gives
     * 0. Aliases must already be rewritten to numbers.
     */
    private Token lexVar() {
        pos++; // skip '#'
        int idx = 0;
        while (pos < src.length() && isDigit(src.charAt(pos))) {
            idx = idx * 10 + (src.charAt(pos) - '0');
            pos++;
        }
        return Token.var(idx);
    }

    /**
     * Consumes digits and dots greedily before parsing. ".5" gives 0.5, "1.2.3" throws, and a
     * minus sign is always a separate token.
     */
    private Token lexNumber() {
        int start = pos;
        while (pos < src.length() && (isDigit(src.charAt(pos)) || src.charAt(pos) == '.')) pos++;
        double val = Double.parseDouble(src.substring(start, pos));
        return Token.number(val);
    }

    /**
     * Reads ASCII letters only, so "log2" lexes as "log" followed by the number 2.
     */
    private Token lexIdent() {
        int start = pos;
        while (pos < src.length() && isAlpha(src.charAt(pos))) pos++;
        String name = src.substring(start, pos);
        if (FuncType.MAP.containsKey(name)) return Token.func(name);
        throw new RuntimeException("Unknown function: " + name);
    }

    private static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }

    private static boolean isAlpha(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
    }
}
