package com.nordenia.stencil.lib.core.resources.entity;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;

public class CategoryTree implements MutableTree<Category>, Serializable {

    private static final long serialVersionUID = 4812997626612863963L;

    final LinkedHashSet<Category> nodeList = new LinkedHashSet<Category>();

    public CategoryTree() {

    }

    public CategoryTree(Collection<Category> documentsTree) {
        this.nodeList.addAll(new LinkedHashSet<Category>(documentsTree));
    }

    public CategoryTree(CategoryTree documentsTree) {
        this(documentsTree.nodeList);
    }

    public int countNotReaded(String node) {
        int count = 0;
        for (Category n : nodeList) {

            if (node != null) {
                if (!n.getHierarchy().startsWith(node))
                    continue;
            }

            count += n.notRead;

        }
        return count;
    }

    public int resourcesCount(String node, String categoryId) {
        int count = 0;
        for (Category n : nodeList) {

            if (node != null) {
                if (!n.getHierarchy().startsWith(node) || !n.getId().equals(categoryId)) {
                    continue;
                }
            }
            if (n.resourcesCount() > 0) {
                count += n.resourcesCount();
            } else {

                List<Category> children = getChildren(n);
                for (Category cat : children) {
                    // a category without own resources takes its preview from a child
                    if (cat.getPreviewResource() != null)
                        n.setPreviewResource(cat.getPreviewResource());
                    // count the child's resources unless it is the node itself
                    if (!cat.getHierarchy().equals(node))
                        count += resourcesCount(cat.getHierarchy(), cat.getId());
                }
            }
        }
        return count;
    }

    public int countAll(String node) {
        int count = 0;
        boolean node_cnt = true;
        for (Category n : nodeList) {

            if (node != null) {
                if (!n.getHierarchy().startsWith(node)) {
                    continue;
                }
            }
            count++;

            if (node != null && n.resourcesCount() > 0) {
                node_cnt = false;
            }
        }
        return node_cnt ? 0 : count;
    }

    @Override
    public List<Category> getChildren(Category node) {

        List<Category> children = new LinkedList<Category>();
        if (node != null && nodeList.contains(node)) {
            int position = getHiereachyPosition(node.getHierarchy());
            for (Category n : nodeList) {
                if (n.getHierarchy().startsWith(node.getHierarchy())) {
                    if (getHiereachyPosition(n.getHierarchy()) == position + 1) {
                        children.add(n);
                    }
                }
            }
        }
        return children;
    }

    public int size() {
        return nodeList.size();
    }

    public int count() {
        return countNotReaded(null);
    }

    @Override
    public Category find(Category node) {
        for (Category category : nodeList) {
            if (node.getHierarchy().equals(category.getHierarchy())) return category;
        }
        return null;
    }

    private int getHiereachyPosition(String nodeHierarchy) {
        if (nodeHierarchy == null) return 0;
        return nodeHierarchy.replaceAll("[^\\.]", "").length();
    }

    @Override
    public List<Category> getRoots() {
        return null;
    }

    @Override
    public Category getParent(Category node) {
        return null;
    }

    @Override
    public boolean add(Category parent, Category node) {
        boolean added = nodeList.add(node);
        nodeList.add(parent);
        return added;
    }

    @Override
    public boolean remove(Category node, boolean cascade) {

        return false;
    }


    @Override
    public void clear() {
        nodeList.clear();
    }
}
