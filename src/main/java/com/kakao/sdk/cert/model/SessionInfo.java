/*
 * Holds one end date by reference, so a later change to the Date that was passed in also shows up
 * here.
 */
package com.kakao.sdk.cert.model;

import java.util.Date;

/**
 * A cert session as the server hands it out and as it is stored: valid until sessionEndAt.
 */
public final class SessionInfo {
    public final Date sessionEndAt;

    public SessionInfo(Date sessionEndAt) {
        this.sessionEndAt = sessionEndAt;
    }
}
