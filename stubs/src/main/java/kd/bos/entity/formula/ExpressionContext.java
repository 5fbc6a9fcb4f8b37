// Stand-in for the host platform: the context a formula runs in.
package kd.bos.entity.formula;

public class ExpressionContext {
}
