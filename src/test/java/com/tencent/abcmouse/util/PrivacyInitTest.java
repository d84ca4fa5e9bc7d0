package com.tencent.abcmouse.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PrivacyInitTest {

    @Test
    public void workWaitsForTheAgreementAndThenRunsOnce() {
        GlobalContext.setContext(RuntimeEnvironment.getApplication());
        List<String> ran = new ArrayList<>();

        PrivacyInit.privacyInit(() -> ran.add("queued"));
        PrivacyInit.privacyAllInit();
        assertFalse(PrivacyInit.isAuthorized());
        assertEquals(0, ran.size());

        // the game's PrivacyAuthorized call: the agreement, then privacyAllInit again
        PrivacyInit.authrized();
        PrivacyInit.privacyAllInit();
        PrivacyInit.privacyInit(() -> ran.add("after"));

        assertEquals(Arrays.asList("queued", "after"), ran);
        assertTrue(PrivacyInit.isAuthorized());
    }
}
