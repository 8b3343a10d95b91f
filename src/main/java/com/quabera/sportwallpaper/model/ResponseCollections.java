/*
 * Gson fills these fields by reflection from JSON keys with the same names, so renaming a field
 * breaks parsing; a missing key leaves its field null.
 */
package com.quabera.sportwallpaper.model;

import java.util.ArrayList;

/**
 * Answer of /collection_list.
 */
public class ResponseCollections {
    private String status_code;
    private ArrayList<Collections> collection_list;

    public String getStatus_code() {
        return status_code;
    }

    public ArrayList<Collections> getCollection_list() {
        return collection_list;
    }
}
