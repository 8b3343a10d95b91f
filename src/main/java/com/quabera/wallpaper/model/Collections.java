/*
 * Plain data holder for one entry: five string fields and an installed flag, each set and read
 * back through its own getter and setter and all printed by toString. No field is checked or
 * derived from another, so any string stays null until its setter is called.
 */
package com.quabera.wallpaper.model;

public class Collections {
    /**
     * Starts false and changes only through setInstalled; nothing here links it to
     * cat_package_name.
     */
    private boolean isInstalled = false;
    private String cat_id;
    private String cat_logo;
    private String cat_banner;
    private String cat_package_name;
    private String cat_name;

    @Override
    public String toString() {
        // Prints every field, with null ones shown as the text null and isInstalled placed last.
        return "Collections{" +
                "cat_id='" + cat_id + '\'' +
                ", cat_logo='" + cat_logo + '\'' +
                ", cat_banner='" + cat_banner + '\'' +
                ", cat_package_name='" + cat_package_name + '\'' +
                ", cat_name='" + cat_name + '\'' +
                ", isInstalled=" + isInstalled +
                '}';
    }

    public boolean isInstalled() {
        return isInstalled;
    }

    public void setInstalled(boolean installed) {
        isInstalled = installed;
    }

    public String getCat_id() {
        return cat_id;
    }

    public void setCat_id(String cat_id) {
        this.cat_id = cat_id;
    }

    public String getCat_logo() {
        return cat_logo;
    }

    public void setCat_logo(String cat_logo) {
        this.cat_logo = cat_logo;
    }

    public String getCat_banner() {
        return cat_banner;
    }

    public void setCat_banner(String cat_banner) {
        this.cat_banner = cat_banner;
    }

    public String getCat_package_name() {
        return cat_package_name;
    }

    public void setCat_package_name(String cat_package_name) {
        this.cat_package_name = cat_package_name;
    }

    public String getCat_name() {
        return cat_name;
    }

    public void setCat_name(String cat_name) {
        this.cat_name = cat_name;
    }
}
