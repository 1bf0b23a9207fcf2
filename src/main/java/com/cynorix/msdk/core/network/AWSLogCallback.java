/*
 * Lets awsPost report the outcome of an upload: onSuccess or onFailed.
 */
package com.cynorix.msdk.core.network;

public interface AWSLogCallback {

    void onSuccess();

    void onFailed();

}
