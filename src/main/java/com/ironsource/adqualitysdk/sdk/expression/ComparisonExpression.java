/*
 * Evaluates comparison nodes by resolving the left operand and then the right to raw values, then
 * comparing them as decimal numbers. Subclasses turn the sign from compareTo into a boolean. If
 * either value cannot be parsed as a number, a pair of strings goes to compareStrings and any
 * other pair goes to compareOthers.
 */
package com.ironsource.adqualitysdk.sdk.expression;

import java.math.BigDecimal;

public abstract class ComparisonExpression extends BinaryExpression {
    public ComparisonExpression(Expression left, Expression right, EvalScope scope) {
        super(left, right, scope);
    }

    @Override
    public final ExprValue evaluate(Context context, Environment env) {
        Object leftX = getLeft().resolve(context, env).getValue();
        Object rightX = getRight().resolve(context, env).getValue();

        try {
            // Parsing goes through toString, so Integer 1 and String "1.0" compare equal because
            // BigDecimal.compareTo ignores scale. A null value throws here and falls through to
            // the catch block.
            BigDecimal bigLeft = new BigDecimal(leftX.toString());
            BigDecimal bigRight = new BigDecimal(rightX.toString());
            int comparison = (bigLeft.compareTo(bigRight));
            boolean result = resultFromCompare(comparison);
            return new ExprValue(result);
        } catch (Exception e) {
            if ((leftX instanceof String) && (rightX instanceof String)) {
                String stringLeft = (String) leftX;
                String stringRight = (String) rightX;

                boolean result = compareStrings(stringLeft, stringRight);
                return new ExprValue(result);
            }

            boolean result = compareOthers(leftX, rightX);
            return new ExprValue(result);
        }
    }

    public abstract boolean compareOthers(Object leftX, Object rightX);

    public abstract boolean compareStrings(String stringLeft, String stringRight);

    public abstract boolean resultFromCompare(int comparison);
}
