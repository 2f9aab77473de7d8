// Stand-in for the host platform: the server's current time.
package kd.bos.service;

import java.util.Date;

public class TimeService implements ITimeService {

    @Override
    public Date getCurrentSystemTime() {
        return new Date();
    }
}
