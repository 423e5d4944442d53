package media.kit.composition.processor;

/**
 * Works on the frames of one resource. A resource that is read from several threads hands each
 * thread its own copy (see PerThreadResource) and resets it before every frame.
 */
public interface Processor {
    /** A new processor with this one's settings and none of its per-frame state. */
    Processor copy();

    /** Drops the state left from the previous frame. */
    void reset();
}
