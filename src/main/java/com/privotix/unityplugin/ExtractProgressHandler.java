/*
 * A Handler that routes extractor messages to the activity by arg1. 1 sets the total count from
 * arg2; 2 sends progress text and 3 sends error text from obj, which must be a String. 4 marks the
 * extraction finished, and any other value is ignored.
 */
package com.privotix.unityplugin;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class ExtractProgressHandler extends Handler
{
    private MobaGameMainActivityWithExtractor mMainActivity = null;
	
    public ExtractProgressHandler(Looper looper, MobaGameMainActivityWithExtractor activity)
    {
        // handleMessage runs on the thread of the looper passed in here.
        super(looper);
		mMainActivity = activity;
    }

    @Override
    public void handleMessage(Message msg)
    {
        if(msg.arg1 == 1)
        {
            mMainActivity.SetExtractTotalCount(msg.arg2);
        }
        else if(msg.arg1 == 2)
        {
			mMainActivity.SetExtractorProgress((String) msg.obj);
        }
        else if(msg.arg1 == 4)
        {
			mMainActivity.SetExtractorFinished();
        }
		else if(msg.arg1 == 3)
		{
			mMainActivity.SetExtractorError((String) msg.obj);
		}
    }
}
