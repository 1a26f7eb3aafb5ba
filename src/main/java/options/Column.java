package options;

/**
 * A column of an {@link OptionTable}: a key naming one value of each row, of type T.
 */
public class Column<T> {
    /**
     * Tables match columns by identity, so each instance is its own key.
     */
    public final Class<T> type;

    public Column(Class<T> type) {
        this.type = type;
    }
}
