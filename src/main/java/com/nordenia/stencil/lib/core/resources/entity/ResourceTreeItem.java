/*
 * One entry in a resource tree, holding an ItemType along with category and resource references.
 * The copy constructor copies those three references as they are. toString returns the category's
 * hierarchy, so it throws when the category is null.
 */
package com.nordenia.stencil.lib.core.resources.entity;

import com.nordenia.stencil.lib.core.resources.ItemType;

public class ResourceTreeItem {

    public ItemType type;

    public Category category;

    public Resource resource;

    public ResourceTreeItem() {
    }

    public ResourceTreeItem(ResourceTreeItem item) {
        this.type = item.type;
        this.category = item.category;
        this.resource = item.resource;
    }

    @Override
    public String toString() {
        return category.getHierarchy();
    }
}
