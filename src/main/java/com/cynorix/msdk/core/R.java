package com.cynorix.msdk.core;

public final class R {
    private R() {
    }
}
