package unnamed;

/**
 * Marker type that selects PollTask2's public constructor; never instantiated.
 */
final class AnimatedItemAccess
{
}
