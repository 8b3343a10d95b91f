/*
 * Serializable record of one image: thumbnail and full paths, name, a numeric id, like and
 * download counts held as strings, and a view type. Getters and setters pass values through
 * unchanged, and equality depends on img_id alone, so two instances with the same id match
 * whatever their other fields hold.
 */
package com.quabera.wallpaper.model;

import java.io.Serializable;

public class Image_list implements Serializable {
    /**
     * Defaults to 1 for every new instance until setViewType replaces it.
     */
    private int viewType = 1;
    private String img_thumb_path;
    private int img_id;
    private String likes;
    private String img_full_path;
    private String img_name;

    /**
     * Kept as a String, like likes, so it holds whatever text is set rather than a parsed number.
     */
    private String downloads;

    public String getDownloads() {
        return downloads;
    }

    public void setDownloads(String downloads) {
        this.downloads = downloads;
    }

    @Override
    public String toString() {
        return "Image_list{" +
                "img_thumb_path='" + img_thumb_path + '\'' +
                ", img_id=" + img_id +
                ", likes='" + likes + '\'' +
                ", img_full_path='" + img_full_path + '\'' +
                ", img_name='" + img_name + '\'' +
                ", viewType=" + viewType +
                ", downloads='" + downloads + '\'' +
                '}';
    }

    public int getViewType() {
        return viewType;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    public String getImg_thumb_path() {
        return img_thumb_path;
    }

    public void setImg_thumb_path(String img_thumb_path) {
        this.img_thumb_path = img_thumb_path;
    }

    public int getImg_id() {
        return img_id;
    }

    public void setImg_id(int img_id) {
        this.img_id = img_id;
    }

    public String getLikes() {
        return likes;
    }

    public void setLikes(String likes) {
        this.likes = likes;
    }

    public String getImg_full_path() {
        return img_full_path;
    }

    public void setImg_full_path(String img_full_path) {
        this.img_full_path = img_full_path;
    }

    public String getImg_name() {
        return img_name;
    }

    public void setImg_name(String img_name) {
        this.img_name = img_name;
    }

    @Override
    public boolean equals(Object object) {
        // Stays false for null or for any object that is not an Image_list, so those never match.
        // Example: ids 7 and 7 with different names give true; ids 7 and 8 give false.
        boolean sameSame = false;

        if (object != null && object instanceof Image_list) {
            if (this.getImg_id() == ((Image_list) object).getImg_id()) {
                sameSame = true;
            } else {
                sameSame = false;
            }
        }

        return sameSame;
    }
}
