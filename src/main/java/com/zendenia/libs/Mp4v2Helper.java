package com.zendenia.libs;

import android.util.Log;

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
        } catch (IOException e) {
            e.printStackTrace();
            closeStreams();
            deleteTemporaries();
        }
    }

    public static synchronized void mp4VEncode(byte[] data, int length) {
        write(videoOut, data, length);
    }

    public static synchronized void mp4AEncode(byte[] data, int length) {
        write(audioOut, data, length);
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

    private static void write(FileOutputStream out, byte[] data, int length) {
        if (out == null) {
            return;
        }
        try {
            out.write(data, 0, length);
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
