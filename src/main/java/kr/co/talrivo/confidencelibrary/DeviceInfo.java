package kr.co.talrivo.confidencelibrary;

/**
 * A scanned pen: its address and the key taken from a name of the form "#key".
 */
public class DeviceInfo {
    public String Address = "";
    public String AuthKey = "";
}
