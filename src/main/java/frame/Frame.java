/*
 * Common base of parsed packets; getType returns the packet's leading type value.
 */
package frame;

public abstract class Frame {
    public abstract int getType();
}
