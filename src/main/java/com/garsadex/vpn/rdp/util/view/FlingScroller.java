package com.garsadex.vpn.rdp.util.view;

import android.content.Context;
import android.view.ViewConfiguration;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

public class FlingScroller {
	
	/** Various states the scroller can be in */
	private static final int 	MODE_NULL = 0;
	private static final int 	MODE_SCROLL = 1;
	private static final int 	MODE_FLING = 2;
	private static final int 	MODE_SCALE = 4;
	private static final int 	MODE_ZOOM = 5;
	
	/** Constants */
	private static final float 	SENSOR_DENSITY = 160.0f; 	// Pixels per inch at a display density of 1.0
	private static final float 	GRAVITY = 386.0878f; 		// Acceleration due to gravity in inch per second²	
	private static final int 	DEFAULT_DURATION = 80;		// Default animation duration in ms
	
	/** Interpolators reception variables */
	private Interpolator		interpolator;

	/** Used when scale tuning interpolation*/
	private float 				normalization;
	private float 				viscousFactor;
	
	/** Starting and stopping coordinates and ratio used for interpolation */
	private float 				startX = 0.0f, startY = 0.0f, startScale = 1.0f;	
	private float 				finalX = 0.0f, finalY = 0.0f, finalScale = 0.0f;
	
	/** Lower and upper X,Y bounds for fling */
	private float 				minX = 0.0f, maxX = 0.0f;
	private float 				minY = 0.0f, maxY = 0.0f;
	
	/** The delta values or distance, initial velocity and total duration */
	private float 				deltaX, deltaY, deltaScale;
	private float 				velocity;
	private int 				duration;
	private float				invDuration;

	/** Fling normalized direction */
	private float				directionX, directionY;
	
	/** Current X,Y and scale position, including during flight for fly */
	private float 				currX = 0.0f, currY = 0.0f, currScale = 1.0f;
	
	/** Gravity * density * friction-correction */
	private final float			deceleration;
	
	/** Start time of the flight or scroll to interpolate/compute with */
	private long 				startTime;
	
	/** Flight or animation mode */
	private int 				mode;
	
	/** True if the current animation/flight is finished */
	private volatile boolean 	finished = true;
	
	/** Focus point position while during scale interpolation */
	private float       		pivotX = 0.0f, pivotY = 0.0f;
	
	public FlingScroller(Context ctx, float currX, float currY, float currZoom) {
		
		// Current position
		this.currX = currX;
		this.finalX = currX;
		this.currY = currY;
		this.finalY = currY;
		this.currScale = currZoom;
		this.finalScale = currZoom;
		
		// Android magic formula, see android recipe how to
		// fine tune a scroller
		deceleration = (SENSOR_DENSITY * ctx.getResources().getDisplayMetrics().density) * GRAVITY * ViewConfiguration.getScrollFriction();
	}
	
	/**
	   * Computes the position from the normalized progression for the scaling
	   * interpolation, using a 'viscous fluid' curve.
	   *
	   * The formula is: if (x < 1) { y = k(x - 1 + e<sup>-x</sup>); } else { y
	   * = k(e<sup>-1</sup> + (1 - e<sup>-1</sup>)(1 - e<sup>-(x - 1)</sup>)); }
	   * where x is first scaled by the viscous factor and the normalization
	   * factor k is chosen so that f(1) = 1.
	   */
	private float viscousFluid(float x) {
		      float y;
		      x *= viscousFactor;
		      
		      if (x < 1) {
		          y = x - (1 - (float) Math.exp(-x));
		      } else {
		          y = 0.36787945f + (1 - (float) Math.exp(1 - x)) * 0.63212055f;
		      }
		      return y * normalization;
	}
	
	public void setFinalX(float finalX) {
		this.finalX = finalX;
		// Update value of X delta
		this.deltaX = this.finalX - this.startX;
	}
	
	public void startFling(float startX, float startY, float velocityX, float velocityY, float minX, float maxX, float minY, float maxY) {
		// Initialize fling mode
		mode = MODE_FLING;
		
		// Reset animation flag
		finished = false;
		
		// Compute hypotenuse describing the velocity vector
		velocity = (float) Math.hypot(velocityX, velocityY);
		
		// Estimate animation total duration
		duration = (int) (1000 * velocity / deceleration);
		
		// Get current animation start time 
		startTime = AnimationUtils.currentAnimationTimeMillis();
		
		// Starting point is the start position vector
		this.startX = startX;
		this.startY = startY;
		
		// Determine fling axis directions, zero velocity axis has unity directions
		this.directionX = (velocity == 0) ? 1 : (velocityX / velocity);
		this.directionY = (velocity == 0) ? 1 : (velocityY / velocity);
		
		// Determine fling distance, taken from android recipe
		float dist = (velocity * velocity) / (2 * deceleration);
		
		// Set up X, Y bounds
		this.minX = minX;
		this.maxX = maxX;
		this.minY = minY;
		this.maxY = maxY;
		
		// Compute final position considering direction, distance and bounds
		finalX = (float) startX + Math.round(dist * directionX);
		finalX = Math.min(finalX, this.maxX);
		finalX = Math.max(finalX, this.minX);
		
		finalY = (float) startY + Math.round(dist * directionY);
		finalY = Math.min(finalY, this.maxY);
		finalY = Math.max(finalY, this.minY);
	}
	
	public void startScaleAndTranslate(float startX, float finalX, float startY, float finalY, 
			float startScale, float finalScale, float pivotX, float pivotY, 
			Interpolator interpolator) {
		startScaleAndTranslate(startX, finalX, startY, finalY, startScale, 
				   finalScale, pivotX, pivotY, 
				   interpolator, DEFAULT_DURATION);
	}
	
	public void startScaleAndTranslate(float startX, float finalX, float startY, float finalY, 
			float startScale, float finalScale, float pivotX, float pivotY, 
			Interpolator interpolator, int fixedDuration) {
		// Initialize interpolation mode
		mode = MODE_SCALE;

		// Reset interpolation flag
		finished = false;

		// Starting point is the start position vector
		this.startX = startX;
		this.startY = startY;

		this.pivotX = pivotX;
		this.pivotY = pivotY;

		this.finalX = finalX;
		this.finalY = finalY;

		// Set fixed duration
		this.duration = fixedDuration;

		// Get current animation start time 
		startTime = AnimationUtils.currentAnimationTimeMillis();

		// Set up start and final scale
		this.startScale = startScale;
		this.finalScale = finalScale;

		// Compute total scale interpolation delta
		this.deltaScale = this.finalScale - this.startScale;

		// Precompute and save inverse duration for speed improvement
		invDuration = 1.0f / (float) duration;

		// Set constants for scaler's viscosity tuning
		viscousFactor = 8.0f;
		normalization = 1.0f;

		// proper normalization factor to get full distance range
		normalization = 1.0f / viscousFluid(1.0f);

		// Set interpolators that will be used to interpolate the animation
		this.interpolator = interpolator;
	}
	
	public void startScrollAndScale(float startX, float deltaX, float finalX, float startY, float deltaY, float finalY, float startScale, float finalScale, 
			float maxScaleTouchPointX, float maxScaleTouchPointY,
			Interpolator interpolator, int fixedDuration) {
		mode = MODE_ZOOM;

		this.startX = startX;
		this.startY = startY;

		this.pivotX = maxScaleTouchPointX;
		this.pivotY = maxScaleTouchPointY;

		finished = false;

		// Set fixed duration
		this.duration = fixedDuration;

		// Get current animation start time 
		startTime = AnimationUtils.currentAnimationTimeMillis();

		// Starting point is the start position vector
		this.startX = startX;
		this.startY = startY;

		this.startScale = startScale;

		// Compute total scroll X and Y delta
		this.deltaX = finalX - deltaX;
		this.deltaY = finalY - deltaY;

		// Compute total scale interpolation delta
		this.deltaScale = finalScale - this.startScale;

		this.finalX = finalX;
		this.finalY = finalY;

		this.finalScale = finalScale;

		// Precompute and save inverse duration for speed improvement
		invDuration = 1.0f / (float) duration;

		// Set constants for scaler's viscosity tuning
		viscousFactor = 8.0f;
		normalization = 1.0f;

		// proper normalization factor to get full distance range
		normalization = 1.0f / viscousFluid(1.0f);

		// Set interpolators that will be used to interpolate the animation
		this.interpolator = interpolator;
	}
	
	public void startScroll(float startX, float finalX, float startY, float finalY, Interpolator interpolator) {
		startScroll(startX, finalX, startY, finalY, interpolator, DEFAULT_DURATION);
	}
	
	public void startScroll(float startX, float finalX, float startY, float finalY, Interpolator interpolator, int fixedDuration) {
		// Initialize scroll mode
		mode = MODE_SCROLL;
		
		// Reset animation flag
		finished = false;
		
		// Set fixed duration
		this.duration = fixedDuration;
		
		// Get current animation start time 
		startTime = AnimationUtils.currentAnimationTimeMillis();
		
		// Starting point is the start position vector
		this.startX = startX;
		this.startY = startY;
		
		// Final point is the final position vector
		this.finalX = finalX;
		this.finalY = finalY;
		
		// Compute total scroll X and Y delta 
		this.deltaX = finalX - startX;
		this.deltaY = finalY - startY;
		
		// Precompute and save inverse duration for speed improvement
		invDuration = 1.0f / (float) duration;
		
		// Set constants for scaler's viscosity tuning
		viscousFactor = 8.0f;
		normalization = 1.0f;
		
		// proper normalization factor to get full distance range
		normalization = 1.0f / viscousFluid(1.0f);
		
		// Set interpolators that will be used to interpolate the animation
		this.interpolator = interpolator;
	}
	
	public final void restoreState(boolean finished, float finalX, float finalY, float finalZoom) {
		// Set finished status
		this.finished = finished;
		
		// Restore previous final
		this.finalX = finalX;
		this.finalY = finalY;
		this.finalScale = finalZoom;
		
		// Set current state to final state
		this.currX = finalX;
		this.currY = finalY;
		this.currScale = finalZoom;
	}
	
	public final boolean isFinished() {
		return finished;
	}
	
	public final float getCurrX() {
		return currX;
	}

	public void setFinalY(float finalY) {
		this.finalY = finalY;
		// Update Y's delta
		this.deltaY = this.finalY - this.startY;
	}
	
	public final float getCurrY() {
		return currY;
	}
	
	public void setFinalScale(float finalZoom) {
		this.finalX += pivotX / finalScale - pivotX / finalZoom; 
        this.finalY += pivotY / finalScale - pivotY / finalZoom; 

        this.finalScale = finalZoom;
		// Update scale's delta
		this.deltaScale = this.finalScale - this.startScale;
	}
	
	public final float getCurrScale() {
		return currScale;
	}
	
	public final float getFinalX() {
		return finalX;
	}
	
	public final float getFinalY() {
		return finalY;
	}
	
	public final float getFinalScale() {
		return finalScale;
	}
		
	public boolean computeScrollOffset() {
		if(finished)
			return false;
		
		// Time elapsed since the animation started
		int timePassed = (int) (AnimationUtils.currentAnimationTimeMillis() - startTime);
		
		// Check if still animating
		if(timePassed < duration) {
			switch(mode) {
			case MODE_FLING:
				// Convert time to seconds
				float timePassedSeconds = timePassed / 1000.f;
				
				// Compute distance passed from start position using android recipe
				float distance = (velocity * timePassedSeconds) -
								 (deceleration * timePassedSeconds * timePassedSeconds / 2.0f);
				
				// New position on X axis
				currX = startX + (directionX * distance);
				
				// Ensure that X doesn't wander out of the set bounds
				currX = Math.min(currX, maxX);
				currX = Math.max(currX, minX);
				
				// New position on Y axis
				currY = startY + (directionY * distance);
				
				// Ensure that Y doesn't wander out of the set bounds
				currY = Math.min(currY, maxY);
				currY = Math.max(currY, minY);
				
				break;
			case MODE_SCROLL:
				// Compute x coordinate for current animation
				float x = timePassed * invDuration;
				
				// We need to interpolate the x value with interpolator
				if(interpolator == null) { // Default
					x = viscousFluid(x);
				} else {
					x = interpolator.getInterpolation(x);
				}
				
				// New position on X axis
				currX = startX + x * deltaX;
				
				// New position on Y axis
				currY = startY + x * deltaY;
				
				break;
				
			case MODE_SCALE:
				// Compute x coordinate for current animation
				float xScale = timePassed * invDuration;

				// We need to interpolate the x value with interpolator
				if(interpolator == null) { // Default
					xScale = viscousFluid(xScale);
				} else {
					xScale = interpolator.getInterpolation(xScale);
				}

				// Current zoom factor
				this.currScale = this.startScale + (xScale * this.deltaScale);

				// Change current X so that we keep the same on screen point selected when starting scaling
				this.currX = this.startX + this.pivotX / this.startScale - this.pivotX / this.currScale;
				// Change current Y so that we keep the same on screen point selected when starting scaling 
				this.currY = this.startY + this.pivotY / this.startScale - this.pivotY / this.currScale;				
				break;

			case MODE_ZOOM:
				// Compute x coordinate for current animation
				float newTime = timePassed * invDuration;

				// We need to interpolate the x value with interpolator
				if(interpolator == null) { // Default
					newTime = viscousFluid(newTime);
				} else {
					newTime = interpolator.getInterpolation(newTime);
				}

				// Current zoom factor
				this.currScale = this.startScale + (newTime * this.deltaScale);

				// Change current X so that we keep the same on screen point selected when starting scaling
				this.currX = this.startX + (newTime * this.deltaX) + 
						this.pivotX / this.startScale - 
						this.pivotX / this.currScale;
				// Change current Y so that we keep the same on screen point selected when starting scaling 
				this.currY = this.startY + (newTime * this.deltaY) +
						this.pivotY / this.startScale - 
						this.pivotY / this.currScale;				
				break;

			default:
				break;
			}
		} else {
			mode = MODE_NULL;
			currX = finalX;
			currY = finalY;
			currScale = finalScale;
			finished = true;
		}
		return true;
	}
	
	
}// FlingScroller
