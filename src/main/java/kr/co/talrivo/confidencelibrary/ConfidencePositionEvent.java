package kr.co.talrivo.confidencelibrary;

/**
 * One pen position: the page, the point on it and the pen's push value.
 */
public class ConfidencePositionEvent {

    public int page;
    public int Position_X;
    public int Position_Y;
    public int pushValue;

    protected ConfidencePositionEvent(int page, int position_X, int position_Y, int pushValue) {
        super();
        this.page = page;
        Position_X = position_X;
        Position_Y = position_Y;
        this.pushValue = pushValue;
    }
}
