package com.cynorix.msdk.account.bean;

/**
 * Result types implement this so that callers can turn them into a JSON string.
 */
public interface IToJson {
    String toJson();
}
