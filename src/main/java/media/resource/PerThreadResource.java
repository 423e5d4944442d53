/*
 * Hands each calling thread its own copy of one processor, but only while the requested frame time
 * lies inside the resource's span. Copies are made lazily, kept in a concurrent map keyed by
 * thread, and reset before each hand-out. Segments come only for track type 1, and for type 2 when
 * allowSecondTrack is set.
 */
package media.resource;

import com.tencent.tav.coremedia.FramePool;
import com.tencent.tav.coremedia.MediaTime;
import com.tencent.tav.coremedia.MediaTimeRange;
import media.kit.composition.processor.Processor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PerThreadResource extends MediaResource {
    private final Processor processor;
    private boolean allowSecondTrack;

    private Map<Thread, Processor> processorsByThread = new ConcurrentHashMap<>();

    public PerThreadResource(Processor processor, MediaTime durationUs, boolean allowSecondTrack) {
        this.processor = processor;
        sourceDuration = durationUs;
        sourceTimeRange = new MediaTimeRange(MediaTime.ZERO, durationUs);
        this.allowSecondTrack = allowSecondTrack;
    }

    @Override
    public MediaResource clone() {
        PerThreadResource clone = new PerThreadResource(processor, sourceDuration.clone(), allowSecondTrack);
        clone.sourceTimeRange = sourceTimeRange.clone();
        clone.scaledDuration = scaledDuration.clone();
        // Clones share this map, so a thread reuses the same copy whether it calls through this
        // resource or through a clone.
        clone.processorsByThread = processorsByThread;
        return clone;
    }

    @Override
    public Processor getProcessor(MediaTime frameTime, FramePool framePool) {
        // Outside the resource's time span there is no processor.
        if (scaledDuration.isGreaterThan(MediaTime.ZERO)) {
            // When scaledDuration passes the isGreaterThan check, the scaled span bounds the time
            // instead of sourceTimeRange.
            if (frameTime.isLessThan(MediaTime.ZERO) || frameTime.isGreaterThan(scaledDuration))  {

                return null;
            }
        } else if (!sourceTimeRange.contains(frameTime)) {
            return null;
        }

        if (processor == null) {
            return null;
        }

        // Each thread works on its own copy of the processor.
        Thread currentThread = Thread.currentThread();
        Processor threadProcessor = processorsByThread.get(currentThread);
        if (null == threadProcessor) {
            threadProcessor = processor.copy();
            processorsByThread.put(currentThread, threadProcessor);
        }

        // Reset runs on every call, so each returned processor has been reset whether it was just
        // created or reused.
        threadProcessor.reset();

        return threadProcessor;
    }

    @Override
    public TrackSegment getSegment(int trackType, int index) {

        if (trackType == 1) {
            return buildSegment(trackType, index);
        }

        if (allowSecondTrack && trackType == 2) {
            return buildSegment(trackType, index);
        }

        return null;
    }
}
