package com.ixtadex.aicn.Classes;

import java.util.ArrayList;

/**
 * Event record. images and links start empty, never null; each link has the video url as title
 * and the video name as subtitle.
 */
public class Event {
	public int id = 0;
	public String title = "";
	public String content = "";
	public String backgroundImage = "";
	public String backgroundColor = "";
	public ArrayList<MediaItem> images = new ArrayList<>();
	public ArrayList<IdLabelItem> links = new ArrayList<>();
}
