package com.quabera.sportwallpaper.model;

import java.util.ArrayList;

/**
 * One page of /image_list or /editor_image_list. page_no is the next page to ask for, or -1 after
 * the last one.
 */
public class ResponseImages {
    /**
     * Field names match the JSON keys Gson reads; a renamed field stays at its default.
     */
    private String status_code;
    private int limit;
    private int page_no;
    private ArrayList<Image_list> image_list;

    public String getStatus_code() {
        return status_code;
    }

    public int getLimit() {
        return limit;
    }

    public int getPage_no() {
        return page_no;
    }

    public ArrayList<Image_list> getImage_list() {
        return image_list;
    }
}
