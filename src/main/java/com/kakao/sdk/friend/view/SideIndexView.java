/*
 * A plain View with only the two standard constructors, so it can be built in code or inflated
 * from layout XML.
 */
package com.kakao.sdk.friend.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The index strip beside the friend list.
 */
public class SideIndexView extends View {
    public SideIndexView(Context context) {
        super(context);
    }

    public SideIndexView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
