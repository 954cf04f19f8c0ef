package com.dordevia.abdiksmod.feature;

import com.dordevia.abdiksmod.config.AbdiksConfig;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;

/**
 * Client-only sign arithmetic: if a sign line is a pure numeric expression, it is shown as its
 * evaluated result. Only the displayed text changes.
 *
 * <p>Operators: {@code +}, {@code -}, {@code *}, {@code /} and {@code x}, with precedence and
 * parentheses; numbers may carry a {@code k}/{@code m}/{@code b}/{@code t} suffix (thousand,
 * million, billion, trillion — e.g. {@code "4x77k"} = 308000). Negative results are not shown.
 */
public final class SignMath {
    private static final int MAX_LENGTH = 64;

    private SignMath() {}

    public static String rewrite(String line) {
        if (!AbdiksConfig.get().signMathEnabled) return null;
        return evaluateToText(line);
    }

    // -- Evaluator ----------------------------------------------------------

    private static final BigDecimal LIMIT = new BigDecimal("1e18");

    /**
     * Tries to interpret a single line of sign text as arithmetic. Returns the evaluated result
     * as displayable text, or {@code null} if the line is not a pure numeric expression.
     */
    public static String evaluateToText(String line) {
        if (line == null) return null;
        String trimmed = line.trim();
        // The length cap, together with the depth cap of 16, bounds parsing work on any sign line.
        if (trimmed.isEmpty() || trimmed.length() > MAX_LENGTH) return null;
        if (!looksLikeMath(trimmed)) return null;

        try {
            // Lowercasing lets "K" and "X" act as the suffix and multiply.
            Parser p = new Parser(trimmed.toLowerCase(Locale.ROOT));
            BigDecimal value = p.parseExpression();
            p.skipSpaces();
            // A leftover letter or unmatched ')' ends parsing early; "5kk" and "2)" both end here
            // as null.
            if (p.pos != p.src.length()) return null; // trailing junk = not a pure expression
            // Zero is still shown; "5-10" yields null.
            if (value.signum() < 0) return null;      // sign amounts shouldn't be negative
            return format(value);
        } catch (ArithmeticException | IllegalStateException ex) {
            return null;
        }
    }

    /** Cheap reject: must contain a digit, an operator or suffix, and nothing non-mathy. */
    private static boolean looksLikeMath(String s) {
        boolean hasDigit = false;
        boolean hasOperatorOrSuffix = false;
        for (int i = 0; i < s.length(); i++) {
            char c = Character.toLowerCase(s.charAt(i));
            if (c >= '0' && c <= '9') {
                hasDigit = true;
            } else if (c == '.' || c == ',' || c == ' ' || c == '(' || c == ')') {
                // allowed filler
            } else if (c == '+' || c == '*' || c == '/' || c == 'x'
                || c == 'k' || c == 'm' || c == 'b' || c == 't') {
                hasOperatorOrSuffix = true;
            } else if (c == '-') {
                // a leading '-' alone doesn't count as an operator
                if (i > 0) hasOperatorOrSuffix = true;
            } else {
                return false; // any other character — not a pure expression
            }
        }
        return hasDigit && hasOperatorOrSuffix;
    }

    private static String format(BigDecimal value) {
        // At most 2 decimals: 10/3 becomes "3.33"; 308000 strips to 3.08E+5 (scale -3), which
        // setScale(0) turns back into an integer.
        BigDecimal rounded = value.setScale(2, RoundingMode.HALF_UP).stripTrailingZeros();
        if (rounded.scale() < 0) rounded = rounded.setScale(0);
        // toPlainString avoids scientific notation for big integers
        return rounded.toPlainString();
    }

    // -- Recursive-descent parser -------------------------------------------

    private static final class Parser {
        final String src;
        int pos = 0;
        int depth = 0;

        Parser(String src) { this.src = src; }

        void skipSpaces() { while (pos < src.length() && src.charAt(pos) == ' ') pos++; }

        boolean eat(char c) {
            skipSpaces();
            if (pos < src.length() && src.charAt(pos) == c) { pos++; return true; }
            return false;
        }

        BigDecimal parseExpression() {          // expr := term (('+'|'-') term)*
            BigDecimal v = parseTerm();
            for (; ; ) {
                if (eat('+')) v = v.add(parseTerm());
                else if (eat('-')) v = v.subtract(parseTerm());
                else return v;
            }
        }

        BigDecimal parseTerm() {                // term := factor (('*'|'x'|'/') factor)*
            BigDecimal v = parseFactor();
            for (; ; ) {
                if (eat('*') || eat('x')) {
                    v = v.multiply(parseFactor());
                } else if (eat('/')) {
                    BigDecimal d = parseFactor();
                    if (d.signum() == 0) throw new ArithmeticException("divide by zero");
                    // A fixed scale of 10 keeps quotients like 1/3 from throwing for a
                    // non-terminating expansion.
                    v = v.divide(d, 10, RoundingMode.HALF_UP);
                } else {
                    return v;
                }
                // Checked after every product and quotient, so neither can pass 1e18; sums and
                // differences are not checked.
                if (v.abs().compareTo(LIMIT) > 0) throw new ArithmeticException("too big");
            }
        }

        BigDecimal parseFactor() {              // factor := '(' expr ')' | number
            if (eat('(')) {
                // Caps nesting at 16 so deep parentheses end in IllegalStateException, which the
                // caller maps to null.
                if (++depth > 16) throw new IllegalStateException("too deep");
                BigDecimal v = parseExpression();
                depth--;
                if (!eat(')')) throw new IllegalStateException("missing )");
                // A suffix may follow a parenthesis: "(2+3)k" is 5000.
                return applySuffix(v);
            }
            skipSpaces();
            int start = pos;
            while (pos < src.length()) {
                char c = src.charAt(pos);
                // Commas may appear anywhere in a number and are dropped: "1,000" and "1,0,00"
                // both read as 1000.
                if ((c >= '0' && c <= '9') || c == '.' || c == ',') pos++;
                else break;
            }
            if (start == pos) throw new IllegalStateException("number expected");
            String digits = src.substring(start, pos).replace(",", "");
            // Rejects "," (empty after removal), "." and numbers with two dots; "5." and ".5" are
            // accepted.
            if (digits.isEmpty() || digits.equals(".") || digits.indexOf('.') != digits.lastIndexOf('.')) {
                throw new IllegalStateException("bad number");
            }
            return applySuffix(new BigDecimal(digits));
        }

        BigDecimal applySuffix(BigDecimal v) {
            skipSpaces();
            if (pos >= src.length()) return v;
            char c = src.charAt(pos);
            long mult = switch (c) {
                case 'k' -> 1_000L;
                case 'm' -> 1_000_000L;
                case 'b' -> 1_000_000_000L;
                case 't' -> 1_000_000_000_000L;
                default -> 1L;
            };
            // An unknown letter is not consumed, so at most one suffix is applied per number.
            if (mult == 1L) return v;
            pos++;
            return v.multiply(BigDecimal.valueOf(mult));
        }
    }
}
