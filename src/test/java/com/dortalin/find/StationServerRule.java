/*
 * Starts the station server on port 8000 before the tests it guards and stops it after them.
 */
package com.dortalin.find;

import org.junit.rules.ExternalResource;

import station.StationServer;

/**
 * Runs the stand-in station server of stubs/ on the port the station arrays name, around a test class.
 */
public class StationServerRule extends ExternalResource {

    private StationServer server;

    @Override
    protected void before() throws Throwable {
        // If the port is already taken, start throws and no test in the class runs.
        server = StationServer.start(8000);
    }

    @Override
    protected void after() {
        server.stop();
    }
}
