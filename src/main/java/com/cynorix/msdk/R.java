package com.cynorix.msdk;

public final class R {
    private R() {
    }
}
