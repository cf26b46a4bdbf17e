/*
 * Holds one exit marker on a place's map: its colour, optional texture, route point and
 * connection, and a position converted into background-image pixels. checkTexture loads the
 * texture on demand, isTapped hit-tests a touch, and cleanup frees the texture and drops the
 * place.
 */
package com.talnora.android.followme;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.talnora.android.followme.DataClasses.Place;
import com.talnora.android.followme.DataClasses.RouteConnection;
import com.talnora.android.followme.DataClasses.RoutePoint;

public class MapExit {

    public Color backgroundColor = new Color();
    public float x, y;
    public boolean oneWay = false;
    public String resource;
    public Texture texture = null;
    public Place place = null;
    public RoutePoint routePoint;
    public RouteConnection routeConnection;
    /**
     * Side length of the square tap area; at 0 the area is a single point until something sets it.
     */
    public float dimensions = 0f;

    public MapExit(Place place, int backColor, String resource, RoutePoint rp, RouteConnection rc, float x, float y, boolean oneWay) {
        // Unpacks the packed ARGB8888 int into backgroundColor.
        Color.argb8888ToColor(backgroundColor, backColor);
        this.resource = resource;
        this.routePoint = rp;
        this.routeConnection = rc;
        this.place = place;
        // The position is shifted by the place offset and then scaled: x 150, offsetX 50 and scale
        // 2 give 200. place must be non-null here.
        this.x = (float) ((x - this.place.offsetX) * this.place.backgroundImageScale);
        this.y = (float) ((y - this.place.offsetY) * this.place.backgroundImageScale);
        this.oneWay = oneWay;
    }

    /*
     * Returns true if a texture has been loaded
     */
    public boolean checkTexture() {
        // Returns false and leaves texture null when there is no resource or loading throws, so a
        // later call tries again.
        boolean res = true;
        if (texture == null) {
            if (resource == null) {
                res = false;
            } else {
                try {
                    texture = new Texture(resource);
                } catch (Exception e) {
                    e.printStackTrace();
                    res = false;
                }
            }
        }
        return res;
    }

    public void cleanup() {
        if (texture != null) {
            texture.dispose();
            texture = null;
        }
        // After cleanup the exit no longer refers to its place.
        place = null;
    }

    public boolean isTapped(Vector3 unprojected, float imageHeight) {
        // y is flipped against the image height before the test.
        float cy = imageHeight - this.y;
        // The tap area is a square of side dimensions centred on the exit, with z 0 at both
        // corners.
        BoundingBox bb = new BoundingBox(new Vector3(this.x - this.dimensions / 2f, cy - this.dimensions / 2f, 0f), new Vector3(this.x + this.dimensions / 2f, cy + this.dimensions / 2f, 0f));
        return bb.contains(unprojected);
    }


}
