/*
 * Checks that the launched activity's application is MainApplication and that both modules are
 * registered under their JavaScript names, with SongsCollection being the very object that
 * getInstance returns.
 */
package com.belvedex;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.quavoto.react.SongsCollection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {

    @Test
    public void launchedAppHasBothModulesByName() throws Exception {
        LaunchedApp app = new LaunchedApp(true);

        assertTrue(app.activity.getApplication() instanceof MainApplication);
        assertTrue(app.module("A2dpConnector") instanceof A2dpConnector);
        assertSame(SongsCollection.getInstance(null), app.module("SongsCollection"));
    }
}
