/*
 * Represents one feed asset as a serializable record of public fields. It is either filled field
 * by field through create or copied from a feeding-library AssetContentVO by getAsset. getAsset
 * flattens the value object's ACL and clearance arrays into single semicolon-terminated strings
 * before handing every value to create. Callers that need the individual entries must split on ';'
 * and drop the trailing empty piece.
 */
package com.nordenia.stencil.lib.core.assets.entity;

import com.nordenia.leaplibrary.feeding.api.vo.AssetContentVO;

import java.io.Serializable;
import java.util.Date;

public class Asset implements Serializable {

    /**
     * Kept fixed so instances serialized with this id can be read back; changing it makes those
     * stored instances incompatible.
     */
    private static final long serialVersionUID = 1L;
    public String feedId;
    public String assetId;
    public String assetname;
    /**
     * When built by getAsset, this holds the ACL entries joined as "a;b;", with a trailing
     * separator.
     */
    public String acl;
    public String clearences;
    public String contentPath;
    public String custom1;
    public String custom2;
    public String custom3;
    public String custom4;
    public String custom5;
    public String custom6;
    public String custom7;
    public String custom8;
    public String custom9;
    public String custom10;
    public String custom11;
    public String custom12;
    public String custom13;
    public Date creationDate;
    public Date updateAt;
    public String category;

    public Asset() {

    }

    /**
     * Plain positional factory that assigns each argument to its field without checks; many
     * adjacent String parameters mean a swapped pair still compiles.
     */
    public static Asset create(String feedId, String assetId, String assetname, String acl,
            String clearences, String contentPath, String custom1, String custom2, String custom3,
            String custom4, String custom5, String custom6, String custom7, String custom8,
            String custom9, String custom10, String custom11, String custom12, String custom13,
            Date creationDate, Date updateAt, String category) {
        final Asset asset = new Asset();
        asset.feedId = feedId;
        asset.assetId = assetId;
        asset.assetname = assetname;
        asset.acl = acl;
        asset.clearences = clearences;
        asset.contentPath = contentPath;
        asset.custom1 = custom1;
        asset.custom2 = custom2;
        asset.custom3 = custom3;
        asset.custom4 = custom4;
        asset.custom5 = custom5;
        asset.custom6 = custom6;
        asset.custom7 = custom7;
        asset.custom8 = custom8;
        asset.custom9 = custom9;
        asset.custom10 = custom10;
        asset.custom11 = custom11;
        asset.custom12 = custom12;
        asset.custom13 = custom13;
        asset.creationDate = creationDate;
        asset.updateAt = updateAt;
        asset.category = category;
        return asset;
    }

    public static Asset getAsset(final String feedId, final AssetContentVO assetContentVO) {
        final String[] acls = assetContentVO.getAcl();
        String acl = "";
        final String[] clearanceList = assetContentVO.getClearances();
        String clearances = "";
        // Each entry gets a trailing ';', so {"admin","user"} becomes "admin;user;" and an empty
        // array leaves the empty string.
        for (int i = 0; i < acls.length; i++) {
            acl = acl + acls[i] + ";";
        }
        // Clearances are joined the same way, giving the same trailing ';' form as the ACL string.
        for (int i = 0; i < clearanceList.length; i++) {
            clearances = clearances + clearanceList[i] + ";";
        }
        Asset asset = Asset.create(feedId, assetContentVO.getAssetId(), assetContentVO.getName(),
                acl, clearances, assetContentVO.getContentPath(), assetContentVO.getCustom1(),
                assetContentVO.getCustom2(), assetContentVO.getCustom3(),
                assetContentVO.getCustom4(), assetContentVO.getCustom5(),
                assetContentVO.getCustom6(), assetContentVO.getCustom7(),
                assetContentVO.getCustom8(), assetContentVO.getCustom9(),
                assetContentVO.getCustom10(), assetContentVO.getCustom11(),
                assetContentVO.getCustom12(), assetContentVO.getCustom13(),
                assetContentVO.getCreationDate(), assetContentVO.getUpdateAt(),
                assetContentVO.getCategory());
        return asset;
    }
}
