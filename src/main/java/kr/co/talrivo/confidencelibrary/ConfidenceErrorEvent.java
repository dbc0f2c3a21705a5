package kr.co.talrivo.confidencelibrary;

/**
 * errorType holds one of the TUConfidenceLib error codes.
 */
public class ConfidenceErrorEvent {

    public int errorType;

    protected ConfidenceErrorEvent(int errorType) {
        super();
        this.errorType = errorType;
    }
}
