package com.nordenia.stencil.lib.core.resources.entity;

import com.nordenia.stencil.lib.core.resources.Type;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Category implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<Resource> resources = new ArrayList<Resource>();

    private boolean allResourcesAreReaded = true;

    private String id;

    private String name;

    private String hierarchy;

    public Type type;

    public int notRead;

    private Resource previewResource;

    private String path;

    public void setPreviewResource(Resource previewResource) {
        this.previewResource = previewResource;
    }

    public String getPath() {
        return path;
    }

    public void setPath(final String path) {
        this.path = path;
    }

    private Category() {
    }

    public Category(Category category) {
        this.id = category.id;
        this.name = category.name;
        this.hierarchy = category.hierarchy;
        this.type = category.type;
        this.resources.addAll(category.resources);
        this.notRead = category.notRead;
    }

    public static Category create(String id, String name, String hierarchy) {
        Category result = new Category();
        result.id = id;
        result.name = name;
        result.hierarchy = hierarchy;
        return result;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getHierarchy() {
        return hierarchy;
    }

    public void add(Resource resource) {

        if (!resource.isReaded()) notRead++;

        allResourcesAreReaded &= resource.isReaded();

        resources.add(resource);

        Collections.sort(resources, ResourceComparator.comparator);
    }

    public int resourcesCount() {
        return resources.size();
    }

    public void setReaded(boolean visualizado) {
        allResourcesAreReaded = visualizado;
    }

    public List<Resource> getResources() {
        return Collections.unmodifiableList(resources);
    }

    public boolean isReaded() {
        return allResourcesAreReaded ;
    }

    public Resource getPreviewResource() {
        return resources.size() > 0 ? resources.get(resources.size() - 1) : previewResource;
    }

    @Override
    public String toString() {
        return name;
    }


    @Override
    public int hashCode() {
        return hierarchy.hashCode();
    }
}
