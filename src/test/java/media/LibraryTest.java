/*
 * Exercises media library classes directly on the JVM: resources that report durations and
 * per-track segments, a resource that hands each thread its own processor copy, audio volume
 * edges, a tap that chains processors built from factories, and an HTTP source run against a JDK
 * HttpServer. Every time value comes from ms(), a MediaTime on a timescale of 1000. The test
 * doubles CountingProcessor and Factory record copies, resets, creations and releases, so the
 * tests can count how the library calls them.
 */
package media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import app.liveplayer.LivePlayerJsApi;
import com.sun.net.httpserver.HttpServer;
import com.tencent.tav.asset.Asset;
import com.tencent.tav.asset.RenderSegment;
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
import media.resource.TrackSegment;
import org.junit.Test;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

public class LibraryTest {
    /**
     * A value over a timescale of 1000, so ms(1500) is 1.5 seconds.
     */
    private static MediaTime ms(long value) {
        return new MediaTime(value, 1000);
    }

    private static Segment segment(int type, long startMs, long lengthMs) {
        // The third argument is passed as the range's length, not its end.
        return new Segment(type, new MediaTimeRange(ms(startMs), ms(lengthMs)));
    }

    @Test
    public void resourcesReportDurationsAndSegmentsPerTrackType() {
        SingleSourceResource single = new SingleSourceResource(ms(4000));
        assertEquals(ms(4000), single.getDuration());
        // A track of type 2 gets one segment that spans the whole duration.
        assertEquals(ms(4000), single.getSegment(2, 0).getOutputDuration());
        // A track of type 1 gets a target range lasting 1/30 instead.
        assertEquals(new MediaTime(1, 30), single.getSegment(1, 0).getTargetTimeRange().getDuration());
        assertEquals(2, single.getTrackSegments(2).get(0).getMediaType());
        // Passing false leaves no type 1 segment, and a clone keeps that choice.
        assertNull(new SingleSourceResource(ms(4000), false).getSegment(1, 0));
        assertNull(new SingleSourceResource(ms(4000), false).clone().getSegment(1, 0));
        MediaResource clone = single.clone();
        clone.setScaledDuration(ms(8000));
        // Scaling the clone to 8000 leaves the original at 4000.
        assertEquals(List.of(ms(8000), ms(4000)), List.of(clone.getDuration(), single.getDuration()));

        DelegatingResource delegating = new DelegatingResource(new Asset(ms(6000),
                List.of(segment(1, 0, 2000), segment(2, 0, 6000), segment(1, 2000, 4000))));
        assertEquals(ms(6000), delegating.getDuration());
        // The asset's two type 1 segments both appear, while the type 2 one is counted apart.
        assertEquals(2, delegating.getTrackSegments(1).size());
        assertEquals(ms(2000), delegating.getSegment(1, 1).getClip().getTimeRange().getStart());
        // The second type 1 clip starts at 2000 and lasts 4000, yet its target range spans the
        // asset's full 6000.
        assertEquals(ms(6000), delegating.getSegment(1, 1).getTargetTimeRange().getDuration());
        assertEquals(1, delegating.clone().getTrackSegments(2).size());

        // A segment of a track renders that track's source range into the range it is given.
        TrackSegment ofTrack = new TrackSegment();
        ofTrack.setTrack(new RenderSegment(null, 4, new MediaTimeRange(ms(500), ms(1000)), null, 3));
        RenderSegment render = ofTrack.toRenderSegment(new MediaTimeRange(ms(0), ms(2000)));
        // The TrackSegment reports type 1, while the render segment it builds keeps the track's id
        // 4, source start 500 and type 3.
        assertEquals(List.of(1, 4, ms(500), 3), List.of(ofTrack.getMediaType(), render.getTrackId(), render.getSource().getTimeRange().getStart(), render.getMediaType()));
    }

    private static final class CountingProcessor implements Processor {
        /**
         * The copy list is synchronized because many threads copy the same template at once in the
         * stress test.
         */
        final List<Processor> copies = Collections.synchronizedList(new ArrayList<>());
        int resets;

        @Override
        public Processor copy() {
            CountingProcessor copy = new CountingProcessor();
            copies.add(copy);
            return copy;
        }

        @Override
        public void reset() {
            resets++;
        }
    }

    @Test
    public void perThreadResourceGivesOneResetCopyPerThreadInsideItsSpan() throws Exception {
        CountingProcessor template = new CountingProcessor();
        // The span is 0 up to 1000, and false leaves no type 2 segment.
        PerThreadResource resource = new PerThreadResource(template, ms(1000), false);
        Processor first = resource.getProcessor(ms(0), null);
        // A clone shares the calling thread's copy, and that copy is reset on each request, which
        // makes two resets here.
        assertSame(first, resource.clone().getProcessor(ms(999), null));
        assertEquals(2, ((CountingProcessor) first).resets);
        Processor[] other = new Processor[1];
        // A second thread gets a copy of its own, so the template has now been copied twice.
        Thread thread = new Thread(() -> other[0] = resource.getProcessor(ms(500), null));
        thread.start();
        thread.join();
        assertNotSame(first, other[0]);
        assertEquals(2, template.copies.size());
        // The span's end is excluded, so 1000 lies outside.
        assertNull(resource.getProcessor(ms(1000), null));
        resource.setScaledDuration(ms(3000));
        // Scaling to 3000 stretches the span, which makes 2000 valid and leaves 3001 outside.
        assertSame(first, resource.getProcessor(ms(2000), null));
        assertNull(resource.getProcessor(ms(3001), null));
        assertNull(resource.getSegment(2, 0));
        assertEquals(2, new PerThreadResource(template, ms(1000), true).getSegment(2, 0).getMediaType());
        // Without a template there is nothing to copy, so no processor is returned.
        assertNull(new PerThreadResource(null, ms(1000), true).getProcessor(ms(1), null));

        // Threads that ask at the same moment each keep the one copy they were given.
        for (int round = 0; round < 100; round++) {
            CountingProcessor shared = new CountingProcessor();
            PerThreadResource busy = new PerThreadResource(shared, ms(1000), false);
            CountDownLatch start = new CountDownLatch(1);
            AtomicInteger changed = new AtomicInteger();
            List<Thread> threads = new ArrayList<>();
            for (int i = 0; i < 128; i++) {
                threads.add(new Thread(() -> {
                    try {
                        start.await();
                    } catch (InterruptedException e) {
                        return;
                    }
                    if (busy.getProcessor(ms(1), null) != busy.getProcessor(ms(2), null)) {
                        changed.incrementAndGet();
                    }
                }));
            }
            threads.forEach(Thread::start);
            start.countDown();
            for (Thread each : threads) {
                each.join();
            }
            assertEquals(List.of(0, 128), List.of(changed.get(), shared.copies.size()));
        }
    }

    @Test
    public void volumeFollowsTheStartEdgeThenTheVolumeThenTheEndEdge() {
        AudioConfiguration configuration = new AudioConfiguration();
        configuration.setVolume(0.5f);
        configuration.setStartVolumeEdge(new AudioConfiguration.VolumeEdge(ms(1000), 0f, 1f));
        configuration.setEndVolumeEdge(new AudioConfiguration.VolumeEdge(ms(1000), 1f, 0f));
        AudioMixParameters mix = new AudioMixParameters(null);
        mix.addSegment(new MediaTimeRange(ms(10_000), ms(4000)), configuration);
        // The segment runs from 10,000 for 4000. At 10,250 the start edge is a quarter through its
        // rise from 0 to 1, which gives 0.25 without the 0.5 volume applied.
        assertEquals(0.25f, mix.getVolume(ms(10_250)), 1e-6);
        // Between the edges, the configured volume 0.5 holds.
        assertEquals(0.5f, mix.getVolume(ms(12_000)), 1e-6);
        // The end edge starts at 13,000, and 250 ms into its fall from 1 to 0 gives 0.75.
        assertEquals(0.75f, mix.getVolume(ms(13_250)), 1e-6);
        // Outside every segment the base class's own volume holds.
        assertEquals(1f, mix.getVolume(ms(14_000)), 1e-6);

        // Where both edges cover the time, the start edge wins.
        AudioConfiguration overlap = new AudioConfiguration();
        overlap.setStartVolumeEdge(new AudioConfiguration.VolumeEdge(ms(3000), 0f, 0.3f));
        overlap.setEndVolumeEdge(new AudioConfiguration.VolumeEdge(ms(3000), 1f, 0f));
        AudioMixParameters both = new AudioMixParameters(null);
        both.addSegment(new MediaTimeRange(ms(0), ms(4000)), overlap);
        // At 2000 both edges cover the time. The start edge is two thirds through its rise from 0
        // to 0.3, which gives 0.2.
        assertEquals(0.2f, both.getVolume(ms(2000)), 1e-6);
    }

    /**
     * Each processor adds its amount to the first byte and reports a mono rate of 8000 times that
     * amount. An amount of 0 yields no processor.
     */
    private static final class Factory implements AudioProcessorFactory {
        final String identifier;
        final int add;
        final List<String> log;

        Factory(String identifier, int add, List<String> log) {
            this.identifier = identifier;
            this.add = add;
            this.log = log;
        }

        @Override
        public String getIdentifier() {
            return identifier;
        }

        @Override
        public AudioProcessor createAudioProcessor() {
            log.add("create " + identifier);
            if (add == 0) {
                return null;
            }
            AudioInfo format = new AudioInfo(8000 * add, 1);
            return new AudioProcessor() {
                @Override
                public ByteBuffer processAudio(MediaTime time, ByteBuffer buffer, AudioInfo info) {
                    return ByteBuffer.wrap(new byte[] {(byte) (buffer.get(0) + add)});
                }

                @Override
                public AudioInfo getOutputAudioInfo() {
                    return format;
                }

                @Override
                public void release() {
                    log.add("release " + identifier);
                }
            };
        }
    }

    @Test
    public void theTapChainsProcessorsMadeOncePerIdentifier() {
        List<String> log = new ArrayList<>();
        AudioConfiguration configuration = new AudioConfiguration();
        // The identifier a appears twice, with amounts 1 and 100, and none yields no processor.
        configuration.setAudioProcessorFactories(List.of(new Factory("a", 1, log), new Factory("b", 10, log), new Factory("a", 100, log), new Factory("none", 0, log)));
        AudioMixParameters mix = new AudioMixParameters(null);
        mix.addSegment(new MediaTimeRange(ms(0), ms(1000)), configuration);
        AudioTapProcessor tap = new AudioTapProcessor(mix.getSegments());
        AudioInfo input = new AudioInfo(44100, 2);

        // The first a processor is reused for the second a entry, so the chain adds 1, 10 and 1: 0
        // becomes 12, and 1 becomes 13 below.
        assertEquals(12, tap.processAudio(ms(10), ByteBuffer.wrap(new byte[] {0}), input).get(0));
        // The output format comes from the last processor that ran, the reused a, at 8000.
        assertEquals(8000, tap.getOutputAudioInfo().sampleRate);
        assertEquals(13, tap.processAudio(ms(20), ByteBuffer.wrap(new byte[] {1}), input).get(0));
        ByteBuffer outside = ByteBuffer.wrap(new byte[] {5});
        // At 1000, past the segment, the buffer is returned unchanged and the format falls back to
        // the input's.
        assertSame(outside, tap.processAudio(ms(1000), outside, input));
        assertSame(input, tap.getOutputAudioInfo());
        tap.release();
        // A factory that gave no processor is asked again for each buffer and leaves nothing to release.
        assertEquals(List.of("create a", "create b", "create none", "create none"), log.subList(0, 4));
        // The two remaining entries are the releases of a and b.
        assertEquals(6, log.size());
    }

    @Test
    public void anHttpSourceSendsItsHeadersAndReadsStatusAndMimeType() throws Exception {
        // Port 0 lets the system pick a free port.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Answers 206 only when the User-Agent is probe, so a 206 proves the header was sent.
            boolean agent = "probe".equals(exchange.getRequestHeaders().getFirst("User-Agent"));
            exchange.getResponseHeaders().set("Content-Type", "video/mp4; codecs=avc1");
            // A length of -1 sends no body.
            exchange.sendResponseHeaders(agent ? 206 : 403, -1);
            exchange.close();
        });
        server.start();
        try {
            HttpSource source = StreamFactory.create(3, "http://127.0.0.1:" + server.getAddress().getPort() + "/v/a.mp4");
            // The header is set after create and still reaches the server, so the request goes out
            // after this point.
            source.setRequestHeader("User-Agent", "probe");
            assertEquals(3, source.getTrackId());
            assertEquals(206, source.getStatusCode());
            // The parameters after the semicolon are dropped from the mime type.
            assertEquals("video/mp4", source.getMimeType());
            // A relative reference resolves against the base's folder, while one starting with a
            // slash replaces the whole path.
            assertEquals("http://h/v/seg/1.ts", source.resolve("http://h/v/a.m3u8", "seg/1.ts"));
            assertEquals("http://h/x.ts", source.resolve("http://h/v/a.m3u8", "/x.ts"));
        } finally {
            server.stop(0);
        }
        assertEquals("liveplayer", new LivePlayerJsApi().getPluginType());
    }
}
