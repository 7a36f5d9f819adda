/*
 * Builds a radial GradientDrawable from settings held in the builder. The constructors set the
 * defaults, the chained setters change center, radius and orientation, and build() reads them all
 * into a new drawable each time it is called.
 */
package com.garterio.impulser1;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;

public class GradientBuilder {

	private int radius;
	private float centerX;
	private float centerY;
	private int[] colors;
	private GradientDrawable.Orientation orientation;

	public GradientBuilder() {
		// The default center (0, 0.5) is a fraction of the bounds, so the gradient radiates from
		// the middle of the left edge.
		radius = 550;
		centerX = 0.0f;
		centerY = 0.5f;
		colors = new int[] { Color.parseColor("#00000000"), Color.parseColor("#000000") };
		orientation = GradientDrawable.Orientation.LEFT_RIGHT;
	}

	public GradientBuilder(int[] colors) {
		radius = 550;
		centerX = 0.0f;
		centerY = 0.5f;
		this.colors = colors;
		this.orientation = GradientDrawable.Orientation.LEFT_RIGHT;
	}

	public GradientDrawable build() {
		GradientDrawable drawable = new GradientDrawable(orientation, colors);
		drawable.setGradientType(GradientDrawable.RADIAL_GRADIENT);
		drawable.setGradientRadius(radius);
		drawable.setGradientCenter(centerX, centerY);
		return drawable;
	}

	public GradientBuilder setCenter(float x, float y) {
		this.centerX = x;
		this.centerY = y;
		return this;
	}

	public GradientBuilder setRadius(int radius) {
		this.radius = radius;
		return this;
	}

	public GradientBuilder setOrientation(GradientDrawable.Orientation orientation) {
		this.orientation = orientation;
		return this;
	}
}
