/*
 * A mutable, public-field record for one category row, holding its level, id, name and open and
 * selected flags. toString returns only the name.
 */
package com.nordenia.stencil.lib.core.resources.entity;

public class CategoryNode {
    public int level;
    public boolean paint;
    public int hasChild;
    public String id;
    public boolean isOpened;
    public String name;
    public boolean isSelected = false;

    @Override
    public String toString() {
        return name;
    }
}
