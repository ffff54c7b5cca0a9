// Stand-in for the license server (validate.service.example): it refuses every request, so it
// confirms no subscription, no free mode and no account. Register it on a StandInServer for the
// host "validate.service.example".
package com.renvinia.standin;

public class LicenseServerStandIn implements StandInServer.Handler {

    public static final String HOST = "validate.service.example";

    /**
     * Every answer is an error with code 102 ("no valid license"); 401 is not used, since the app
     * would take that for a wrong password.
     */
    @Override
    public StandInServer.Response handle(StandInServer.Request request) {
        return StandInServer.Response.xml("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<renvinia><response><iserror>true</iserror><code>102</code>"
                + "<message>The license server stand-in refuses every request.</message></response></renvinia>");
    }
}
