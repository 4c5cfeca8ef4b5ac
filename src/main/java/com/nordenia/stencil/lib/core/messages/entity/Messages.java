/*
 * Builds a message view from an Asset: create reads the id, image path and creation date directly,
 * and takes the body, title, presentation mode, avatar path and author from custom fields with
 * their label text removed. The read flag is set from create's argument, opened and reading start
 * false, and callers change all three through setters afterwards; the other fields only get values
 * in create.
 */
package com.nordenia.stencil.lib.core.messages.entity;

import com.nordenia.stencil.lib.core.assets.entity.Asset;

import java.util.Date;

public class Messages {

    /**
     * Compared with the presentation mode after its label is stripped; any other value makes
     * isHiddenImage return false.
     */
    private static final String HIDE_IMAGE = "hideImage";
    private static final String AVATAR = "Avatar:";
    private static final String SUBJECT = "Subject:";
    private static final String PRESENTATION_MODE = "PresentationMode:";
    private static final String BODY = "Body:";
    private Date creationDate;

    public boolean isReaded() {
        return wasRead;
    }


    private static final String AUTHOR = "Author:";


    public void setWasRead(boolean wasRead) {
        this.wasRead = wasRead;
    }

    public String getId() {
        return id;
    }

    public String getBody() {
        return body;
    }

    public String getTitle() {
        return title;
    }

    public String getPresentationMode() {
        return presentationMode;
    }

    public String getAvatarPath() {
        return avatarPath;
    }
    public String getImagePath() {
        return imagePath;
    }

    /**
     * Needs presentationMode to be set, which only create does; an object made with the plain
     * constructor throws NullPointerException here.
     */
    public boolean isHiddenImage() {
        return presentationMode.equals(HIDE_IMAGE);
    }

    public boolean getOpened() {
        return opened;
    }

    public void setOpened(boolean opened) {
        this.opened = opened;
    }

    private String author;


    private String body;
    private String id;
    private String title;
    private String presentationMode;
    private boolean opened;
    private boolean wasRead;
    private Asset assetContent;

    private String imagePath;

    public String getAuthor() {
        return author;
    }
    public Date getCreationDate() {
        return creationDate;
    }

    private String avatarPath;

    /**
     * The asset and its custom1, custom2, custom9, custom10 and custom11 fields must be non-null,
     * or replaceAll throws. replaceAll drops every occurrence of the label, not just a leading
     * one, and trim then cuts the space after it, so "Subject:  Weekly update" gives "Weekly
     * update".
     */
    public static Messages create(Asset asset, boolean wasRead) {
        Messages messages = new Messages();
        messages.assetContent = asset;
        messages.wasRead = wasRead;

        messages.id = asset.assetId;

        // custom fields carry a label prefix that is stripped off
        messages.body = asset.custom2.replaceAll(BODY, "").trim();
        messages.title = asset.custom1.replaceAll(SUBJECT, "").trim();
        messages.presentationMode = asset.custom9.replaceAll(PRESENTATION_MODE, "").trim();

        messages.avatarPath = asset.custom11.replaceAll(AVATAR, "").trim();
        messages.imagePath = asset.contentPath;
        messages.author=asset.custom10.replaceAll(AUTHOR,"").trim();
        messages.creationDate=asset.creationDate;

        return messages;
    }

    public Asset getContent() {
        return this.assetContent;
    }
    public boolean isReading() {
        return reading;
    }

    public void setReading(boolean reading) {
        this.reading = reading;
    }

    private boolean reading;

}
