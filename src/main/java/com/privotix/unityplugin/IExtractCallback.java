package com.privotix.unityplugin;

/**
 * Progress of Z7Extractor.JavaExtractFile: onStart, onGetFileNum once the entries are counted,
 * onProgress for each file written, then either onSucceed or onError.
 */
public interface IExtractCallback {
    void onStart();

    void onGetFileNum(int fileNum);

    void onProgress(String name, long size);

    void onError(int errorCode, String msg);

    void onSucceed();
}
