package com.camera.view;

import com.renretia.camManager.BCamera;

import java.util.List;

/**
 * The playback screen: what CameraPlayPresenter shows, besides the record list and loading that
 * come through CameraMsgPresenter.
 */
public interface ICameraPlayView extends ICameraMsgView {

    void cameraStatusChange(long camHandler, int state);

    void cameraLoadComplete(List<BCamera> bCameras);

    void cameraOnLineStatusShow(String errorMsg, int chn);

    void hideOnlineStatusView(int chn);

    void cameraOnlinePlay(long camHandler, int state);

    void isExistCamera(int chn);

    void cameraIRcutComplete(int ircut, int chn);

    void onGetParamResult(long paramId, String value);
}
