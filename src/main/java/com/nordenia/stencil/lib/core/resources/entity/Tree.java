/*
 * A read-only tree of serializable nodes that can look up a node, its parent, its children and the
 * root nodes.
 */
package com.nordenia.stencil.lib.core.resources.entity;

import java.io.Serializable;
import java.util.List;

public interface Tree<N extends Serializable> extends Serializable {

    N find(N node);

    List<N> getChildren(N node);

    List<N> getRoots();

    N getParent(N node);

}
