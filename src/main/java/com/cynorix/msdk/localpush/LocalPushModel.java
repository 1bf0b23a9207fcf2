/*
 * Bundles a notification's text, identifier and extra parameter with an alarm id. It serializes
 * itself with Gson, whose output includes every non-transient field.
 */
package com.cynorix.msdk.localpush;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.UUID;

/**
 * One scheduled local notification, stored as JSON under its identifier. The alarm id is drawn
 * once here and kept in the JSON, because cancelling reads it back from the stored copy.
 */
public class LocalPushModel implements Serializable {
    private String title;
    private String body;
    private String identifier;
    private String externalParam;
    private int alarmId;

    public LocalPushModel(String title, String body, String identifier, String externalParam) {
        this.title = title;
        this.body = body;
        this.identifier = identifier;
        this.externalParam = externalParam;
        // A random int from the UUID's hash, possibly negative. Each construction draws a new one,
        // so a rebuilt model won't share the stored model's alarm id except by a hash collision.
        this.alarmId = UUID.randomUUID().hashCode();
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getExternalParam() {
        return externalParam;
    }

    public int getAlarmId() {
        return alarmId;
    }

    public String toJson() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
