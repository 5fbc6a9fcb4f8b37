// Stand-in for the host platform: the status of a bill form.
package kd.bos.bill;

public enum BillOperationStatus {
    ADDNEW, EDIT, VIEW
}
