package endpoints;

/**
 * Something the Java side registers with the server through Interop.registerEndpoint; the type is
 * the ordinal of its kinds.EndpointKind, and a new endpoint replaces the one of the same type.
 */
public abstract class Endpoint {
    /**
     * Reordering EndpointKind changes every type value.
     */
    public final int type;

    protected Endpoint(int type) {
        this.type = type;
    }
}
