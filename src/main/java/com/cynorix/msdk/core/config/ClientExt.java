/*
 * Extra client data sent as JSON: an A/B test assignment under ab_info and a Firebase app instance
 * id under firebase_app_instance_id.
 */
package com.cynorix.msdk.core.config;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ClientExt implements Serializable {
    @SerializedName("ab_info")
    private ABTestConfig abTestConfig;

    @SerializedName("firebase_app_instance_id")
    private String firebaseAppInstanceID;

    public ABTestConfig getAbTestConfig() {
        return abTestConfig;
    }

    public void setAbTestConfig(ABTestConfig abTestConfig) {
        this.abTestConfig = abTestConfig;
    }

    public String getFirebaseAppInstanceID() {
        return firebaseAppInstanceID;
    }

    public void setFirebaseAppInstanceID(String firebaseAppInstanceID) {
        this.firebaseAppInstanceID = firebaseAppInstanceID;
    }

    @Override
    public String toString() {
        return "ClientExt{" +
                "abTestConfig=" + abTestConfig +
                ", firebaseAppInstanceID='" + firebaseAppInstanceID + '\'' +
                '}';
    }

    /**
     * The nested ABTestConfig is written with its own short keys, as in
     * {"ab_info":{"eid":7,...},"firebase_app_instance_id":...}, and a null member is left out.
     */
    public String toJsonString(){
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
