/*
 * Checks that a stored account logged in through TestSupport.login leaves a session holding the
 * member's id and a connected XMPP manager.
 */
package com.lannorio.android;

import com.lannorio.android.matches.MatchesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void storedAccountLogsInAndOpensMatches() {
        Member me = TestSupport.newMember("ann", 1, 2, 30);
        MatchesActivity matches = TestSupport.login(me);
        assertEquals(String.valueOf(me.id), OasisSession.getCurrentSession().getMemberId());
        assertTrue(com.lannorio.android.xmpp.OasisXmppManager.getInstance().isConnected());
    }
}
