package kr.co.talrivo.confidencepdflibrary;

import java.util.ArrayList;

/**
 * One stroke: its pen settings, the page it belongs to and its points. Line strokes also carry
 * the text under the line, crop strokes the path of the cropped image.
 */
class PenStroke {
    protected byte penType;
    protected byte penWidth;
    protected byte actionType;
    protected byte state;
    protected byte tool;
    protected byte toolInfo;
    protected int page;
    protected int color;
    protected String dateTime;
    protected String linedText;
    protected String imagePath;
    protected ArrayList<PositionPoint> points = new ArrayList<>();
}
