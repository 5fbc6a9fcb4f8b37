// Stand-in for the host platform: the controller behind an open form.
package kd.bos.mvc.form;

public interface IFormController {
}
