package com.camera.view;

import com.renretia.camManager.MessageBean;

import java.util.List;

/**
 * What CameraMsgPresenter shows: message lists (by type), alarm pictures, downloads and record
 * loading.
 */
public interface ICameraMsgView {

    void loadDataComplete(List<MessageBean> list, int type);

    void loadAlarmImgComplete(MessageBean messageBean);

    void downLoadComplete(int position);

    void downLoadPosUpdate(int pos, int position);

    void onRecordLoading(long camHandle, long nLen);
}
