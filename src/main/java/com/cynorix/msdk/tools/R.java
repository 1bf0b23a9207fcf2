package com.cynorix.msdk.tools;

public final class R {

    private R() {
    }

}
