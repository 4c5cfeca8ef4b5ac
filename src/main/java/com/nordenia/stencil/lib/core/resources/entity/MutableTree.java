/*
 * Extends Tree with adding a node under a parent, removing a node with or without its children,
 * and clearing all nodes.
 */
package com.nordenia.stencil.lib.core.resources.entity;

import java.io.Serializable;

public interface MutableTree<N extends Serializable> extends Tree<N> {

    boolean add(N parent, N node);

    boolean remove(N node, boolean children);

    void clear();

}
