/*
 * Derives a feed id from a feed name by hashing it, checks a feed name or id against a subscribed
 * list, and flattens a feed entry's asset into ContentValues keyed by column name. name2Id relies
 * on byteArrayToLong to build a UUID from the hash. The other methods are independent scans or
 * field copies.
 */
package com.nordenia.stencil.lib.core.utils;

import android.content.ContentValues;

import com.nordenia.leaplibrary.feeding.api.vo.AssetContentVO;
import com.nordenia.leaplibrary.feeding.api.vo.FeedVO;
import com.nordenia.leaplibrary.feeding.api.vo.FeedVOList;
import com.nordenia.leaplibrary.litecontent.api.vo.FeedEntryLiteContentMVO;

import java.util.UUID;

import org.bouncycastle.crypto.digests.MD5Digest;

public class FeedUtil {
    public static String name2Id(String feedName){
        // getBytes uses the platform default charset, so the derived id for a non-ASCII name
        // depends on that charset.
        byte[] originalBytes = feedName.getBytes();
        byte[] md5Bytes = new byte[16];
        byte[] hByte = new byte[8];
        byte[] lByte = new byte[8];
        MD5Digest digester = new MD5Digest();
        digester.update(originalBytes, 0, originalBytes.length);
        digester.doFinal(md5Bytes, 0);

        System.arraycopy(md5Bytes, 0, hByte, 0, 8);
        System.arraycopy(md5Bytes, 8, lByte, 0, 8);
        // The 16 MD5 bytes are split into two big-endian longs, so the UUID string prints the hash
        // bytes in their original order.
        UUID mostSigBits = new UUID(byteArrayToLong(hByte), byteArrayToLong(lByte));
        String uuidString = mostSigBits.toString();

        String temp;
        // Reverses the byte order within each of the first three hyphen groups and leaves the rest
        // unchanged, so "00112233-4455-6677-..." becomes "33221100-5544-7766-...".
        temp = uuidString.substring(6,8)+uuidString.substring(4,6)+uuidString.substring(2,4)+uuidString.substring(0,2);
        temp += uuidString.substring(8,9);
        temp += uuidString.substring(11,13)+uuidString.substring(9,11);
        temp += uuidString.substring(13,14);
        temp += uuidString.substring(16,18)+uuidString.substring(14,16);
        temp += uuidString.substring(18);

        return temp;
    }

    private static long byteArrayToLong(byte[] b) {
        long m = 0;
        // Each pass shifts the earlier bytes up by 8 bits and fills the freed low byte. Masking
        // with 0xff stops negative bytes from sign-extending, so bytes 01 to 08 give
        // 0x0102030405060708.
        for (int i = 0; i < 8; i++) {
            m <<= 8;
                m ^= (long)b[i] & 0xff;
        }
        return m;
    }

    public static boolean isFeedNameSubscribed(String feedName, FeedVOList feedSubscribedList){
        // Returns on the first match. A null feedName throws NullPointerException, and an empty
        // list gives false.
        for (FeedVO feedSubscribed:feedSubscribedList){
            if(feedName.equals(feedSubscribed.getName())){
                return true;
            }
        }
        return false;
    }

    public static boolean isFeedIdSubscribed(String idFeed, FeedVOList feedSubscribedList){
        // Same scan as isFeedNameSubscribed, but it compares against getIdFeed.
        for (FeedVO feedSubscribed:feedSubscribedList){
            if(idFeed.equals(feedSubscribed.getIdFeed())){
                return true;
            }
        }
        return false;
    }

    public static ContentValues loadAsset(FeedEntryLiteContentMVO feedEntry, int operationType){
        ContentValues result = new ContentValues();
        AssetContentVO assetContentVO = feedEntry.getDocumentContent();

        StringBuilder acl = new StringBuilder();
        // Every entry is followed by ';', so ["a","b"] gives "a;b;" and an empty list gives "".
        for(String ACL:assetContentVO.getAcl()){
            acl.append(ACL).append(';');
        }

        StringBuilder clearences = new StringBuilder();
        for(String clearence:assetContentVO.getClearances()){
            clearences.append(clearence).append(';');
        }

        ContentValues valuse = new ContentValues();
        valuse.put("feedid", feedEntry.getFeedId());
        valuse.put("assetid", assetContentVO.getAssetId());
        valuse.put("assetname", assetContentVO.getName());
        valuse.put("acl", acl.toString());
        valuse.put("clearences", clearences.toString());
        valuse.put("custom1", assetContentVO.getCustom1());
        valuse.put("custom2", assetContentVO.getCustom2());
        valuse.put("custom3", assetContentVO.getCustom3());
        valuse.put("custom4", assetContentVO.getCustom4());
        valuse.put("custom5", assetContentVO.getCustom5());
        valuse.put("custom6", assetContentVO.getCustom6());
        valuse.put("custom7", assetContentVO.getCustom7());
        valuse.put("custom8", assetContentVO.getCustom8());
        valuse.put("custom9", assetContentVO.getCustom9());
        valuse.put("custom10", assetContentVO.getCustom10());
        valuse.put("custom11", assetContentVO.getCustom11());
        valuse.put("custom12", assetContentVO.getCustom12());
        valuse.put("custom13", assetContentVO.getCustom13());
        // Dates are stored as epoch milliseconds.
        valuse.put("creationdate", assetContentVO.getCreationDate().getTime());
        valuse.put("updateat", assetContentVO.getUpdateAt().getTime());
        valuse.put("category", assetContentVO.getCategory());

        // Metadata-only operations leave contentpath out of the returned values.
        if(operationType != AssetContentVO.ACTION_METADATA) {
            valuse.put("contentpath", assetContentVO.getContentPath());
        }
        return valuse;
    }
}
