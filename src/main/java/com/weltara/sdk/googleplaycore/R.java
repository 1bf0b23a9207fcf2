package com.weltara.sdk.googleplaycore;

public final class R {
    private R() {}

    public static final class style {
        private style() {}

        public static int Theme_PlayCore_Transparent = 2131886703;
    }
}
