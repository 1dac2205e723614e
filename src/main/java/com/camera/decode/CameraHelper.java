/*
 * Takes camera packets, either live or playback, each with a 32-byte header, and routes their
 * payloads. Video goes to one of two CodecThread decoders and audio is ADPCM-decoded into a shared
 * PCM buffer. Each entry method first sets Video_Audio_Data_Type, and video_Decoder and
 * audio_Decoder read it to pick the live or playback path, so the two must not interleave. Large
 * video payloads are cached in firstFrame, which primes the live decoder and is handed to
 * RecordThread as the first frame of a recording. Local and TF recording go through RecordThread
 * between initRecord and unInitRecord.
 */
package com.camera.decode;

import android.util.Log;

import com.zendenia.libs.Adpcm;
import com.zendenia.libs.Mp4v2Helper;
import com.renretia.camManager.BCamera;
import com.renretia.camManager.Camera;
import com.camera.utils.AudioPlayer;
import com.camera.utils.CustomBuffer;
import com.camera.utils.CustomBufferData;

import java.util.Arrays;

public class CameraHelper {

	public static final String TAG = "CameraHelper";
	public static int Video_A_RealData = 1;
	public static int Video_A_PlayBackData = 2;
	public int Video_Audio_Data_Type = 0;


	private Camera camera;
	private byte[] firstFrame = new byte[1024 * 100];
	private int firstSize = 0;
	private int nBitstream = 0;
	private CodecThread decodeThread = null;
	private CodecThread decodePlayBackThread = null;
	private AudioPlayer audioPlayer = null;
	private AdpcmToPcm adpcmToPcm = null;
	private RecordThread recordThread = null;
	private CustomBuffer audioPcmBuffer;
	private Object mRender = null;

	private IUpdataUi mIUpdataUi = null;

	public interface IUpdataUi {
		void onRecordLoading(int handle, int progress);
		void onRecordProgressEvent(int handle, int position);
	}

	/**
	 * The same argument is cast to both Camera and IUpdataUi, so it must implement both or
	 * construction throws ClassCastException.
	 */
	public CameraHelper(BCamera camera) {
		this.camera = (Camera) camera;
		audioPcmBuffer = new CustomBuffer();
		this.mIUpdataUi = (IUpdataUi) camera;
	}
	public void setRender(Object mRender) {
		this.mRender = mRender;
	}

	//MARK---Player--------
	private void initPlayer() {
		// Created lazily on the first live packet. The render is reapplied on every call, so a
		// setRender made after startup reaches the running decoder.
		if (decodeThread == null) {
			decodeThread = new CodecThread();
			decodeThread.start();
		}
		if (decodeThread != null) {
			decodeThread.SetStreamCallBack(mRender);
		}
	}

	/**
	 * Dropping the reference lets the next live packet build a fresh CodecThread through
	 * initPlayer.
	 */
	private void unInitPlayer() {
		if (decodeThread != null) {
			decodeThread.stopCodecThread();
			decodeThread = null;
		}
	}
	//MARK---rePlayer--------
	private void initRePlayer() {
		if (decodePlayBackThread == null) {
			decodePlayBackThread = new CodecThread();
			decodePlayBackThread.start();
		}
		if (decodePlayBackThread != null) {
			decodePlayBackThread.SetStreamCallBack(mRender);
		}
	}

	private void unInitRePlayer() {
		if (decodePlayBackThread != null) {
			decodePlayBackThread.stopCodecThread();
			decodePlayBackThread = null;
		}
	}
	//MARK---Audio--------
	public void initAudioPlayer() {
		if (audioPlayer == null) {
			audioPlayer = new AudioPlayer(this);
		}
		audioPlayer.AudioPlayStart();
	}
	public void unInitAudioPlayer() {
		if (audioPlayer != null) {
			audioPlayer.AudioPlayStop();
			audioPlayer = null;
		}
	}

	/**
	 * Only the first call clears the PCM buffer and starts the converter; later calls while it
	 * exists do nothing.
	 */
	private void initAdpcmToPCM() {
		if (adpcmToPcm == null) {
			audioPcmBuffer.ClearAll();
			adpcmToPcm = new AdpcmToPcm(this);
			adpcmToPcm.AudioAACStart();
		}
	}

	private void unInitAdpcmToPCM() {
		audioPcmBuffer.ClearAll();
		if (adpcmToPcm != null) {
			adpcmToPcm.AudioAACStop();
			adpcmToPcm = null;
		}
	}

	//MARK---Record--------
	public void initRecord(String path, int type) {
		// The MP4 encoder is opened at a fixed 1920x1080 before the thread starts, and is opened
		// again even when a record thread already exists.
		Mp4v2Helper.initMp4Encoder(path, 1920, 1080);
		if (recordThread == null) {
			recordThread = new RecordThread(path, type);
			recordThread.start();
		}
	}

	public void unInitRecord() {
		if (recordThread != null) {
			// The record thread is stopped before the encoder is closed.
			recordThread.stopRecord();
			recordThread = null;
		}
		Mp4v2Helper.closeMp4Encoder();
	}

	//MARK---destroy--------
	public void destoryCameraDecoder() {
		// The audio player is not stopped here; that happens only through unInitAudioPlayer.
		unInitPlayer();
		unInitRePlayer();
		unInitRecord();
		unInitAdpcmToPCM();
	}

	//MARK---自采上报--------
	public CustomBufferData getAudioBuffer() {
		// Removes data from the PCM buffer that audio_Decoder fills.
		return audioPcmBuffer.RemoveData();
	}

	public boolean isRecordLoading() {
		return camera.isRecordLoading();
	}

	public void setAudioBuffer(CustomBufferData data) {
		AACEncoder.getInstance().putPCMData(data);
	}



	//MARK---直连周期上报--------
	public void Audio_Video_Player(int handle, byte[] receiveBuffer, int dataSize) {
		Video_Audio_Data_Type = Video_A_RealData;

		// Packets whose first four bytes do not match this fixed marker are ignored entirely,
		// including for player setup.
		int nFlag = AvcUtils.byteArrayToInt(Arrays.copyOfRange(receiveBuffer, 0, 4));

		if (nFlag == -1474975147) {
			initPlayer();

			if (receiveBuffer.length < 32 || dataSize < 32) {
				return;
			}
			// The payload length comes from bytes 16..19 and the payload starts at offset 32. For
			// example, dataSize 1032 copies 1000 payload bytes, and any length above 1000 rejects
			// the packet.
			int srcBufferLength = AvcUtils.byteArrayToInt(Arrays.copyOfRange(receiveBuffer, 16, 20));
			byte[] srcBuffer = Arrays.copyOfRange(receiveBuffer, 32, dataSize);
			if (srcBufferLength < 0 || srcBufferLength > srcBuffer.length) {
				return;
			}

			//缓存首帧
			if (dataSize <= firstFrame.length && dataSize >= 1024 * 40) {
				System.arraycopy(srcBuffer, 0, firstFrame, 0, srcBufferLength);
				firstSize = srcBufferLength;
				Log.v("FirstFrame", "--------FirstFrame--------");
			} else {
				if (decodeThread != null) {
					if (decodeThread.checkDeCodeAlive()) {
					} else {
						if (firstSize > 0) {
							video_Decoder(handle, firstFrame, firstSize);
							Log.v("FirstFrame", "--------默认解码器数据--------");
						}
					}
				}
			}
			// Byte 4 selects the stream: 0 or 1 is video, and any other value is treated as audio.
			if (receiveBuffer[4] == 0x1 || receiveBuffer[4] == 0x00) {
				int bitstream = receiveBuffer[21];
				// nBitstream starts at 0, so a nonzero byte 21 on the first packet also counts as
				// a change. Any change rebuilds the live decoder before the frame is written.
				if (checkBitstream(bitstream)) {
					unInitPlayer();
					initPlayer();
					if (decodeThread != null) {
						decodeThread.SetStreamCallBack(mRender);
					}
				}
				video_Decoder(handle, srcBuffer, srcBufferLength);
				Record_local_Video(handle, srcBuffer, srcBufferLength, dataSize);
			} else {
				audio_Decoder(handle, srcBuffer, srcBufferLength);
			}

		}

	}

	//MARK---直连回放数据--------
	public void Audio_Video_rePlayer(int handle, byte[] receiveBuffer, int dataSize) {
		Video_Audio_Data_Type = Video_A_PlayBackData;

		int nFlag = AvcUtils.byteArrayToInt(Arrays.copyOfRange(receiveBuffer, 0, 4));

		if (nFlag == -1474975147) {
			initRePlayer();

			if (receiveBuffer.length < 32 || dataSize < 32) {
				return;
			}
			int srcBufferLength = AvcUtils.byteArrayToInt(Arrays.copyOfRange(receiveBuffer, 16, 20));
			byte[] srcBuffer = Arrays.copyOfRange(receiveBuffer, 32, dataSize);
			if (srcBufferLength < 0 || srcBufferLength > srcBuffer.length) {
				return;
			}

			//缓存首帧
			if (dataSize <= firstFrame.length && dataSize >= 1024 * 30 && firstSize == 0) {
				System.arraycopy(srcBuffer, 0, firstFrame, 0, srcBufferLength);
				firstSize = srcBufferLength;
			}

			// While the camera reports a TF recording in progress, packets go only to the recorder
			// and nothing is decoded for display.
			if (!camera.isRecordLoading()) {
				if (receiveBuffer[4] == 0x1 || receiveBuffer[4] == 0x00) {
					video_Decoder(handle, srcBuffer, srcBufferLength);
				} else {
					audio_Decoder(handle, srcBuffer, srcBufferLength);
				}
			} else {
				Record_TF_Video(handle, receiveBuffer[4], srcBuffer, srcBufferLength, dataSize);
			}
		}
	}

	private void video_Decoder(int handle, byte[] srcBuffer, int srcBufferLength) {
		if (Video_Audio_Data_Type == Video_A_RealData) {
			if (decodeThread != null) {
				decodeThread.writeData(srcBuffer, srcBufferLength);
			}
		} else {
			if (decodePlayBackThread != null) {
				decodePlayBackThread.writeData(srcBuffer, srcBufferLength);
				// Progress counts the payload plus the 32-byte header, matching the packet's size
				// on the wire.
				mIUpdataUi.onRecordProgressEvent(handle, srcBufferLength + 32);
			}
		}
	}

	private void audio_Decoder(int handle, byte[] srcBuffer, int srcBufferLength) {
		if (Video_Audio_Data_Type == Video_A_RealData) {
			// Live audio is always decoded; playback audio only when the camera asks for recorded
			// audio.
			audioPcmBuffer.addData(Adpcm.getInstance().adpcm_decoder(srcBuffer, srcBufferLength));
		} else {
			if (camera.isRecordAudio()) {
				audioPcmBuffer.addData(Adpcm.getInstance().adpcm_decoder(srcBuffer, srcBufferLength));
			}
		}
	}

	/**
	 * Stores the new value and returns true only when it differs from the last one seen.
	 */
	public boolean checkBitstream(int bitstream) {
		if (nBitstream != bitstream) {
			nBitstream = bitstream;
			return true;
		}
		return false;
	}
	//MARK---上报--------
	public void AudioVideo_Decoder(int handle, int Mark, byte[] DataBuffer, int lenOfData) {

	}

	private void Record_local_Video(int handle, byte[] srcBuffer, int length, int recvAllLength) {
		try {
			// Each call passes the current first frame before the payload. An exception drops
			// recordThread, so later packets skip local recording.
			if (recordThread != null && recordThread.isAlive()) {
				recordThread.initRecordFirstFrame(firstFrame, firstSize);
				recordThread.LocalRecordAVideo(srcBuffer,length,0);
				if(audioPlayer != null){
					audioPlayer.setLoadRecordingWithNoVoice(false);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			recordThread = null;
		}
	}

	private void Record_TF_Video(int handle, int mark, byte[] srcBuffer, int length, int recvAllLength) {
		try {
			if (recordThread != null && recordThread.isAlive()) {
				// Starts the ADPCM converter on the first recorded packet. Mark 6 is audio and
				// goes to the PCM buffer, and any other mark is written as video.
				initAdpcmToPCM();
				recordThread.initRecordFirstFrame(firstFrame, firstSize);
				if(audioPlayer != null){
					audioPlayer.setLoadRecordingWithNoVoice(true);
				}
				if (mark == 6) {
					audio_Decoder(handle, srcBuffer, length);
				} else {
					recordThread.LocalRecordAVideo(srcBuffer,length,0);
				}
				// Reports the full packet size, header included. Unlike Record_local_Video, an
				// exception here keeps recordThread.
				mIUpdataUi.onRecordLoading(handle, recvAllLength);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
