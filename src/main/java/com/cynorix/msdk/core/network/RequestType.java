/*
 * A closed set of request methods, so code that switches on it handles only GET and POST.
 */
package com.cynorix.msdk.core.network;

/**
 * How a Request sends its parameters: in the URL or in the body.
 */
public enum RequestType {
    GET,
    POST
}
