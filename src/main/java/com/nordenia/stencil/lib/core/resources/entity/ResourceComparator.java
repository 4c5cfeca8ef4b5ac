/*
 * Orders resources by the asset's custom13 value when both have one. A resource with a custom13
 * value comes before one without it. When neither has one, the order falls back to the asset name.
 * All of these comparisons are case-sensitive String.compareTo.
 */
package com.nordenia.stencil.lib.core.resources.entity;

import java.util.Comparator;

public class ResourceComparator implements Comparator<Resource> {

    public static final ResourceComparator comparator = new ResourceComparator();

    @Override

    public int compare(Resource a, Resource b) {

        if (a.getContent().custom13 != null&& b.getContent().custom13 != null) {
            return a.getContent().custom13.compareTo(b.getContent().custom13);
        } else if (a.getContent().custom13 != null) {
            return -1;
        } else if (b.getContent().custom13 != null) {
            return 1;
        } else
            return a.getContent().assetname.compareTo(b.getContent().assetname);
    }
}
