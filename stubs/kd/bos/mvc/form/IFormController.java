// Stand-in for the host platform.
package kd.bos.mvc.form;

public interface IFormController {
}
