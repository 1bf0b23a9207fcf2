/*
 * Builds a themed one-button alert. The setters only store values. onCreate, which the Dialog runs
 * once on the first show, reads them to pick the icon, colour the header and style the button, so
 * the setters must be called before the dialog is first shown. The three resource tables are
 * indexed by the type, which setDialogType keeps in range.
 */
package com.privotix.unityplugin.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.privotix.unityplugin.R;

/**
 * A message with one button. The type picks the icon and the colour of the top and the button:
 * 0 info, 1 help, 2 wrong, 3 success, 4 warning. The setters return the dialog, so a call chains
 * into show().
 */
public class PromptDialog extends Dialog {
    /**
     * Parallel tables in the type order. setDialogType checks only ICONS.length, so all three
     * tables must keep the same length.
     */
    private static final int[] ICONS = {R.mipmap.ic_info, R.mipmap.ic_help, R.mipmap.ic_wrong, R.mipmap.ic_success, R.mipmap.icon_warning};
    private static final int[] COLORS = {R.color.color_type_info, R.color.color_type_help, R.color.color_type_wrong, R.color.color_type_success, R.color.color_type_warning};
    private static final int[] BUTTONS = {R.drawable.sel_btn_info, R.drawable.sel_btn_help, R.drawable.sel_btn_wrong, R.drawable.sel_btn_success, R.drawable.sel_btn_warning};

    public interface OnPositiveListener {
        void onClick(PromptDialog dialog);
    }

    private int mDialogType = 0;
    private boolean mAnimationEnable = false;
    /**
     * 0 means unset, and onCreate then leaves the layout's own text.
     */
    private int mContentTextId = 0;
    /**
     * Used unless setPositiveListener gives another text.
     */
    private int mPositiveTextId = R.string.button_ok;
    private OnPositiveListener mPositiveListener = null;

    public PromptDialog(Context context) {
        super(context, R.style.color_dialog);
    }

    /** 0 info, 1 help, 2 wrong, 3 success, 4 warning; another value keeps the current type. */
    public PromptDialog setDialogType(int type) {
        // setDialogType(7) or setDialogType(-1) is ignored, and the type set before stays.
        if (type >= 0 && type < ICONS.length) {
            mDialogType = type;
        }
        return this;
    }

    /** Whether the dialog fades in when it is shown. */
    public PromptDialog setAnimationEnable(boolean enable) {
        mAnimationEnable = enable;
        return this;
    }

    public PromptDialog setContentText(int textId) {
        mContentTextId = textId;
        return this;
    }

    /** The button's text and what it does; without a listener the button only closes the dialog. */
    public PromptDialog setPositiveListener(int textId, OnPositiveListener listener) {
        mPositiveTextId = textId;
        mPositiveListener = listener;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_promptdialog);

        ((ImageView) findViewById(R.id.logoIv)).setImageResource(ICONS[mDialogType]);
        // mutate gives this dialog its own copy, so setting the colour does not tint other users
        // of shape_top.
        GradientDrawable top = (GradientDrawable) getContext().getResources().getDrawable(R.drawable.shape_top).mutate();
        top.setColor(getContext().getResources().getColor(COLORS[mDialogType]));
        findViewById(R.id.llTop).setBackground(top);
        if (mContentTextId != 0) {
            ((TextView) findViewById(R.id.tvContent)).setText(mContentTextId);
        }
        Button positive = (Button) findViewById(R.id.btnPositive);
        positive.setBackgroundResource(BUTTONS[mDialogType]);
        positive.setText(mPositiveTextId);
        // With a listener the dialog stays open; the listener gets the dialog and must dismiss it
        // itself.
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPositiveListener != null) {
                    mPositiveListener.onClick(PromptDialog.this);
                } else {
                    dismiss();
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs on every show, so the fade replays each time the dialog appears.
        if (mAnimationEnable) {
            findViewById(R.id.topLayout).startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fade_in));
        }
    }
}
