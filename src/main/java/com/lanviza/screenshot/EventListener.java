package com.lanviza.screenshot;

/**
 * Holds one GL-read RGBA frame: the pixels, bottom row first, and its size.
 */
public class EventListener {

	/**
	 * This field is not final, so same-package code may replace the array. getPixels hands out
	 * this array itself, not a copy.
	 */
	int[] pixels;
	private final int width;
	private final int height;

	public EventListener(int[] pixels, int width, int height) {
		this.pixels = pixels;
		this.width = width;
		this.height = height;
	}

	public int[] getPixels() {
		return pixels;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

}
