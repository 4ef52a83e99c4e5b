/*
 * A mutable 2D point with public float coordinates. dst2 returns the squared distance without a
 * square root, so (0,0) to (3,4) gives 25.
 */
package com.landalia.launcher.effect;

public class Vector2 {

    public float x;
    public float y;

    public Vector2() {
        this(0, 0);
    }

    public Vector2(float x, float y) {
        this.x = x;
        this.y = y;
    }

    // Squared distance to the given point.
    public float dst2(float x, float y) {
        float dx = x - this.x;
        float dy = y - this.y;
        dx *= dx;
        dy *= dy;
        return dx + dy;
    }

}
