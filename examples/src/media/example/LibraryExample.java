/*
 * Runs a command-line walk through the media library: the first argument is a length in
 * milliseconds and the second a url. It builds three kinds of MediaResource over that length and
 * prints their durations and segments. It then prints which Processor copies PerThreadResource
 * hands to this thread and to another. Next it puts one fading, gain-processed audio segment into
 * AudioMixParameters, prints the volume at three times and runs three 16-bit samples through an
 * AudioTapProcessor. Last it asks an HttpSource made for the url for its status and MIME type, and
 * prints the live-player plugin's declarations.
 */
package media.example;

import app.liveplayer.EnterLivePlayerPipEvent;
import app.liveplayer.LeaveLivePlayerPipEvent;
import app.liveplayer.LivePlayerJsApi;
import app.liveplayer.XWebLivePlayerOrientationEvent;
import com.tencent.tav.asset.Asset;
import com.tencent.tav.asset.Segment;
import com.tencent.tav.coremedia.MediaTime;
import com.tencent.tav.coremedia.MediaTimeRange;
import com.tencent.tav.decoder.AudioInfo;
import com.tencent.thumbplayer.media.source.HttpSource;
import com.tencent.thumbplayer.media.source.StreamFactory;
import media.audio.tap.AudioMixParameters;
import media.audio.tap.AudioProcessorFactory;
import media.audio.tap.AudioTapProcessor;
import media.kit.composition.model.config.AudioConfiguration;
import media.kit.composition.processor.Processor;
import media.resource.DelegatingResource;
import media.resource.MediaResource;
import media.resource.PerThreadResource;
import media.resource.SingleSourceResource;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;

/**
 * The library example: LibraryExample DURATION_MS URL. Builds the resources over a source of the
 * given length, mixes and taps audio across it, asks the url for its status and MIME type, and
 * prints the live-player declarations.
 */
public class LibraryExample {
    /**
     * Track kinds passed to Segment, getSegment and getTrackSegments; the two values keep the
     * video and audio segments of one Asset apart.
     */
    private static final int VIDEO = 1;
    private static final int AUDIO = 2;

    public static void main(String[] args) throws Exception {
        // Long.parseLong throws NumberFormatException on a non-numeric argument, and a missing
        // argument throws before anything prints.
        MediaTime duration = new MediaTime(Long.parseLong(args[0]), 1000);
        MediaTime second = new MediaTime(1, 1);

        System.out.println("== resources");
        SingleSourceResource single = new SingleSourceResource(duration);
        print("single", single);
        System.out.println("single video segment target=" + single.getSegment(VIDEO, 0).getTargetTimeRange().toSimpleString());
        System.out.println("disabled single segment=" + new SingleSourceResource(duration, false).getSegment(VIDEO, 0));
        // The scaling is done on the clone; single is not read again below.
        MediaResource scaled = single.clone();
        scaled.setScaledDuration(duration.add(duration));
        System.out.println("clone scaled to twice: duration=" + scaled.getDuration());

        // Integer division rounds down: for 2001, half is 1000, so the second video segment starts
        // at 1000 and duration.subtract(half) is 1001.
        MediaTime half = new MediaTime(Long.parseLong(args[0]) / 2, 1000);
        Asset asset = new Asset(duration, List.of(
                new Segment(VIDEO, new MediaTimeRange(MediaTime.ZERO, half)),
                new Segment(VIDEO, new MediaTimeRange(half, duration.subtract(half))),
                new Segment(AUDIO, new MediaTimeRange(MediaTime.ZERO, duration))));
        DelegatingResource delegating = new DelegatingResource(asset);
        print("delegating", delegating);
        System.out.println("delegating video segments=" + delegating.getTrackSegments(VIDEO));
        System.out.println("delegating audio segments=" + delegating.getTrackSegments(AUDIO));
        System.out.println("delegating video segment 1 clip=" + delegating.getSegment(VIDEO, 1).getClip()
                + " target=" + delegating.getSegment(VIDEO, 1).getTargetTimeRange().toSimpleString());

        // The template processor prints as copy#0; copies made from it count up from 1 through the
        // shared static counter.
        PerThreadResource perThread = new PerThreadResource(new CountingProcessor(0), duration, false);
        print("per-thread", perThread);
        Processor mine = perThread.getProcessor(half, null);
        Processor[] other = new Processor[1];
        // A one-slot array carries the result out of the lambda, which cannot assign a local;
        // joining before the read makes the other thread's write visible here.
        Thread thread = new Thread(() -> other[0] = perThread.getProcessor(half, null));
        thread.start();
        thread.join();
        // The printed names show whether this thread gets the same copy at another time, and
        // whether the other thread got a different one.
        System.out.println("per-thread processors: this thread=" + mine + " again=" + perThread.getProcessor(MediaTime.ZERO, null)
                + " other thread=" + other[0] + " at the end=" + perThread.getProcessor(duration, null));
        System.out.println("per-thread audio segment=" + perThread.getSegment(AUDIO, 0));

        System.out.println("== audio");
        AudioConfiguration configuration = new AudioConfiguration();
        configuration.setVolume(0.8f);
        // VolumeEdge.getVolume moves in a straight line over the edge, so a quarter of the way
        // into this one-second fade-in gives 0 + (1 - 0) * 0.25 = 0.25.
        configuration.setStartVolumeEdge(new AudioConfiguration.VolumeEdge(second, 0f, 1f));
        configuration.setEndVolumeEdge(new AudioConfiguration.VolumeEdge(second, 1f, 0f));
        // Two factories share the identifier gain2; the create processor lines show how many
        // processors are made from this list.
        configuration.setAudioProcessorFactories(List.of(new GainFactory(2), new GainFactory(3), new GainFactory(2)));
        AudioMixParameters mix = new AudioMixParameters(null);
        mix.addSegment(new MediaTimeRange(MediaTime.ZERO, duration), configuration);
        MediaTime quarter = new MediaTime(250, 1000);
        // Three probe times: for 2000 these are 250, 1000 and 1750 ms.
        for (MediaTime time : new MediaTime[] {quarter, half, duration.subtract(quarter)}) {
            System.out.println("volume at " + time + " = " + mix.getVolume(time));
        }
        AudioTapProcessor tap = new AudioTapProcessor(mix.getSegments());
        // Six bytes hold three little-endian 16-bit samples, 1, 10 and -100; flip sets position 0
        // and limit 6 so all three are read.
        ByteBuffer pcm = ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN).putShort((short) 1).putShort((short) 10).putShort((short) -100);
        pcm.flip();
        ByteBuffer out = tap.processAudio(half, pcm, new AudioInfo(44100, 2));
        System.out.println("tapped samples=" + Arrays.toString(samples(out)) + " format=" + tap.getOutputAudioInfo());
        // Each gain processor prints when its release is called, so the output shows which ones
        // release reaches.
        tap.release();

        System.out.println("== thumbplayer");
        HttpSource source = StreamFactory.create(7, args[1]);
        // Set before the status and MIME calls: HttpSourceImpl sends its headers only with its one
        // request, made on the first of those calls.
        source.setRequestHeader("User-Agent", "media-library-example");
        System.out.println("url=" + source.getUrl() + " track=" + source.getTrackId() + " headers=" + source.getRequestHeaders());
        System.out.println("status=" + source.getStatusCode() + " mime=" + source.getMimeType());
        // In HttpSourceImpl, URI resolution replaces the last path segment of the url with the
        // relative path.
        System.out.println("resolved=" + source.resolve(args[1], "segments/seg-1.ts"));

        System.out.println("== live player");
        LivePlayerJsApi api = new LivePlayerJsApi();
        System.out.println("plugin type=" + api.getPluginType() + " js thread=" + api.dispatchInJsThread());
        // EVENT_NAME is read by reflection with setAccessible, unlike the two NAME fields;
        // get(null) works only because the field is static.
        Field orientation = XWebLivePlayerOrientationEvent.class.getDeclaredField("EVENT_NAME");
        orientation.setAccessible(true);
        System.out.println("events=" + EnterLivePlayerPipEvent.NAME + ", " + LeaveLivePlayerPipEvent.NAME + ", " + orientation.get(null));
    }

    private static void print(String name, MediaResource resource) {
        System.out.println(name + ": duration=" + resource.getDuration() + " " + resource);
    }

    /**
     * Division drops an odd trailing byte; the duplicate leaves the caller's position untouched,
     * and its order is set because a ByteBuffer duplicate starts big-endian.
     */
    private static short[] samples(ByteBuffer buffer) {
        short[] result = new short[buffer.remaining() / 2];
        buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(result);
        return result;
    }

    /** Numbers its copies; it keeps no per-frame state to reset. */
    private static final class CountingProcessor implements Processor {
        /**
         * Static, so every CountingProcessor shares one numbering across all resources and
         * threads.
         */
        private static int copies;
        private final int number;

        CountingProcessor(int number) {
            this.number = number;
        }

        @Override
        public Processor copy() {
            // Pre-increment: the first copy is copy#1, the next copy#2, whichever instance they
            // are copied from.
            return new CountingProcessor(++copies);
        }

        @Override
        public void reset() {
        }

        @Override
        public String toString() {
            return "copy#" + number;
        }
    }

    /** Multiplies 16-bit samples; one processor per gain, made once. */
    private static final class GainFactory implements AudioProcessorFactory {
        private final int gain;

        GainFactory(int gain) {
            this.gain = gain;
        }

        @Override
        public String getIdentifier() {
            return "gain" + gain;
        }

        @Override
        public AudioProcessor createAudioProcessor() {
            // Prints on each call, so the output shows how often each factory is asked for a
            // processor.
            System.out.println("create processor " + getIdentifier());
            return new AudioProcessor() {
                // Null until processAudio runs once; after that it is the input's AudioInfo, since
                // a gain does not change the format.
                private AudioInfo format;

                @Override
                public ByteBuffer processAudio(MediaTime time, ByteBuffer buffer, AudioInfo info) {
                    // samples reads from the buffer's position without moving it.
                    short[] in = samples(buffer);
                    ByteBuffer result = ByteBuffer.allocate(in.length * 2).order(ByteOrder.LITTLE_ENDIAN);
                    for (short sample : in) {
                        // The product is narrowed to short and wraps on overflow: 20000 * 2 =
                        // 40000 becomes 40000 - 65536 = -25536.
                        result.putShort((short) (sample * gain));
                    }
                    // flip makes the written samples readable from position 0.
                    result.flip();
                    format = info;
                    return result;
                }

                @Override
                public AudioInfo getOutputAudioInfo() {
                    return format;
                }

                @Override
                public void release() {
                    System.out.println("release processor gain" + gain);
                }
            };
        }
    }
}
