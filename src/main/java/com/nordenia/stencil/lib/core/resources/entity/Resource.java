/*
 * Wraps an Asset with its Type, a read flag and a category name, and works out the file path and
 * the preview image path once, when the resource is created. The two factory methods differ only
 * when the asset has no content path: one then uses the caller's preview path for both paths, the
 * other uses empty strings. The associated flag depends only on whether custom3 starts with
 * "SKU:". getDate prefers the update time and falls back to the creation time.
 */
package com.nordenia.stencil.lib.core.resources.entity;

import com.nordenia.stencil.lib.core.assets.entity.Asset;
import com.nordenia.stencil.lib.core.resources.Type;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Resource {

    private Type type;

    private Asset asset;

    private boolean wasRead;

    private String previewImagePath;

    private String filePath;

    private boolean isAssociated;

    private String categoryName;

    public static Resource create(Type type, Asset asset, boolean wasRead, String categoryName, String previewImagePath) {
        Resource result = new Resource();
        result.type = type;
        result.asset = asset;
        result.wasRead = wasRead;
        String filename = asset.assetname;
        // When there is no content path, the given preview path is used as the file path too.
        if(asset.contentPath == null){
            result.previewImagePath = previewImagePath;
            result.filePath = previewImagePath;
        } else {
            // Only the first occurrence of the asset name in the path is replaced, and both sides
            // are quoted so the name is matched literally. For example, "/data/report.pdf" with
            // the name "report.pdf" becomes "/data/--T--report.jpglf". If the name does not appear
            // in the path, the path stays unchanged.
            result.previewImagePath = asset.contentPath.replaceFirst(Pattern.quote(filename), Matcher.quoteReplacement(getPreviewFilename(filename)));
            result.filePath = asset.contentPath;
        }

        // custom3 must not be null, or this throws.
        result.isAssociated = asset.custom3.startsWith("SKU:");
        result.categoryName = categoryName;
        return result;
    }

    public static Resource create(Type type, Asset asset, boolean wasRead, String categoryName) {
        Resource result = new Resource();
        result.type = type;
        result.asset = asset;
        result.wasRead = wasRead;
        String filename = asset.assetname;
        if(asset.contentPath == null){
            result.previewImagePath = "";
            result.filePath = "";
        } else {
            result.previewImagePath = asset.contentPath.replaceFirst(Pattern.quote(filename), Matcher.quoteReplacement(getPreviewFilename(filename)));
            result.filePath = asset.contentPath;
        }

        result.isAssociated = asset.custom3.startsWith("SKU:");
        result.categoryName = categoryName;
        return result;
    }

    /**
     * Cuts off only the last extension. For example, "a.b.pdf" becomes "--T--a.b.jpglf", and a
     * name with no dot, such as "readme", keeps all of its characters: "--T--readme.jpglf".
     */
    private static String getPreviewFilename(String filename) {
        int index = filename.lastIndexOf('.');
        if (index < 0) {
            index = filename.length();
        }
        return "--T--"+filename.substring(0, index)+".jpglf";
    }

    public Type getType() {
        return type;
    }

    public Asset getContent() {
        return asset;
    }

    public boolean isReaded() {
        return wasRead;
    }

    public String getPreviewImagePath() {
        return previewImagePath;
    }

    public String getFilePath() {
        return filePath;
    }

    public long getDate() {
        // If both dates are null, this throws a NullPointerException.
        Date pub = asset.updateAt != null ? asset.updateAt : asset.creationDate;
        return pub.getTime();
    }

    public boolean isAssociated() {
        return isAssociated;
    }

    public String getCategoryName() {
        return categoryName;
    }
}
