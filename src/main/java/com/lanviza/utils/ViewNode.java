/*
 * Builds one node of a JSON view tree in which the node is itself the JSONObject. Each setter
 * stores one property under a fixed key, and addChild appends to the children array created in the
 * constructor. isVisible and isWithin read the stored values back so callers can decide whether to
 * keep a node. Every setter catches JSONException and only logs it, so a failed put never reaches
 * the caller.
 */
package com.lanviza.utils;

import android.graphics.Rect;
import android.util.Log;
import android.view.View;

import com.lanviza.LogTags;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewNode extends JSONObject{
    private static final String ALPHA = "alpha";

    /**
     * Seeds an empty children array so that addChild finds one to append to.
     */
    public ViewNode() {
        try {
            put(CHILDREN, new JSONArray());
        } catch (JSONException e) {
            Log.d(LogTags.TAG, "ViewNode error", e);
        }
    }

    private static final String NAME = "name";
    private static final String X = "x";
    private static final String Y = "y";
    private static final String WIDTH = "width";
    private static final String HEIGHT = "height";
    private static final String VISIBILITY = "visibility";
    private static final String TEXT = "text";
    private static final String CHILDREN = "children";
    private static final String FOCUSABLE = "focusable";
    private static final String ENABLED = "enabled";
    private static final String ID = "id";
    private static final String CONTENT_DESCRIPTION = "contentDescription";

    /**
     * Maps View visibility constants to the strings that isVisible compares against; the map is
     * built again for each node.
     */
    HashMap<Integer, String> visibilityNames = new HashMap<Integer, String>(){{
        put(View.VISIBLE,"VISIBLE");
        put(View.GONE,"GONE");
        put(View.INVISIBLE,"INVISIBLE");
    }};

    public void setName(String name){
        try {
            put(NAME, name);
        } catch (JSONException e) {
            Log.d(LogTags.TAG, "ViewNode error", e);
        }
    }

    public void setX(int x){
        try {
            put(X, x);
        } catch (JSONException e) {
            Log.d(LogTags.TAG, "ViewNode error", e);
        }
    }

    public void setY(int y){
        try {
            put(Y, y);
        } catch (JSONException e) {
            Log.d(LogTags.TAG, "ViewNode error", e);
        }
    }

    public void setWidth(int width){
        try {
            put(WIDTH, width);
        } catch (JSONException e) {
            Log.d(LogTags.TAG, "ViewNode error", e);
        }
    }

    public void setHeight(int height){
        try {
            put(HEIGHT, height);
        } catch (JSONException e) {
            Log.d(LogTags.TAG, "ViewNode error", e);
        }
    }

    public void setVisibility(int visibility) {
        try {
            // A visibility outside the three mapped values gives null. Android's JSONObject.put
            // removes the key for a null value, so isVisible then treats the node as visible.
            put(VISIBILITY, visibilityNames.get(visibility));
        } catch (JSONException e) {
            Log.d(LogTags.TAG, "ViewNode error", e);
        }
    }

    public boolean isVisible() {
        try {
            String visibility = getString(VISIBILITY);
            // Only "VISIBLE" passes; a node stored as "GONE" or "INVISIBLE" is not visible.
            return visibility != null && visibility.equalsIgnoreCase("VISIBLE");
        } catch (JSONException e) {
            // Without a visibility value the node counts as visible
            return true;
        }
    }

    public boolean isWithin(Rect r) {
        try {
            // A node missing any of position, width or height counts as within, so nodes without
            // geometry are never dropped by this test.
            if(!has(X) || !has(Y) || !has(WIDTH) || !has(HEIGHT)) return true;
            int x = getInt(X);
            int y = getInt(Y);
            int height = getInt(HEIGHT);
            int width = getInt(WIDTH);
            // Rect takes the right and bottom edges, so width and height are added to the origin.
            Rect viewRectangle = new Rect(x, y, x + width, y + height);
            boolean contains = r.contains(viewRectangle);
            boolean intersects = Rect.intersects(r, viewRectangle);
            boolean within = viewRectangle.contains(r);

            // True when the node's rectangle and r overlap or one holds the other. With r =
            // (0,0,1080,1920), a node at x=1100 of width 100 lies wholly to the right and gives
            // false; a node at x=1000 of width 200 overlaps and gives true.
            return contains || intersects || within;

        } catch (JSONException e) {
            // On error the node is included
            return true;
        }
    }

    public void setText(String text){
        try {
            put(TEXT, text);
        } catch (JSONException e) {
            Log.d(LogTags.TAG, "ViewNode error", e);
        }
    }

    public void addChild(JSONObject child){
        JSONArray children = null;
        try {
            // Gets the array stored in this node and appends the child to it in place; the put
            // then stores it again under the same key.
            children = getJSONArray(CHILDREN);
            children.put(child);
            put(CHILDREN, children);
        } catch (JSONException e) {
            Log.d(LogTags.TAG, "ViewNode error", e);
        }
    }

    public void setContentDescription(String contentDescription) {
        try {
            put(CONTENT_DESCRIPTION, contentDescription);
        } catch (JSONException e) {
            Log.d(LogTags.TAG, "ViewNode error", e);
        }
    }

    public void setId(int id) {
        try {
            put(ID, id);
        } catch (JSONException e) {
            Log.d(LogTags.TAG, "ViewNode error", e);
        }
    }

    public void setAlpha(float alpha) {
        try {
            put(ALPHA, alpha);
        } catch (JSONException e) {
            Log.d(LogTags.TAG, "ViewNode error", e);
        }
    }

    public void setFocusable(boolean focusable){
        try {
            put(FOCUSABLE, focusable);
        } catch (JSONException e) {
            Log.d(LogTags.TAG, "ViewNode error", e);
        }
    }

    public void setEnabled(boolean enabled){
        try {
            put(ENABLED, enabled);
        } catch (JSONException e) {
            Log.d(LogTags.TAG, "ViewNode error", e);
        }

    }
}
