package com.zendenia.libs;

import android.util.Log;

import com.camera.decode.AvcUtils;

import org.mp4parser.Container;
import org.mp4parser.muxer.FileDataSourceImpl;
import org.mp4parser.muxer.Movie;
import org.mp4parser.muxer.Track;
import org.mp4parser.muxer.builder.DefaultMp4Builder;
import org.mp4parser.muxer.tracks.AACTrackImpl;
import org.mp4parser.muxer.tracks.h264.H264TrackImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * Writes one MP4 at a time: the H.264 (Annex-B) and AAC (ADTS) written between init and close are
 * collected in temporary files beside the MP4 and muxed into it on close.
 */
public class Mp4v2Helper {
    private static final String TAG = "Mp4v2Helper";

    private static String mp4Path;
    private static File videoFile;
    private static File audioFile;
    private static FileOutputStream videoOut;
    private static FileOutputStream audioOut;
    private static boolean videoStarted;

    /**
     * The track's size is read from the stream's SPS; width and height are not used.
     */
    public static synchronized void initMp4Encoder(String path, int width, int height) {
        closeMp4Encoder();
        File mp4 = new File(path);
        File dir = mp4.getAbsoluteFile().getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
        try {
            videoFile = new File(path + ".h264");
            audioFile = new File(path + ".aac");
            videoOut = new FileOutputStream(videoFile);
            audioOut = new FileOutputStream(audioFile);
            mp4Path = path;
            videoStarted = false;
        } catch (IOException e) {
            e.printStackTrace();
            closeStreams();
            deleteTemporaries();
        }
    }

    /**
     * Writes the H.264 from the stream's first SPS or key frame on; data that does not begin with
     * a start code is not H.264 and is left out.
     */
    public static synchronized void mp4VEncode(byte[] data, int length) {
        if (length < 4 || AvcUtils.startCodeLength(data, 0, length) == 0) {
            return;
        }
        int from = 0;
        if (!videoStarted) {
            from = firstSpsOrKeyFrame(data, length);
            if (from < 0) {
                return;
            }
            videoStarted = true;
        }
        write(videoOut, data, from, length - from);
    }

    /** The offset of the start code of the first SPS (7) or IDR slice (5), or -1. */
    private static int firstSpsOrKeyFrame(byte[] data, int length) {
        for (int i = 0; i < length; i++) {
            int len = AvcUtils.startCodeLength(data, i, length);
            if (len > 0 && i + len < length) {
                int type = data[i + len] & 0x1f;
                if (type == 7 || type == 5) {
                    return i;
                }
            }
        }
        return -1;
    }

    public static synchronized void mp4AEncode(byte[] data, int length) {
        write(audioOut, data, 0, length);
    }

    /**
     * Muxes what was written into the MP4. Audio that does not parse as AAC is left out; without
     * video no MP4 is written.
     */
    public static synchronized void closeMp4Encoder() {
        if (mp4Path == null) {
            return;
        }
        closeStreams();
        Movie movie = new Movie();
        Track video = null;
        Track audio = null;
        try {
            video = new H264TrackImpl(new FileDataSourceImpl(videoFile));
            movie.addTrack(video);
            if (audioFile.length() > 0) {
                try {
                    audio = new AACTrackImpl(new FileDataSourceImpl(audioFile));
                    movie.addTrack(audio);
                } catch (Exception e) {
                    Log.w(TAG, "audio left out: " + e);
                }
            }
            Container container = new DefaultMp4Builder().build(movie);
            try (FileChannel channel = new FileOutputStream(mp4Path).getChannel()) {
                container.writeContainer(channel);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        close(video);
        close(audio);
        deleteTemporaries();
        mp4Path = null;
    }

    private static void write(FileOutputStream out, byte[] data, int offset, int length) {
        if (out == null) {
            return;
        }
        try {
            out.write(data, offset, length);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void closeStreams() {
        for (FileOutputStream out : new FileOutputStream[]{videoOut, audioOut}) {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        videoOut = null;
        audioOut = null;
    }

    private static void close(Track track) {
        if (track != null) {
            try {
                track.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static void deleteTemporaries() {
        if (videoFile != null) {
            videoFile.delete();
        }
        if (audioFile != null) {
            audioFile.delete();
        }
    }
}
