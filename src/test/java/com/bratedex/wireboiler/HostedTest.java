package com.bratedex.wireboiler;

import org.junit.After;
import org.junit.Before;

/** A test of the app under its host, started fresh before each test and ended after it. */
public abstract class HostedTest {
    protected AppHost host;

    @Before
    public void startHost() throws Exception {
        host = AppHost.start();
    }

    @After
    public void endHost() {
        host.shutdown();
    }
}
