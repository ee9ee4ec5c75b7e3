package unnamed;

/**
 * Tag type that selects PresenceHandler's public constructor; always passed as null.
 */
public final class BridgeTag
{
}
