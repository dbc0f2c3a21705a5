/*
 * Holds one device event as public fields. Every constructor sets status plus one group: a battery
 * level, an address, an address with page, X/Y position and push value, or a DeviceInfo. Fields
 * outside that group keep their defaults. The constructors are protected, so only same-package
 * code or subclasses create events.
 */
package kr.co.talrivo.confidencelibrary;

public class ConfidenceDeviceEvent{

    // Event Status
    public int status;
    public String Address;
    /**
     * Page, position and push value stay 0 unless the six-argument constructor sets them.
     */
    public int Page = 0;
    public int Position_X = 0;
    public int Position_Y = 0;
    public int PushValue = 0;
    public int battLevel;
    public DeviceInfo deviceInfo;


    protected ConfidenceDeviceEvent(int status, int battLevel) {
        super();
        this.status = status;
        this.battLevel = battLevel;

    }

    protected ConfidenceDeviceEvent(int status, String Address) {
        super();
        this.status = status;
        this.Address = Address;
    }

    protected ConfidenceDeviceEvent(int status, String Address, int page, int position_X, int position_Y, int pushValue) {
        super();
        this.status = status;
        this.Address = Address;
        Page = page;
        Position_X = position_X;
        Position_Y = position_Y;
        PushValue = pushValue;
    }

    protected ConfidenceDeviceEvent(int status, DeviceInfo deviceInfo) {
        super();
        this.status = status;
        this.deviceInfo = deviceInfo;
    }

}
