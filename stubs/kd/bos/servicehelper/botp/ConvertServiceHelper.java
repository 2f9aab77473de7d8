// Stand-in for the host platform: push and draw, handed on to the conversion runner.
package kd.bos.servicehelper.botp;

import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.ConvertRunner;
import kd.bos.entity.botp.runtime.DrawArgs;
import kd.bos.entity.botp.runtime.PushArgs;

public class ConvertServiceHelper {

    /** Builds target bills from the selected source bills (rows). */
    public static ConvertOperationResult push(PushArgs args) {
        return ConvertRunner.push(args);
    }

    /** Draws the selected source bills (rows) into the target bill. */
    public static ConvertOperationResult draw(DrawArgs args) {
        return ConvertRunner.draw(args);
    }
}
