/*
 * A serializable data holder for one image entry, carrying thumbnail and full paths, name, like
 * and download counts, and a view type. Identity is by img_id alone: equals and hashCode both use
 * only that field, so hashed collections treat two entries with the same id as one item even when
 * their other fields differ. Because the class is Serializable, instances can be passed through
 * Java serialization as a whole.
 */
package com.quabera.carwallpaper.model;

import java.io.Serializable;

public class Image_list implements Serializable {

    private String img_thumb_path;
    private int img_id;
    /**
     * Held as a string, not a number, and stored exactly as given.
     */
    private String likes;
    private String img_full_path;
    private String img_name;

    /**
     * Every new instance starts with view type 1 until setViewType changes it.
     */
    private int viewType = 1;


    /**
     * Like likes, this count is kept as a string.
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

    /**
     * Only img_id decides equality. For example, two entries with id 7 but different paths are
     * equal. Null or any object that is not an Image_list gives false.
     */
    @Override
    public boolean equals(Object object) {
        boolean sameSame = false;

        if (object != null && object instanceof Image_list) {
            if (getImg_id() == ((Image_list) object).getImg_id()) {
                sameSame = true;
            } else {
                sameSame = false;
            }
        }

        return sameSame;
    }

    /**
     * Follows equals: items with the same img_id hash alike.
     */
    @Override
    public int hashCode() {
        return img_id;
    }
}
