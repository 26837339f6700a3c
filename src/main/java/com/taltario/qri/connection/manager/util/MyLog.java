/*
 * Wraps android.util.Log with one tag and a numeric priority that gates output: errors log above
 * 0, info above 2 and debug above 4, so the default 5 logs all three and 0 silences them.
 */
package com.taltario.qri.connection.manager.util;

import android.util.Log;

public class MyLog {

    private String mTag = null;
    private int mPriority = 5;

    public MyLog(String tag) {
        mTag = tag;
    }

    public void setPriority(int pri) {
        mPriority = pri;
    }

    public void E(String msg) {
        if (mPriority > 0) {
            Log.e(mTag, msg);
        }

    }

    public void I(String msg) {
        if (mPriority > 2) {
            Log.i(mTag, msg);
        }

    }

    public void D(String msg) {
        if (mPriority > 4) {
            Log.d(mTag, msg);
        }

    }
}
