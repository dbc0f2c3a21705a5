/*
 * Holds a zoom scale and a view center as plain floats so the pair can be serialized. getPoint
 * builds a new PointF on each call, so changing the returned point leaves these fields unchanged.
 */
package kr.co.talrivo.confidencepdflibrary;

import android.graphics.PointF;

import java.io.Serializable;

class ZoomedPoint implements Serializable {

    private float zoom;
    private float pointX;
    private float pointY;

    public ZoomedPoint(float scale, PointF vCenter) {
        this.zoom = scale;
        this.pointX = vCenter.x;
        this.pointY = vCenter.y;
    }

    public float getZoom() {
        return zoom;
    }

    public PointF getPoint() {
        return new PointF(pointX, pointY);
    }

}
