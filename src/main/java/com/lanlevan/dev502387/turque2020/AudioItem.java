package com.lanlevan.dev502387.turque2020;

/**
 * One track of a playlist: its title, the URL it is downloaded from, the path of its downloaded
 * file (empty until it is downloaded), its description and its track type.
 */
public class AudioItem {
    public String title;
    public String url;
    public String path = "";
    public String description;
    public String type;
}
