package kinds;

/**
 * The kinds of endpoints the server keeps, one registered endpoint of each kind. The ordinal is the
 * type code an endpoint passes to its base (ServerEventDispatcher passes 2, Callbacks).
 */
public enum EndpointKind {
    /**
     * Reordering changes the ordinals and so the type codes.
     */
    Camera, Storage, Callbacks, Audio, Plugins, Webserver
}
