/*
 * Sorts categories by name with String.compareTo, which is case-sensitive and throws on a null
 * name. A single shared instance is provided.
 */
package com.nordenia.stencil.lib.core.resources.entity;

import java.util.Comparator;

public class CategoryComparator implements Comparator<Category> {

    public static final CategoryComparator comparator = new CategoryComparator();

    @Override
    public int compare(Category lhs, Category rhs) {
        return lhs.getName().compareTo(rhs.getName());
    }
}
