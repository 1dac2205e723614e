/*
 * Splits an incoming H.264 byte stream into frames at start codes and decodes them on this
 * thread's own Looper, drawing each decoded YUV frame on a ShaderRender. writeData runs on the
 * caller's thread, or on ReadFileThread for file playback. It collects bytes in mReceiveBuf, cuts
 * a frame between two heads and hands it to AddFrame, which copies it from the clean pool into the
 * dirty queue under mDecEncLock. On the Looper, MSG_DECODE feeds dirty buffers to the Decoder,
 * returns them to the clean pool, drains decoded output and reschedules itself every 30 ms. The
 * Decoder is configured lazily from the first frame holding an SPS and a PPS, and stopCodecThread
 * quits the Looper, then releases the decoder and the buffers.
 */
package com.camera.decode;

import android.media.MediaCodecInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.camera.component.ShaderRender;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

public class CodecThread extends Thread {

	private String TAG = "CodecThread";

	private final int MSG_DECODE = 1;
	private final int MSG_RESET = 2;
	/**
	 * Fixed pool size; when all five buffers wait in the dirty queue, AddFrame drops new frames.
	 */
	private int PREVIEW_POOL_CAPACITY = 5;
	private Decoder mDecoder;
	private Surface surface;

	private SurfaceHolder mHolder;

	/**
	 * Each instance holds six buffers of this size (five pooled plus mReceiveBuf), 18 MB in all.
	 */
	private final int DECODE_UNI_SIZE = 3 * 1024 * 1024;

	private byte[] mReceiveBuf = new byte[DECODE_UNI_SIZE];

	/**
	 * Both queues and mDecoder are touched only under mDecEncLock, except in releaseQueue.
	 */
	private Queue<PreviewBufferInfo> mDecodeBuffers_clean;
	private Queue<PreviewBufferInfo> mDecodeBuffers_dirty;

	private Object mRender = null;
	private Object mDecEncLock;

	private Handler codecHandler;

	private int FRAME_RATE = 15;

	/**
	 * The next head is searched at least this many bytes past the current one, so heads closer
	 * together stay in one frame, such as an SPS, a PPS and the following slice.
	 */
	private final int FRAME_MIN_LEN = 512;
	private final int FRAME_MAX_LEN = 1024 * 1024 * 4;

	/**
	 * Integer division: 1000 / 15 gives 66 ms per frame for sleepThread.
	 */
	private int PRE_FRAME_TIME = 1000 / FRAME_RATE;

	private int mWidth = 1920;
	private int mHeight = 1080;

	private ReadFileThread readFileThread;
	/**
	 * Number of buffered bytes in mReceiveBuf not yet cut into a frame.
	 */
	int frameLen = 0;
	/**
	 * Time the last frame was cut; sleepThread measures against it.
	 */
	long startTime = System.currentTimeMillis();


	private class PreviewBufferInfo {
		public byte[] buffer;
		public int size;
		public long timestamp;
	}

	private String path = null;

	public CodecThread() {
		mRender = null;
		mDecEncLock = new Object();
		initQueues();
	}

	public CodecThread(Object render) {
		mRender = render;
		mDecEncLock = new Object();

		initQueues();
		// Only the render constructors size the decoder from the GL surface; the no-argument one
		// keeps 1920x1080 until an SPS is parsed.
		mHolder = ((ShaderRender) render).glSurfaceView.getHolder();
		mWidth = mHolder.getSurfaceFrame().width();
		mHeight = mHolder.getSurfaceFrame().height();
	}

	public CodecThread(Object render, String name) {
		this.path = name;
		mRender = render;
		mDecEncLock = new Object();

		initQueues();

		readFileThread = new ReadFileThread();
		mHolder = ((ShaderRender) render).glSurfaceView.getHolder();
		mWidth = mHolder.getSurfaceFrame().width();
		mHeight = mHolder.getSurfaceFrame().height();
	}

	/**
	 * A null render makes AddFrame drop every frame and makes DrawerYuvData draw nothing. A
	 * different render also refreshes the surface holder.
	 */
	public void SetStreamCallBack(Object render) {
		if (render != null) {
			if (mRender != render) {
				mRender = render;
				mHolder = ((ShaderRender) mRender).glSurfaceView.getHolder();
			}
		} else {
			mRender = null;
		}
	}
	public boolean checkDeCodeAlive() {
		if (mDecoder != null) {
			return mDecoder.isAlive();
		}
		return false;
	}

	private void initQueues() {
		if (mDecodeBuffers_clean == null) {
			mDecodeBuffers_clean = new LinkedList<PreviewBufferInfo>();
		}
		if (mDecodeBuffers_dirty == null) {
			mDecodeBuffers_dirty = new LinkedList<PreviewBufferInfo>();
		}
		for (int i = 0; i < PREVIEW_POOL_CAPACITY; ++i) {
			PreviewBufferInfo rb = new PreviewBufferInfo();
			rb.buffer = new byte[DECODE_UNI_SIZE];
			rb.size = 0;
			rb.timestamp = 0;
			mDecodeBuffers_clean.add(rb);
		}
	}

	/**
	 * codecHandler exists only after run starts; until then initDecoder posts no MSG_DECODE, so
	 * run posts it for a decoder started before.
	 */
	@Override
	public void run() {
		// Looper.prepare must come before the Handler is built, because the Handler binds to this
		// thread's Looper.
		Looper.prepare();
		if (readFileThread != null) {
			readFileThread.start();
		}
		codecHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				int result = 0;
				byte[] buffer;
				PreviewBufferInfo rb;

				switch (msg.what) {
					case MSG_DECODE:
						synchronized (mDecEncLock) {
							if ((mDecodeBuffers_dirty != null) && (mDecodeBuffers_clean != null)) {
								Iterator<PreviewBufferInfo> iter = mDecodeBuffers_dirty.iterator();
								while (iter.hasNext()) {
									rb = iter.next();
									result = 0;
									if (mDecoder != null) {
										result = mDecoder.input(rb.buffer, rb.size, rb.timestamp);
									}
									// Stops at the first frame the decoder refuses, leaving it and
									// all later frames queued in order for the next pass.
									if (result != 0) {
										break;
									}
									iter.remove();
									mDecodeBuffers_clean.add(rb);
								}
							}
						}
						int[] dataSize = new int[1];
						long[] pts = new long[1];
						int[] width = new int[1];
						int[] height = new int[1];
						int[] format = new int[1];
						// Output is drained only when input ended with 0, and it repeats until the
						// decoder returns nonzero or is released.
						synchronized (mDecEncLock) {
							while (result == 0 && mDecoder != null) {
								// Each output attempt gets a fresh buffer, which is handed on to
								// the render when a frame comes out.
								buffer = new byte[DECODE_UNI_SIZE];
								result = mDecoder.output(buffer, dataSize, pts, width, height, format);
								if (result == 0) {
									DrawerYuvData(buffer, dataSize[0], width[0], height[0], format[0]);
								}
							}
						}
						if (codecHandler != null) {
							codecHandler.sendEmptyMessageDelayed(MSG_DECODE, 30);
						}
						break;
					// Drops every pending frame back into the clean pool and restarts decoding if
					// the decoder is alive. It then falls through to default.
					case MSG_RESET:
						synchronized (mDecEncLock) {
							if ((mDecodeBuffers_dirty != null) && (mDecodeBuffers_clean != null)) {
								Iterator<PreviewBufferInfo> iter = mDecodeBuffers_dirty.iterator();
								while (iter.hasNext()) {
									rb = iter.next();
									iter.remove();
									mDecodeBuffers_clean.add(rb);
								}
								if ((codecHandler != null) && (mDecoder != null) && mDecoder.isAlive()) {
									codecHandler.sendEmptyMessage(MSG_DECODE);
								}
							}
						}
					default:
						break;
				}
			}
		};
		if (checkDeCodeAlive()) {
			codecHandler.sendEmptyMessage(MSG_DECODE);
		}
		Looper.loop();
	}

	private void DrawerYuvData(byte[] buffer, int dataSize, int width, int height, int format) {
		if (mRender != null) {
			ShaderRender render = (ShaderRender) mRender;
			// Planar output is converted to both NV21 and I420 copies for the render. Any other
			// format is treated as NV12 and passed on raw, together with a YV12 copy.
			switch (format) {
				case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
					byte[] data_NV21_YV12 = new byte[DECODE_UNI_SIZE];
					AvcUtils.YV12toNV21(buffer, data_NV21_YV12, width, height);
					byte[] data_I420_YV12 = new byte[DECODE_UNI_SIZE];
					AvcUtils.swapYV12toI420(buffer, data_I420_YV12, width, height);
					render.writeYuvData(data_NV21_YV12, data_I420_YV12, width, height);
					break;
				default:
					byte[] data_yv12 = new byte[DECODE_UNI_SIZE];
					AvcUtils.swapNV12toYV12(buffer, dataSize, data_yv12, width, height);
					render.writeYuvData(buffer, data_yv12, width, height);
					break;
			}

		}
	}

	/**
	 * The decoder is configured only from a frame that starts with an SPS followed by a PPS. Until
	 * then this returns false and AddFrame drops frames. An SPS without a following PPS throws,
	 * and writeData catches it.
	 */
	private boolean initDecoder(byte[] receiveBuffer, int dataSize) {
		if (mDecoder == null) {
			mDecoder = new Decoder();

			try {
				mDecoder.init();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (!mDecoder.isAlive()) {
			ByteBuffer buf = ByteBuffer.wrap(receiveBuffer, 0, dataSize);

			byte[] sps_data = null;
			byte[] pps_data = null;
			if (AvcUtils.goToPrefix(buf)) {
				int nalType = AvcUtils.getNalType(buf);
				// 7: SPS
				if (7 == nalType) {
					Log.d(TAG, "OutputAvcBuffer, AVC NAL type: SPS");
					// start code prefix (4) + NAL type (1)
					int sps_start = buf.position() - (4 + 1);

					if (AvcUtils.goToPrefix(buf)) {
						// 8: PPS
						if (8 != (nalType = AvcUtils.getNalType(buf))) {
							throw new UnsupportedOperationException("SPS is not followed by PPS, nal type :" + nalType);
						}

						int pps_start = buf.position() - (4 + 1);
						int sps_size = pps_start - sps_start;
						sps_data = new byte[sps_size];
						int pos = buf.position();
						buf.position(sps_start);
						buf.get(sps_data, 0, sps_size);
						buf.position(pos);

						int pps_size = 0;
						// The PPS ends at the next start code if there is one, and otherwise where
						// the search stopped.
						if (AvcUtils.goToPrefix(buf)) {
							nalType = AvcUtils.getNalType(buf);
							pps_size = buf.position() - (4 + 1) - pps_start;
						} else {
							pps_size = buf.position() - pps_start;
						}
						if (pps_size > 0) {
							pps_data = new byte[pps_size];
							pos = buf.position();
							buf.position(pps_start);
							buf.get(pps_data, 0, pps_size);
							buf.position(pos);
						}
					}
				}
			}

			if ((sps_data != null) && (pps_data != null)) {
				try {
					int[] width = new int[1];
					int[] height = new int[1];
					// Parsed SPS dimensions override the surface size. If parsing fails, the
					// decoder is configured with the current mWidth and mHeight.
					if (AvcUtils.parseSPS(sps_data, width, height)) {
						mWidth = width[0];
						mHeight = height[0];
						mDecoder.configure(sps_data, pps_data, null);
					}else {
						mDecoder.configure(sps_data, mWidth, mHeight,null);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				// start is called even when configure threw above; the exception is only logged.
				mDecoder.start();

				// Kicks the decode loop once configuration succeeds, if run has already created
				// the handler.
				if (codecHandler != null) {
					codecHandler.sendEmptyMessage(MSG_DECODE);
				}
			}
		}
		return mDecoder.isAlive();
	}

	public void writeData(byte[] send, int lenth) {
		byte[] rest = null;
		try {
			// Once pending bytes plus this chunk would fill the receive buffer, all pending bytes
			// are discarded and the chunk is dropped.
			if (frameLen + lenth < mReceiveBuf.length) {
				System.arraycopy(send, 0, mReceiveBuf, frameLen, lenth);  //拷贝
				frameLen += lenth;
				// Example: 10 KB arrives into an empty buffer with heads at 0 and 6000. A
				// 6000-byte frame goes to AddFrame, and the remaining 4240 bytes move to the start
				// to wait for the next head.
				int index = AvcUtils.findHead(mReceiveBuf, 0, frameLen);

				while (index >= 0 && AvcUtils.isHead(mReceiveBuf, index)) {
					int index2 = AvcUtils.findHead(mReceiveBuf, index + FRAME_MIN_LEN, frameLen);

					if (index2 >= 0 && AvcUtils.isHead(mReceiveBuf, index2)) {
						int length = index2 - index;
						AddFrame(mReceiveBuf, length, 0);
						rest = Arrays.copyOfRange(mReceiveBuf, index2, frameLen);
						System.arraycopy(rest, 0, mReceiveBuf, 0, rest.length);
						frameLen = rest.length;
						// Sleeps the writing thread so frames are cut at about 15 per second. For
						// example, 20 ms since the last cut sleeps 46 ms.
						sleepThread(startTime, System.currentTimeMillis());
						startTime = System.currentTimeMillis();
						index = AvcUtils.findHead(mReceiveBuf, 0, frameLen);
					} else {
						index = -1;
					}
				}
			} else {
				frameLen = 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void AddFrame(byte[] receiveBuffer, int size, long timestamp) throws InterruptedException {
		synchronized (mDecEncLock) {
			// Returning on a null render also protects the queues after stopCodecThread, since
			// releaseCodecThread clears mRender before releaseQueue nulls them.
			if (mRender == null) {
				return;
			}
			if (initDecoder(receiveBuffer, size)) {
				PreviewBufferInfo rb = mDecodeBuffers_clean.poll();
				if (rb != null) {
					try {
						System.arraycopy(receiveBuffer, 0, rb.buffer, 0, size);
						rb.size = size;
						// writeData always passes 0, so every queued frame carries timestamp 0.
						rb.timestamp = timestamp;
						mDecodeBuffers_dirty.add(rb);
					} catch (Exception e) {
						e.printStackTrace();
						mDecodeBuffers_clean.add(rb);
					}
				}
			}
		}
	}

	private void releaseQueue() {
		if (mDecodeBuffers_clean != null) {
			mDecodeBuffers_clean.clear();
			mDecodeBuffers_clean = null;
		}
		if (mDecodeBuffers_dirty != null) {
			mDecodeBuffers_dirty.clear();
			mDecodeBuffers_dirty = null;
		}
	}

	private void releaseDecoder() {
		// Takes the lock, so it waits for any decode pass in progress before releasing the
		// decoder.
		synchronized (mDecEncLock) {
			if (mDecoder != null) {
				mDecoder.release();
				mDecoder = null;
			}
		}
	}

	private void releaseCodecThread() {
		if (codecHandler != null) {
			// Quitting the Looper lets run return and ends this thread; pending MSG_DECODE
			// messages are not handled.
			codecHandler.getLooper().quit();
			codecHandler = null;
			mRender = null;
		}
	}

	public void stopCodecThread() {
		releaseCodecThread();
		releaseDecoder();
		releaseQueue();
	}

	/**
	 * The next AddFrame builds a new Decoder and drops frames until another SPS and PPS arrive.
	 */
	public void reSetDecoder() {
		releaseDecoder();
	}

	private void sleepThread(long startTime, long endTime) {

		//根据读文件和解码耗时，计算需要休眠的时间
		long ms = PRE_FRAME_TIME - (endTime - startTime);
		if (ms > 0) {
			try {
				Thread.sleep(ms);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reads the file in 10 KB chunks while available() is above zero and feeds each chunk to
	 * writeData.
	 */
	private class ReadFileThread extends Thread {
		@Override
		public void run() {
			super.run();

			File file = new File(path);
			if (file.exists()) {
				try {
					FileInputStream fInputStream = new FileInputStream(file);
					byte[] chunk = new byte[1024 * 10];
					boolean end = false;
					while (!end) {
						if (fInputStream.available() > 0) {
							int actualSize = fInputStream.read(chunk);
							// writeData runs on this reader thread and sleeps after each frame,
							// which paces file playback to the frame rate.
							writeData(chunk, actualSize);
						} else {
							end = true;
						}
					}
					fInputStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				Log.e("TAG", "File not found");
			}
		}
	}

}
