// Stand-in for the host platform: the time service of a form's view.
package kd.bos.service;

import java.util.Date;

public interface ITimeService {

    Date getCurrentSystemTime();
}
