/*
 * Callback that receives each ConfidenceDeviceEvent as a whole object.
 */
package kr.co.talrivo.confidencelibrary;

public interface ConfidencePositionDeviceListener {
    void onDeviceEvent(ConfidenceDeviceEvent event);
}
