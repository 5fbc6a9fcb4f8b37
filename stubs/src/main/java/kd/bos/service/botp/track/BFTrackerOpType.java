// Stand-in for the host platform: the kinds of write-back run by the tracker.
package kd.bos.service.botp.track;

public enum BFTrackerOpType {
    Save
}
