/*
 * Lets a result object render itself as a JSON string.
 */
package com.meldaro.iap.base.interfaces;

public interface IToJson {
    String toJson();
}
