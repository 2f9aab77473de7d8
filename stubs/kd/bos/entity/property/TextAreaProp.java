// Stand-in for the host platform: a multi-line text field.
package kd.bos.entity.property;

public class TextAreaProp extends TextProp {
}
