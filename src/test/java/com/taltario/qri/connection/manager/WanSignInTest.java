package com.taltario.qri.connection.manager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.taltario.qri.connection.manager.interfaces.ISignInCB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Signing in where no XMPP server answers, through ConnectionMgr as the controller calls it. */
@RunWith(RobolectricTestRunner.class)
public class WanSignInTest implements ISignInCB {

    private final List<Integer> mResults = new ArrayList<Integer>();

    @Test
    public void noServerIsToldAsNoConnection() {
        ConnectionMgr.deleteInstance();
        ConnectionMgr mgr = ConnectionMgr.getInstance(RuntimeEnvironment.getApplication(), this);
        // Nothing listens on 5299: Smack reports remote-server-error(502).
        mgr.signIn("mama@example.com", "lullaby", "talk.google.com", 5299, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(-2), mResults);
        ConnectionMgr.deleteInstance();
    }

    @Override
    public void signInCB(int result) {
        mResults.add(result);
    }

    @Override
    public void signOutCB() {
    }
}
