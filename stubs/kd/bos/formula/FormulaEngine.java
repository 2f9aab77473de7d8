// Stand-in for the host platform: the formula engine: parses and evaluates expressions over named variables.
package kd.bos.formula;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

/**
 * Expressions: numbers, 'text' or "text", variables (letters, digits, _ and dots: a.b reads b of the
 * object a), parentheses, unary - and not/!, * / %, + -, comparisons (= == != <> < <= > >=), and/&&,
 * or/||, and the functions if/iif(condition, then, else), max, min, abs, round(x[, scale]).
 * Arithmetic is done in BigDecimal; a missing value counts as 0 in arithmetic.
 */
public class FormulaEngine {

    /** A parsed expression. */
    public interface Expr {
        Object eval(Function<String, Object> variables);

        void collectVars(Set<String> vars);
    }

    /** Parses an expression; throws IllegalArgumentException with the reason when it is not one. */
    public static Expr parseFormula(String formula) {
        if (formula == null || formula.trim().isEmpty()) {
            throw new IllegalArgumentException("The expression is empty.");
        }
        Parser parser = new Parser(tokenize(formula));
        Expr expr = parser.or();
        if (parser.pos < parser.tokens.size()) {
            throw new IllegalArgumentException("Unexpected '" + parser.tokens.get(parser.pos) + "' in: " + formula);
        }
        return expr;
    }

    /** The variable names of an expression, in order. */
    public static Set<String> getVariables(String formula) {
        Set<String> vars = new LinkedHashSet<>();
        parseFormula(formula).collectVars(vars);
        return vars;
    }

    public static Object execute(String formula, Function<String, Object> variables) {
        return parseFormula(formula).eval(variables);
    }

    // ---- tokens

    private static List<String> tokenize(String s) {
        List<String> tokens = new ArrayList<>();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (Character.isDigit(c) || (c == '.' && i + 1 < s.length() && Character.isDigit(s.charAt(i + 1)))) {
                int j = i;
                while (j < s.length() && (Character.isDigit(s.charAt(j)) || s.charAt(j) == '.')) {
                    j++;
                }
                tokens.add(s.substring(i, j));
                i = j;
            } else if (Character.isLetter(c) || c == '_' || c == '$') {
                int j = i;
                while (j < s.length() && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '_'
                        || s.charAt(j) == '.' || s.charAt(j) == '$')) {
                    j++;
                }
                tokens.add(s.substring(i, j));
                i = j;
            } else if (c == '\'' || c == '"') {
                int j = s.indexOf(c, i + 1);
                if (j < 0) {
                    throw new IllegalArgumentException("A text is not closed in: " + s);
                }
                tokens.add(s.substring(i, j + 1));
                i = j + 1;
            } else {
                String two = i + 1 < s.length() ? s.substring(i, i + 2) : "";
                if (two.equals("==") || two.equals("!=") || two.equals("<>") || two.equals("<=") || two.equals(">=")
                        || two.equals("&&") || two.equals("||")) {
                    tokens.add(two);
                    i += 2;
                } else if ("+-*/%()<>=!,".indexOf(c) >= 0) {
                    tokens.add(String.valueOf(c));
                    i++;
                } else {
                    throw new IllegalArgumentException("Unexpected character '" + c + "' in: " + s);
                }
            }
        }
        return tokens;
    }

    private static final class Parser {
        final List<String> tokens;
        int pos;

        Parser(List<String> tokens) {
            this.tokens = tokens;
        }

        String peek() {
            return pos < tokens.size() ? tokens.get(pos) : null;
        }

        boolean accept(String... options) {
            String t = peek();
            if (t == null) {
                return false;
            }
            for (String o : options) {
                if (o.equalsIgnoreCase(t)) {
                    pos++;
                    return true;
                }
            }
            return false;
        }

        void expect(String token) {
            if (!accept(token)) {
                throw new IllegalArgumentException("'" + token + "' expected" + (peek() == null ? " at the end" : " before '" + peek() + "'"));
            }
        }

        Expr or() {
            Expr left = and();
            while (accept("or", "||")) {
                left = binary("or", left, and());
            }
            return left;
        }

        Expr and() {
            Expr left = comparison();
            while (accept("and", "&&")) {
                left = binary("and", left, comparison());
            }
            return left;
        }

        Expr comparison() {
            Expr left = additive();
            String t = peek();
            if (t != null && (t.equals("=") || t.equals("==") || t.equals("!=") || t.equals("<>") || t.equals("<")
                    || t.equals("<=") || t.equals(">") || t.equals(">="))) {
                pos++;
                return binary(t, left, additive());
            }
            return left;
        }

        Expr additive() {
            Expr left = multiplicative();
            while (true) {
                String t = peek();
                if ("+".equals(t) || "-".equals(t)) {
                    pos++;
                    left = binary(t, left, multiplicative());
                } else {
                    return left;
                }
            }
        }

        Expr multiplicative() {
            Expr left = unary();
            while (true) {
                String t = peek();
                if ("*".equals(t) || "/".equals(t) || "%".equals(t)) {
                    pos++;
                    left = binary(t, left, unary());
                } else {
                    return left;
                }
            }
        }

        Expr unary() {
            if (accept("-")) {
                Expr operand = unary();
                return new Expr() {
                    public Object eval(Function<String, Object> v) {
                        return number(operand.eval(v)).negate();
                    }

                    public void collectVars(Set<String> vars) {
                        operand.collectVars(vars);
                    }
                };
            }
            if (accept("+")) {
                return unary();
            }
            if (accept("not", "!")) {
                Expr operand = unary();
                return new Expr() {
                    public Object eval(Function<String, Object> v) {
                        return !truth(operand.eval(v));
                    }

                    public void collectVars(Set<String> vars) {
                        operand.collectVars(vars);
                    }
                };
            }
            return primary();
        }

        Expr primary() {
            String t = peek();
            if (t == null) {
                throw new IllegalArgumentException("The expression ends too early.");
            }
            pos++;
            if (t.equals("(")) {
                Expr inner = or();
                expect(")");
                return inner;
            }
            if (Character.isDigit(t.charAt(0)) || t.charAt(0) == '.') {
                final BigDecimal value;
                try {
                    value = new BigDecimal(t);
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("'" + t + "' is not a number.");
                }
                return constant(value);
            }
            if (t.charAt(0) == '\'' || t.charAt(0) == '"') {
                return constant(t.substring(1, t.length() - 1));
            }
            if (Character.isLetter(t.charAt(0)) || t.charAt(0) == '_' || t.charAt(0) == '$') {
                if (t.equalsIgnoreCase("true") || t.equalsIgnoreCase("false")) {
                    return constant(Boolean.valueOf(t.toLowerCase()));
                }
                if (t.equalsIgnoreCase("null")) {
                    return constant(null);
                }
                if ("(".equals(peek())) {
                    pos++;
                    List<Expr> args = new ArrayList<>();
                    if (!accept(")")) {
                        do {
                            args.add(or());
                        } while (accept(","));
                        expect(")");
                    }
                    return function(t.toLowerCase(), args);
                }
                final String name = t;
                return new Expr() {
                    public Object eval(Function<String, Object> v) {
                        return v.apply(name);
                    }

                    public void collectVars(Set<String> vars) {
                        vars.add(name);
                    }
                };
            }
            throw new IllegalArgumentException("Unexpected '" + t + "'.");
        }
    }

    private static Expr constant(final Object value) {
        return new Expr() {
            public Object eval(Function<String, Object> v) {
                return value;
            }

            public void collectVars(Set<String> vars) {
            }
        };
    }

    private static Expr binary(final String op, final Expr left, final Expr right) {
        return new Expr() {
            public Object eval(Function<String, Object> v) {
                switch (op) {
                    case "or":
                        return truth(left.eval(v)) || truth(right.eval(v));
                    case "and":
                        return truth(left.eval(v)) && truth(right.eval(v));
                    case "+": {
                        Object a = left.eval(v);
                        Object b = right.eval(v);
                        if (a instanceof String && !isNumeric(a) || b instanceof String && !isNumeric(b)) {
                            return String.valueOf(a == null ? "" : a) + (b == null ? "" : b);
                        }
                        return number(a).add(number(b));
                    }
                    case "-":
                        return number(left.eval(v)).subtract(number(right.eval(v)));
                    case "*":
                        return number(left.eval(v)).multiply(number(right.eval(v)));
                    case "/": {
                        BigDecimal divisor = number(right.eval(v));
                        if (divisor.signum() == 0) {
                            throw new ArithmeticException("Division by zero.");
                        }
                        return number(left.eval(v)).divide(divisor, 10, RoundingMode.HALF_UP).stripTrailingZeros();
                    }
                    case "%":
                        return number(left.eval(v)).remainder(number(right.eval(v)));
                    default:
                        return compare(op, left.eval(v), right.eval(v));
                }
            }

            public void collectVars(Set<String> vars) {
                left.collectVars(vars);
                right.collectVars(vars);
            }
        };
    }

    private static Expr function(final String name, final List<Expr> args) {
        switch (name) {
            case "if":
            case "iif":
                if (args.size() != 3) {
                    throw new IllegalArgumentException(name + " takes 3 arguments.");
                }
                break;
            case "max":
            case "min":
                if (args.isEmpty()) {
                    throw new IllegalArgumentException(name + " takes at least 1 argument.");
                }
                break;
            case "abs":
                if (args.size() != 1) {
                    throw new IllegalArgumentException("abs takes 1 argument.");
                }
                break;
            case "round":
                if (args.isEmpty() || args.size() > 2) {
                    throw new IllegalArgumentException("round takes 1 or 2 arguments.");
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown function " + name + ".");
        }
        return new Expr() {
            public Object eval(Function<String, Object> v) {
                switch (name) {
                    case "if":
                    case "iif":
                        return truth(args.get(0).eval(v)) ? args.get(1).eval(v) : args.get(2).eval(v);
                    case "max":
                    case "min": {
                        BigDecimal result = null;
                        for (Expr arg : args) {
                            BigDecimal n = number(arg.eval(v));
                            if (result == null || (name.equals("max") ? n.compareTo(result) > 0 : n.compareTo(result) < 0)) {
                                result = n;
                            }
                        }
                        return result;
                    }
                    case "abs":
                        return number(args.get(0).eval(v)).abs();
                    default:
                        int scale = args.size() > 1 ? number(args.get(1).eval(v)).intValue() : 0;
                        return number(args.get(0).eval(v)).setScale(scale, RoundingMode.HALF_UP);
                }
            }

            public void collectVars(Set<String> vars) {
                for (Expr arg : args) {
                    arg.collectVars(vars);
                }
            }
        };
    }

    private static boolean isNumeric(Object value) {
        try {
            new BigDecimal(value.toString().trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    static BigDecimal number(Object value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String s = value.toString().trim();
        if (s.isEmpty()) {
            return BigDecimal.ZERO;
        }
        try {
            return new BigDecimal(s);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("'" + s + "' is not a number.");
        }
    }

    static boolean truth(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value == null) {
            return false;
        }
        if (value instanceof Number) {
            return number(value).signum() != 0;
        }
        String s = value.toString();
        return !s.isEmpty() && !s.equalsIgnoreCase("false") && !s.equals("0");
    }

    private static boolean compare(String op, Object a, Object b) {
        int c;
        if ((a == null || a instanceof Number || isNumeric(a)) && (b == null || b instanceof Number || isNumeric(b))
                && !(a instanceof Boolean) && !(b instanceof Boolean)) {
            c = number(a).compareTo(number(b));
        } else {
            c = String.valueOf(a).compareTo(String.valueOf(b));
        }
        switch (op) {
            case "=":
            case "==":
                return c == 0;
            case "!=":
            case "<>":
                return c != 0;
            case "<":
                return c < 0;
            case "<=":
                return c <= 0;
            case ">":
                return c > 0;
            default:
                return c >= 0;
        }
    }
}
