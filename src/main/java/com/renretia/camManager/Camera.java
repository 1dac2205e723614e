/*
 * Wraps one networked camera behind a native handle from DeviceAPI. createCamera builds the
 * handle, registers the manager for native callbacks, turns on reconnect and logs in on a pool
 * thread, which sets the shared status field and reports it to the manager. Most other methods
 * pass camHandler straight to DeviceAPI, some packing their arguments as JSON under a numeric
 * parameter type. Live and playback frames arrive through RealDataCallBack and PlayBackCallBack
 * and go to CameraHelper, which decodes, renders and records them and reports record progress back
 * to the manager. The status value gates reconnecting, parameter queries, closing record playback
 * and the periodic refresh.
 */
package com.renretia.camManager;

import android.os.Handler;

import com.zendenia.libs.Adpcm;
import com.renretia.api.DeviceAPI;
import com.camera.decode.AvcUtils;
import com.camera.decode.CameraHelper;
import com.threadpool.ThreadPoolExecutor;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Camera extends BCamera implements CameraHelper.IUpdataUi {

	private CameraHelper mCameraHelper = null;

	private CameraManager cameraManager;

	/**
	 * Scratch output for the ADPCM encoder in sendTalkData, reused on every call instead of
	 * allocated per packet.
	 */
	byte[] buffer = new byte[256];

	@Override
	public CameraManager getCameraManager()
	{
		return cameraManager;
	}

	@Override
	public CameraHelper getCameraDecoder() {
		return mCameraHelper;
	}

	public Camera() {
	}

	@Override
	public long createCamera(Object manager) {

		// The manager is kept before the native call because connectCamera later recreates the
		// camera with the same manager.
		bRecordLoading = false;
		cameraManager = (CameraManager) manager;

		camHandler = DeviceAPI.createCamera(cameraBean.getUsername(),
				cameraBean.getPassword(), cameraBean.getDevIP(),
				cameraBean.getPort(), cameraBean.getDevID());

		// A negative handle means the native camera could not be created, so no callbacks, login
		// or helper are set up.
		if (camHandler >= 0) {

			DeviceAPI.registerCallBack(camHandler, cameraManager);
			DeviceAPI.setReconnect(camHandler, 1, 5);

			// Login runs off the caller's thread, so status is not yet updated when createCamera
			// returns; the manager learns the result through both events below.
			ThreadPoolExecutor.getThreadPool().execute(new Runnable() {

				@Override
				public void run() {

					int ret = DeviceAPI.openCamera(camHandler);
					if (ret < 0) {
						// login failed
						status = 21;

						// The -23 code is kept as the status so it stays distinct from the generic
						// login failure value 21.
						if(ret == -23)
						{
							status = ret;
						}
					}
					else {
						// logged in
						status = 1;
					}
					cameraManager.onCameraStatusChangeEvent(camHandler , status);
					cameraManager.EventPro((int)camHandler, status);
				}
			});

			// The helper is created only once and survives reconnects, since connectCamera
			// destroys and recreates the native side but not this object.
			if (mCameraHelper == null) {
				mCameraHelper = new CameraHelper(this);
			}
		} else {
			// native camera creation failed
			status = 20;
		}

		return camHandler;
	}

	@Override
	public void destoryCamera() {
		if (mCameraHelper != null) {
			mCameraHelper.destoryCameraDecoder();
		}
		DeviceAPI.destoryCamera(camHandler);
	}

	@Override
	public void connectCamera() {
		// A status of 0 leaves the camera alone, 1 means logged in and needs nothing, and any
		// other value tears down and recreates the native camera.
		if (status == 0) {
			return;
		}
		if (status != 1) {
			destoryCamera();
			createCamera(getCameraManager());
		}
	}

	@Override
	public void getCameraParam(int type) {
		// Only this overload checks the login state; the two-argument overload sends the query
		// whatever the status.
		if (status != 1) {
			return;
		}
		DeviceAPI.getCameraParam(camHandler, type);
	}

	@Override
	public void getCameraParam(int type, String param) {
		DeviceAPI.getCameraParam(camHandler, type, param);
	}

	@Override
	public void setCameraParam(int type, String param) {
		DeviceAPI.setCameraParam(camHandler, type, param);
	}

	@Override
	public void setCameraParam(int type, int param) {
		try {
			// Sends {"param": type, "value": param} under parameter type 24594, so the caller's
			// type travels inside the JSON, not as the DeviceAPI type.
			JSONObject object = new JSONObject();

			object.put("param", type);
			object.put("value", param);

			DeviceAPI.setCameraParam(camHandler,
					24594, object.toString());

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void controlCamera(int param) {
		try {
			// Sends {"command": param, "onestep": 1} under parameter type 24601.
			JSONObject object = new JSONObject();
			object.put("command", param);
			object.put("onestep", 1);
			DeviceAPI.setCameraParam(camHandler,
					24601, object.toString());

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public int playStream(int channel) {

		int playerid = DeviceAPI.openStream(camHandler,
				10, channel);

        // A negative player id leaves the playing flag unchanged, so closeStream will then do
        // nothing.
        if(playerid >= 0) {
            setPlaying(true);
        }

		return playerid;
	}

	@Override
	public void closeStream() {
        // Acting only while playing makes repeated closes harmless; the decoder is torn down
        // together with the stream.
        if (isPlaying()) {
            setPlaying(false);
            DeviceAPI.closeStream(camHandler);
            if (mCameraHelper != null) {
                mCameraHelper.destoryCameraDecoder();
            }
        }
	}

	@Override
	public void setStreamCallBack(Object holder , int channel) {
		if (mCameraHelper != null) {
			mCameraHelper.setRender(holder);
		}
	}

	@Override
	public void setPlayBackStreamCallBack(Object holder) {
		if (mCameraHelper != null) {
			mCameraHelper.setRender(holder);
		}
	}


	@Override
	public void openAudio() {
		DeviceAPI.openAudio(camHandler, 1);
	}

	@Override
	public void closeAudio() {
		DeviceAPI.closeAudio(camHandler);
	}

	@Override
	public void takePicture(String pdir) {
		DeviceAPI.takePicture(camHandler, pdir);
	}

	@Override
	public void startRecordVideo(String path, String fileName, int formatType, int channel) {

		if (mCameraHelper != null) {
			// Recording is done by the helper from decoded frames, not by a DeviceAPI call.
			mCameraHelper.initRecord(path, 0);
		}
	}

	@Override
	public void stopRecordVideo(String fileName) {
		if (mCameraHelper != null) {
			mCameraHelper.unInitRecord();
		}
	}

	@Override
	public void startLoadRecord(String path, String remoteDir) {

		if (mCameraHelper != null) {
			mCameraHelper.initRecord(path, 0);
		}

		// The helper starts recording to the local path before remote playback opens at position
		// 0, so frames arriving through PlayBackCallBack are captured.
		DeviceAPI.openPlayRecord(camHandler, remoteDir, 0);
	}

	@Override
	public void stopLoadRecord(String remoteDir) {
		// The remote close is sent only while logged in, but the local recording and the loading
		// flag are reset in every case.
		if (status == 1) {
			DeviceAPI.closePlayRecord(camHandler, remoteDir);
		}
		if (mCameraHelper != null) {
			mCameraHelper.unInitRecord();
		}
		setbRecordLoading(false);
	}

	@Override
	public void openTalk() {
		DeviceAPI.openTalk(camHandler);
	}

	@Override
	public void closeTalk() {
		DeviceAPI.closeTalk(camHandler);
	}

	@Override
	public void sendTalkData(byte[] buf, int length) {

		try {
			Adpcm.getInstance();

			// When the encoder gives no output, nothing is sent and the thread pauses 10 ms.
			int encodelen = Adpcm.adpcm_coder(buf, length, buffer);

			if (encodelen > 0) {
				DeviceAPI.sendTalkData(camHandler, buffer, encodelen);
			} else {
				try {
					Thread.sleep(10);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public int TransmitFile(int type, String dstPath, String localPath) {
		return DeviceAPI.TransmitFile((int) camHandler, dstPath, localPath);
	}

	@Override
	public void getTfVideoList(int startYear, int startMonth, int startDay,
			int endYear, int endMonth, int endDay) {
		try {
			JSONObject object = new JSONObject();

			// The range covers whole days: a month 3 and day 5 format as 03 and 05, and the end
			// day runs to 23:59:59.
			String str = String.format("%d-%02d-%02d 00:00:00", startYear,
					startMonth, startDay);
			String str1 = String.format("%d-%02d-%02d 23:59:59", endYear,
					endMonth, endDay);

			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

			Date start = format.parse(str);
			Date end = format.parse(str1);

			// SimpleDateFormat parses in the default time zone; getTime() gives milliseconds, so
			// dividing by 1000 gives epoch seconds.
			object.put("start_date", start.getTime() / 1000);
			object.put("end_date", end.getTime() / 1000);

			// Goes through the unchecked overload, so the list request is sent even when not
			// logged in.
			getCameraParam(24583, object.toString());

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void openTfRecord(String path, int postion) {
		DeviceAPI.openPlayRecord(camHandler, path, postion);

		setTfPlayBack(true);
	}

	@Override
	public void closeTfRecord(String path) {
		// Render detach and remote close happen only during TF playback, while the flag is cleared
		// on every call.
		if (isTfPlayBack()) {
			DeviceAPI.closePlayRecord(camHandler, path);

			setPlayBackStreamCallBack(null);
		}

		setTfPlayBack(false);
	}

	@Override
	public void setRecordCallBack(Object holder) {
		setPlayBackStreamCallBack(holder);
	}

	@Override
	public void playTfPos(String path, int postion) {
		DeviceAPI.playRecordPosition(camHandler, path, postion);
	}

	@Override
    public void downloadFile(String remoteDir, String localDir) {
        DeviceAPI.downloadFile(camHandler , remoteDir , localDir);
    }

    @Override
    public int getDownloadPos() {
        return DeviceAPI.queryDownloadPosition(camHandler);
    }

    @Override
    public void stopDownloadFile() {
        DeviceAPI.stopDownloadFile(camHandler);
    }

    /**
     * Live frames are dropped until the helper exists, that is, until createCamera has succeeded
     * once.
     */
    public void RealDataCallBack(int datatype, int mediaformat, byte[] buf,
                                 int buflen) {
        if (mCameraHelper != null) {
            mCameraHelper.Audio_Video_Player(datatype, buf, buflen);
        }
    }

    /**
     * Playback and downloaded-record frames go to the helper's replay path, separate from the live
     * path.
     */
    public void PlayBackCallBack(int datatype, int mediaformat, byte[] buf,
                                 int buflen) {
        if (mCameraHelper != null) {
            mCameraHelper.Audio_Video_rePlayer(datatype, buf, buflen);
        }
    }

    @Override
    public int YUV420SPToRGB565(byte[] yuv, int[] rgb, int width, int height, int stride)
    {
        return AvcUtils.YUV420SPToRGB565(yuv, rgb, width, height, stride);
    }

    @Override
    public void onRecordProgressEvent(int curpos, int total) {

        // The helper can report progress before createCamera has stored a manager, so a missing
        // manager is skipped.
        if(cameraManager != null)
        {
            cameraManager.RecordProgressEvent(curpos, total);
        }
    }

    @Override
    public void onRecordLoading(int type, int nLen) {

        if(cameraManager != null)
        {
            cameraManager.onRecordLoading(type , nLen);
        }
    }

    /**
     * new Handler() binds to the Looper of the thread that constructs the Camera, which is where
     * the refresh task runs.
     */
    private Handler mHandler = new Handler();

    @Override
    public void getBatterStatusFor60s() {

        CameraBean cameraBean = getCameraBean();
        // The first query runs 100 ms later, and only for a bean that exists and reports
        // checkBattery.
        if(cameraBean != null && cameraBean.checkBattery()) {
            mHandler.postDelayed(paramRefreshTask, 100);
        }
    }

    // While logged in, re-queries the camera parameters every 60 seconds
    private Runnable paramRefreshTask = new Runnable() {

        @Override
        public void run() {
            // The chain re-arms itself only while logged in; once status leaves 1 it stops, and
            // only another getBatterStatusFor60s call starts it again.
            if(status == 1) {
                getCameraParam(24577);
                mHandler.postDelayed(this ,60000);
            }
        }
    };
}
