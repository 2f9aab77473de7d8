// Stand-in for the host platform: the server's current time.
package kd.bos.servicehelper;

import java.util.Date;

public class TimeServiceHelper {

    public static Date getCurrentSystemTime() {
        return new Date();
    }

    public static Date now() {
        return new Date();
    }
}
