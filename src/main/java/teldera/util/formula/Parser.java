/*
 * Recursive-descent parser for one "#n = expression" string. It holds a single current token that
 * advance refreshes from the lexer. parseExpression handles + and -, parseTerm handles * and /,
 * and parseFactor handles the operands. As a result, * and / bind tighter, and both levels are
 * left-associative. The ParseResult pairs the target slot with the tree.
 */
package teldera.util.formula;

import java.util.ArrayList;
import java.util.List;

class Parser {
    private Token current;
    private final Lexer lexer;

    Parser(String src) {
        this.lexer = new Lexer(src);
        // Loads the first token so that parse can inspect current immediately.
        advance();
    }

    /**
     * Requires a Var, then Assign, then one expression, then End, so any trailing tokens are
     * rejected.
     */
    ParseResult parse() {
        if (current.type() != TokenType.Var) {
            throw new RuntimeException("Expected '#n' at start of formula");
        }
        int targetIdx = current.index();
        advance();
        expect(TokenType.Assign);
        advance();
        AstNode expr = parseExpression();
        expect(TokenType.End);
        return new ParseResult(targetIdx, expr);
    }

    private void advance() {
        current = lexer.next();
    }

    private void expect(TokenType type) {
        if (current.type() != type) {
            throw new RuntimeException("Unexpected token");
        }
    }

    private AstNode parseExpression() {
        AstNode left = parseTerm();
        // Folds left: "#0-#1-#2" becomes (#0-#1)-#2.
        while (current.type() == TokenType.Plus || current.type() == TokenType.Minus) {
            BinaryOpNode.Op op = current.type() == TokenType.Plus ? BinaryOpNode.Op.Add : BinaryOpNode.Op.Sub;
            advance();
            AstNode right = parseTerm();
            left = new BinaryOpNode(op, left, right);
        }
        return left;
    }

    private AstNode parseTerm() {
        AstNode left = parseFactor();
        while (current.type() == TokenType.Mul || current.type() == TokenType.Div) {
            BinaryOpNode.Op op = current.type() == TokenType.Mul ? BinaryOpNode.Op.Mul : BinaryOpNode.Op.Div;
            advance();
            AstNode right = parseFactor();
            left = new BinaryOpNode(op, left, right);
        }
        return left;
    }

    /**
     * A minus is accepted only right after '('. "#1 = -#0" reaches the final throw.
     */
    private AstNode parseFactor() {
        if (current.type() == TokenType.Number) {
            double v = current.value();
            advance();
            return new NumberNode(v);
        }
        if (current.type() == TokenType.Var) {
            int idx = current.index();
            advance();
            return new VariableNode(idx);
        }
        if (current.type() == TokenType.Func) {
            return parseFunctionCall();
        }
        if (current.type() == TokenType.LParen) {
            advance();
            // 括号 + 负号: (-expr)
            if (current.type() == TokenType.Minus) {
                advance();
                // The minus applies to the first term alone: (-#0*2+#1) is -(#0*2)+#1.
                AstNode inner = new NegateNode(parseTerm());
                // parseTerm has already consumed * and /, so only + and - can continue here. Any
                // other token fails the RParen check.
                while (current.type() == TokenType.Plus || current.type() == TokenType.Minus) {
                    BinaryOpNode.Op op = current.type() == TokenType.Plus ? BinaryOpNode.Op.Add : BinaryOpNode.Op.Sub;
                    advance();
                    inner = new BinaryOpNode(op, inner, parseTerm());
                }
                expect(TokenType.RParen);
                advance();
                return inner;
            }
            // 括号: ( expr )
            AstNode expr = parseExpression();
            expect(TokenType.RParen);
            advance();
            return expr;
        }
        throw new RuntimeException("Expected number, variable, function, or '('");
    }

    /**
     * The lexer has already matched the name against MAP, so ft is not null. The argument count is
     * checked only after the closing parenthesis: "round(#0, 2)" throws "round expects 1
     * argument(s), got 2".
     */
    private AstNode parseFunctionCall() {
        String fname = current.name();
        var ft = FuncType.MAP.get(fname);
        advance();
        expect(TokenType.LParen);
        advance();
        List<AstNode> args = new ArrayList<>();
        args.add(parseExpression());
        while (current.type() == TokenType.Comma) {
            advance();
            args.add(parseExpression());
        }
        expect(TokenType.RParen);
        advance();
        if (args.size() != ft.argCount) {
            throw new RuntimeException(fname + " expects " + ft.argCount + " argument(s), got " + args.size());
        }
        return new FunctionNode(ft, args);
    }
}
