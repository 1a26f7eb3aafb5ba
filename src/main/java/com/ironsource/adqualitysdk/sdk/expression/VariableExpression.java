package com.ironsource.adqualitysdk.sdk.expression;

import android.view.ViewConfiguration;

public final class VariableExpression extends Expression {
    private static int counter = 1;
    private static int hashSeed = 0;
    private static char separator = '\u0004';
    private static char[] charTable = {};

    private String name;

    public VariableExpression(String name, EvalScope scope) {
        super(scope);

        this.name = Strings.decode(name);
    }

    // Decodes an obfuscated string pair by pair against the character table
    private static String decodeName(int length, byte shift, String data) {
        char[] chars = (data != null ? data.toCharArray() : ((char[]) null));
        String result;
        synchronized (CharDecoder.lock) {
            char[] input = charTable;
            char charB = separator;
            char[] decoded = new char[length];

            if (length % 2 != 0) {
                length--;
                decoded[length] = (char) (chars[length] - shift);
            }
            if (length > 1) {
                CharDecoder.index = 0;
                while (CharDecoder.index < length) {
                    CharDecoder.first = chars[CharDecoder.index];
                    CharDecoder.second = chars[CharDecoder.index + 1];

                    if (CharDecoder.first == CharDecoder.second) {
                        decoded[CharDecoder.index] = (char) (CharDecoder.first - shift);
                        decoded[CharDecoder.index + 1] = (char) (CharDecoder.second - shift);
                    } else {
                        CharDecoder.rowA = CharDecoder.first / charB;
                        CharDecoder.colA = CharDecoder.first % charB;
                        CharDecoder.rowB = CharDecoder.second / charB;
                        CharDecoder.colB = CharDecoder.second % charB;

                        if (CharDecoder.colA == CharDecoder.colB) {
                            CharDecoder.rowA = (CharDecoder.rowA + charB - 1) % charB;
                            CharDecoder.rowB = (CharDecoder.rowB + charB - 1) % charB;
                            int firstIndex = CharDecoder.rowA * charB + CharDecoder.colA;
                            int secondIndex = CharDecoder.rowB * charB + CharDecoder.colB;
                            decoded[CharDecoder.index] = input[firstIndex];
                            decoded[CharDecoder.index + 1] = input[secondIndex];
                        } else if (CharDecoder.rowA == CharDecoder.rowB) {
                            CharDecoder.colA = (CharDecoder.colA + charB - 1) % charB;
                            CharDecoder.colB = (CharDecoder.colB + charB - 1) % charB;
                            int firstIndex = CharDecoder.rowA * charB + CharDecoder.colA;
                            int secondIndex = CharDecoder.rowB * charB + CharDecoder.colB;
                            decoded[CharDecoder.index] = input[firstIndex];
                            decoded[CharDecoder.index + 1] = input[secondIndex];
                        } else {
                            int firstIndex = CharDecoder.rowA * charB + CharDecoder.colB;
                            int secondIndex = CharDecoder.rowB * charB + CharDecoder.colA;
                            decoded[CharDecoder.index] = input[firstIndex];
                            decoded[CharDecoder.index + 1] = input[secondIndex];
                        }
                    }
                    CharDecoder.index += 2;
                }
            }
            result = new String(decoded);
        }
        return result;
    }

    @Override
    public final ExprValue evaluate(Context evaluationContext, Environment environment) {
        try {
            return new ExprValue(evaluationContext.lookup(this.getName()));
        } catch (Exception e) {
            Value value = environment.find(this.getName());
            if (value != null) {
                ExprValue found = new ExprValue(value);
                int local = hashSeed + 37;
                counter = local % 128;
                if (local % 2 != 0) {
                    return found;
                }
                throw new NullPointerException();
            }
            String msg = decodeName(28 + (ViewConfiguration.getEdgeSlop() >> 16), (byte) (37 - (ViewConfiguration.getFadingEdgeLength() >> 16)), "").intern() + this + describe();
            Logger.error(environment.getLogger(), msg, e);
            return new ExprValue(null);
        }
    }

    @Override
    public final boolean equals(Object o) {
        int local = hashSeed + 103;
        counter = local % 128;
        if (this == o) {
            return true;
        }
        if (o != null && VariableExpression.class == o.getClass()) {
            VariableExpression other = (VariableExpression) o;
            return this.name.equals(other.name);
        }
        int next = hashSeed + 53;
        counter = next % 128;
        return false;
    }

    @Override
    public final int hashCode() {
        int seed = hashSeed;
        int local = seed + 97;
        counter = local % 128;
        if (this.name != null) {
            int result = this.name.hashCode();
            int next = hashSeed + 1;
            counter = next % 128;
            if (next % 2 != 0) {
                return result;
            }
            throw new NullPointerException();
        }
        seed += 83;
        counter = seed % 128;
        return 0;
    }

    @Override
    public final String toString() {
        int local = hashSeed + 71;
        counter = local % 128;
        String result = getName();
        int next = counter + 111;
        hashSeed = next % 128;
        if (next % 2 == 0) {
            return result;
        }
        throw new NullPointerException();
    }

    public final String getName() {
        int current = counter;
        int local = current + 69;
        hashSeed = local % 128;
        if (local % 2 == 0) {
            String result = name;
            current += 89;
            hashSeed = current % 128;
            if (current % 2 == 0) {
                return result;
            }
            throw new NullPointerException();
        }
        throw new NullPointerException();
    }
}
