package kr.co.talrivo.confidencepdflibrary;

/**
 * One pen point. startsStroke marks the first point of a stroke; pushValue is the pen pressure.
 */
class PositionPoint {
    protected float x;
    protected float y;
    protected boolean startsStroke;
    protected int pushValue;
    protected int color;

    protected PositionPoint(float x, float y, boolean startsStroke, int pushValue, int color) {
        this.x = x;
        this.y = y;
        this.startsStroke = startsStroke;
        this.pushValue = pushValue;
        this.color = color;
    }

    protected PositionPoint(float x, float y, boolean startsStroke, int pushValue) {
        this(x, y, startsStroke, pushValue, 0);
    }
}
