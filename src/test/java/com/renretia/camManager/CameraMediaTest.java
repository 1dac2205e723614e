/*
 * Tests that push camera packets through CameraManager.RealDataCallBack and PlayBackCallBack into
 * a Camera wired up by hand, and bytes straight into CodecThread. setUp registers a pass-through
 * H.264 decoder that records each input buffer in decoderInputs, and newRender's listener records
 * every loaded frame size and every taken image. Each producer runs on its own thread, as feed and
 * writeInChunks do; finish waits for that thread to end and for a minimum number of decoder inputs
 * before anything is checked. tearDown releases the audio player and the decoder, deletes the
 * camera and resets the app.
 */
package com.renretia.camManager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.opengl.GLSurfaceView;

import com.camera.component.ShaderRender;
import com.camera.decode.CameraHelper;
import com.camera.decode.CodecThread;
import com.renretia.camManager.listener.CameraEventListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import testutil.StubCameras;

/**
 * Camera packets as the SDK hands them to the manager, through decoding, rendering, audio and
 * recording. The decoder is Robolectric's pass-through, so a decoded frame holds the bytes fed.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraMediaTest {

    /**
     * The camHandler given to the camera and passed with every packet; the manager has to find the
     * camera by it.
     */
    private static final int HANDLE = 7;
    /**
     * Payload bytes per packet, or bytes per codec write; the last piece is whatever remains.
     */
    private static final int CHUNK = 1000;

    /**
     * Every buffer the decoder received, in order; finish counts these to decide when decoding has
     * got far enough.
     */
    private final List<byte[]> decoderInputs = Collections.synchronizedList(new ArrayList<byte[]>());
    /**
     * "WxH" for each loaded frame and "image WxH" for each taken image.
     */
    private final List<String> loads = Collections.synchronizedList(new ArrayList<String>());
    private final List<byte[]> images = Collections.synchronizedList(new ArrayList<byte[]>());
    private byte[] clip;
    private CameraManager manager;
    private Camera camera;
    private CameraHelper helper;

    @Before
    public void setUp() throws Exception {
        // duplicate() copies the bytes without moving the input's position, so out.put(in) still
        // passes the whole frame through.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024, (in, out) -> {
            byte[] b = new byte[in.remaining()];
            in.duplicate().get(b);
            decoderInputs.add(b);
            out.put(in);
        }));
        // Frames of this clip load as 320x240 in the assertions below.
        clip = Files.readAllBytes(Paths.get(getClass().getResource("/media/clip.h264").toURI()));
        manager = CameraManager.getDeviceManager(RuntimeEnvironment.getApplication());
        camera = listed("MEDIA-1");
        camera.camHandler = HANDLE;
        // What createCamera sets up once the SDK has given a handle.
        helper = new CameraHelper(camera);
        // Both fields are private, so setField sets them by reflection.
        setField("mCameraHelper", helper);
        setField("cameraManager", manager);
        // Added only after its helper and manager are set, so the first packet finds a working
        // camera.
        manager.addCamera(camera);
    }

    @After
    public void tearDown() throws Exception {
        // The audio player and decoder are released before the camera leaves the manager.
        helper.unInitAudioPlayer();
        helper.destoryCameraDecoder();
        manager.deleteCamera(camera);
        StubCameras.resetApp();
    }

    @Test
    public void liveAndPlaybackFramesEachReachTheRenderAtTheStreamSize() {
        camera.setStreamCallBack(newRender(), 0);
        // The live clip gives at least 8 decoder inputs; playback must then add 8 more on top of
        // however many live produced.
        finish(feed(true, 1, clip), 8);
        StubCameras.waitFor(() -> loads.size() >= 8, 10000);
        int live = loads.size();
        finish(feed(false, 1, clip), live + 8);
        StubCameras.waitFor(() -> loads.size() >= live + 8, 10000);
        // Every frame, live or playback, loaded at the stream's 320x240.
        assertEquals(Collections.nCopies(loads.size(), "320x240"), new ArrayList<String>(loads));
    }

    @Test
    public void playbackProgressCountsPayloadAndHeaderAndBadHeadersAreDropped() {
        List<String> progress = Collections.synchronizedList(new ArrayList<String>());
        manager.registerEventListener(new CameraEventListener() {
            @Override
            public void onGetParamsEvent(long devHandler, long paramID, String szParams) {
                progress.add(devHandler + "/" + paramID + "/" + szParams);
            }
        });
        byte[] good = packet(1, clip, 0, 700);
        // The header now declares 600 of the 700 payload bytes.
        ByteBuffer.wrap(good).order(ByteOrder.LITTLE_ENDIAN).putInt(16, 600);
        byte[] badMark = good.clone();
        // One byte of the mark is changed, so the mark no longer matches.
        badMark[3] = 0;
        byte[] tooLong = good.clone();
        // Declares 701 bytes, one more than the 700 the packet carries.
        ByteBuffer.wrap(tooLong).order(ByteOrder.LITTLE_ENDIAN).putInt(16, 701);
        // Rejected packets go first: mark wrong, length too long, 31 bytes (one short of the
        // header), then the good one.
        for (byte[] p : new byte[][]{badMark, tooLong, Arrays.copyOf(good, 31), good}) {
            manager.PlayBackCallBack(HANDLE, 1, p, p.length);
        }
        // Only the good packet reports progress, and 632 is its declared 600 payload bytes plus
        // the 32-byte header.
        assertEquals(Arrays.asList(HANDLE + "/10000/632"), progress);
    }

    @Test
    public void takeImageGetsTheNextFrameOnly() {
        ShaderRender render = newRender();
        camera.setStreamCallBack(render, 0);
        Thread feeder = feed(true, 1, clip);
        // Waiting for three inputs makes the image come from a later frame, not the first.
        StubCameras.waitFor(() -> decoderInputs.size() >= 3, 10000);
        render.setTakeImage(true);
        finish(feeder, 8);

        // Exactly one image, even though frames keep coming after the request.
        assertEquals(1, images.size());
        assertTrue(loads.contains("image 320x240"));
        byte[] image = images.get(0);
        // The decoder passes bytes through, so the image must begin with the bytes of one frame
        // fed to it.
        assertTrue(new ArrayList<byte[]>(decoderInputs).stream()
                .anyMatch(frame -> Arrays.equals(frame, Arrays.copyOf(image, frame.length))));
    }

    @Test
    public void streamPacketsFindTheirCameraWhileOtherCamerasAreAddedAndDeleted() throws Exception {
        manager.deleteCamera(camera);
        for (int i = 0; i < 20; i++) {
            manager.addCamera(listed("MEDIA-0" + i));
        }
        // 20 other cameras now come before it in the manager's list.
        manager.addCamera(camera); // the streaming camera is now behind others in the list
        AtomicBoolean streaming = new AtomicBoolean(true);
        AtomicReference<Throwable> failure = new AtomicReference<>();
        // 31 bytes, one short of the 32-byte header.
        byte[] shortPacket = Arrays.copyOf(packet(1, clip, 0, 700), 31);
        Thread stream = new Thread(() -> {
            try {
                while (streaming.get()) {
                    manager.RealDataCallBack(HANDLE, 1, shortPacket, shortPacket.length);
                }
            } catch (Throwable t) {
                failure.set(t);
            }
        });
        stream.start();
        // The main thread adds and deletes a camera up to 100 times while the stream thread calls
        // in, and stops early once a throwable has been caught.
        for (int i = 0; i < 100 && failure.get() == null; i++) {
            Camera other = listed("MEDIA-X");
            manager.addCamera(other);
            manager.deleteCamera(other);
        }
        streaming.set(false);
        stream.join();
        // Passes only if the stream thread threw nothing.
        assertNull(failure.get());
    }

    @Test
    public void adpcmAudioPacketsArePlayedWholeAsPcmAfterARecordDownload() throws Exception {
        helper.initAudioPlayer(); // CameraPlayPresenter.playAudio, after camera.openAudio: sound is open
        camera.setbRecordLoading(true);
        helper.initRecord(Files.createTempDirectory("rec") + "/download.mp4", 0); // Camera.startLoadRecord
        // A decoded count of 0 only waits for the feeder thread to end.
        finish(feed(false, 1, clip), 0);
        helper.unInitRecord(); // Camera.stopLoadRecord
        camera.setbRecordLoading(false);

        ByteArrayOutputStream played = new ByteArrayOutputStream();
        // AudioTrack writes can come from another thread while waitFor reads played, so both sides
        // lock it.
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
            synchronized (played) {
                played.write(data, 0, data.length);
            }
        };
        ShadowAudioTrack.addAudioDataListener(listener);
        try {
            // 512 ADPCM bytes must come out as 2048 PCM bytes, four per input byte, in one piece.
            byte[] adpcm = new byte[512];
            Arrays.fill(adpcm, (byte) 0x73);
            finish(feed(true, 6, adpcm), 0);
            StubCameras.waitFor(() -> played.size() >= 2048, 10000);
        } finally {
            // The listener is registered on ShadowAudioTrack itself, so it is removed even when
            // the wait fails.
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
        byte[] pcm = played.toByteArray();
        assertEquals(2048, pcm.length);
        // The last output byte is positive, so the output is not silence.
        assertTrue(pcm[2047] > 0);
    }

    @Test
    public void writeDataCutsFramesAtSpsOrSliceHeadsAtLeast512BytesApart() {
        // Fed directly, with no packet headers, in 1000-byte writes.
        CodecThread codec = new CodecThread();
        codec.start();
        codec.SetStreamCallBack(newRender());
        try {
            finish(writeInChunks(codec, clip), 11);
        } finally {
            codec.stopCodecThread();
        }
        // SPS+PPS+SEI | IDR (its own head, 640 bytes on) | P slices joined up to 512+ bytes |
        // SPS+PPS+IDR | P slices; the last frame waits for a head that never comes.
        int[] lengths = {676, 2052, 647, 541, 620, 714, 2225, 646, 586, 591, 580};
        int off = 0;
        // The 11 lengths add up to 9878 bytes; each decoder input must be the slice of clip that
        // starts where the one before ended.
        for (int i = 0; i < lengths.length; i++) {
            assertArrayEquals(Arrays.copyOfRange(clip, off, off + lengths[i]), decoderInputs.get(i));
            off += lengths[i];
        }
    }

    @Test
    public void pendingBytesWithoutHeadsThatWouldFillTheBufferAreDroppedAndDecodingGoesOn() {
        CodecThread codec = new CodecThread();
        codec.start();
        codec.SetStreamCallBack(newRender());
        byte[] noHeads = new byte[100 * 1024];
        for (int i = 0; i < 30; i++) {
            codec.writeData(noHeads, noHeads.length);
        }
        // 30 × 102,400 + 70,000 = 3,142,000 bytes wait with no head.
        codec.writeData(noHeads, 70000); // 3,142,000 bytes wait for a head
        // 3,142,000 plus the clip's 9,878 bytes is more than 3 × 1,048,576 = 3,145,728, so all
        // pending bytes are dropped, this copy of the clip included.
        codec.writeData(clip, clip.length); // past 3 MB: all is dropped
        try {
            finish(writeInChunks(codec, clip), 11);
        } finally {
            codec.stopCodecThread();
        }
        // Exactly the 11 frames of the second, chunked copy, so nothing from the dropped bytes
        // reached the decoder.
        assertEquals(11, decoderInputs.size());
    }

    @Test
    public void stoppingTheCodecWhileItDrawsAFrameEndsItsThread() throws Exception {
        CodecThread codec = new CodecThread();
        codec.start();
        ShaderRender render = newRender();
        render.setListener(new ShaderRender.RenderListener() {
            @Override
            public void loadComplete(int port, int width, int heigth) {
                // loadComplete is called while the frame is being drawn, so the stop lands
                // mid-frame.
                codec.stopCodecThread(); // as a screen closing the stream does, here mid-frame
            }

            @Override
            public void takeImage(byte[] buf, int width, int heigth) {
            }
        });
        codec.SetStreamCallBack(render);
        codec.writeData(clip, clip.length);
        // Waits up to 10 s; a codec thread stuck after the stop would fail the assertion below.
        codec.join(10000);
        assertFalse(codec.isAlive());
    }

    /** A camera already logged in, as addCamera lists one without creating it. */
    private static Camera listed(String uid) {
        Camera c = new Camera();
        CameraBean bean = new CameraBean();
        bean.setDevID(uid);
        c.setCameraBean(bean);
        // Status 1 without a login, and no credentials on the bean.
        c.setStatus(1);
        return c;
    }

    private ShaderRender newRender() {
        GLSurfaceView view = new GLSurfaceView(RuntimeEnvironment.getApplication());
        ShaderRender render = new ShaderRender(view);
        view.setRenderer(render);
        render.setListener(new ShaderRender.RenderListener() {
            @Override
            public void loadComplete(int port, int width, int heigth) {
                loads.add(width + "x" + heigth);
            }

            @Override
            public void takeImage(byte[] buf, int width, int heigth) {
                loads.add("image " + width + "x" + heigth);
                images.add(buf);
            }
        });
        return render;
    }

    /** Writes the stream to the codec in CHUNK slices on a thread of its own, as the SDK does. */
    private static Thread writeInChunks(CodecThread codec, byte[] stream) {
        // One thread writes the pieces in order, so the codec sees the stream in sequence.
        Thread t = new Thread(() -> {
            for (int off = 0; off < stream.length; off += CHUNK) {
                byte[] part = Arrays.copyOfRange(stream, off, Math.min(stream.length, off + CHUNK));
                codec.writeData(part, part.length);
            }
        });
        t.start();
        return t;
    }

    /** Packets of the clip (or other payload) on a thread of their own, as the SDK sends them. */
    private Thread feed(boolean live, int kind, byte[] payload) {
        Thread t = new Thread(() -> {
            for (int off = 0; off < payload.length; off += CHUNK) {
                // The last packet carries only the remaining payload bytes.
                byte[] p = packet(kind, payload, off, Math.min(CHUNK, payload.length - off));
                if (live) {
                    manager.RealDataCallBack(HANDLE, kind, p, p.length);
                } else {
                    manager.PlayBackCallBack(HANDLE, kind, p, p.length);
                }
            }
        });
        t.start();
        return t;
    }

    private void finish(Thread feeder, int decoded) {
        // Returns only when the feeder has finished and at least decoded inputs have been
        // recorded.
        StubCameras.waitFor(() -> !feeder.isAlive() && decoderInputs.size() >= decoded, 15000);
    }

    /** A packet as the camera sends it: 32-byte header (mark, kind, payload length), payload. */
    private static byte[] packet(int kind, byte[] payload, int off, int len) {
        ByteBuffer b = ByteBuffer.allocate(32 + len).order(ByteOrder.LITTLE_ENDIAN);
        // Little-endian: mark int at 0, kind byte at 4, payload length int at 16; the other header
        // bytes stay zero.
        b.putInt(0, -1474975147).put(4, (byte) kind).putInt(16, len);
        System.arraycopy(payload, off, b.array(), 32, len);
        return b.array();
    }

    private void setField(String name, Object value) throws Exception {
        // getDeclaredField finds fields declared on Camera itself, private ones included, but not
        // inherited ones.
        Field f = Camera.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(camera, value);
    }
}
