/*
 * Evaluates a binary arithmetic node. It resolves the left operand and then the right, converts
 * each with asNumber, and wraps the subclass's apply result in a new ExprValue.
 */
package com.ironsource.adqualitysdk.sdk.expression;

public abstract class ArithmeticExpression extends BinaryExpression {
    public ArithmeticExpression(Expression left, Expression right, EvalScope scope) {
        super(left, right, scope);
    }

    @Override
    public final ExprValue evaluate(Context context, Environment env) {
        Number leftX = getLeft().resolve(context, env).asNumber();
        Number rightX = getRight().resolve(context, env).asNumber();
        return new ExprValue(apply(leftX, rightX));
    }

    public abstract Number apply(Number leftX, Number rightX);
}
