package com.ixtadex.aicn.Classes;

/**
 * An image with its size in pixels.
 */
public class MediaItem {
	public String url = "";
	public int width = 0;
	public int height = 0;

	public MediaItem(String url, int width, int height) {
		this.url = url;
		this.width = width;
		this.height = height;
	}
}
