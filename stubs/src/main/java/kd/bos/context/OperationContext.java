// Stand-in for the host platform: the context of a running operation.
package kd.bos.context;

public class OperationContext {
}
