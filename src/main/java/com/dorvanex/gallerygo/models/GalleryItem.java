package com.dorvanex.gallerygo.models;

/**
 * One row of the gallery: a media file (path, type, date, title) or, when month is set, a month
 * header.
 */
public class GalleryItem {
    public String path, type, date, title, month;
}
