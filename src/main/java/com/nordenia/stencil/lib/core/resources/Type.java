/*
 * Lists the resource kinds that queries and observer registrations in ResourcesService are keyed
 * by.
 */
package com.nordenia.stencil.lib.core.resources;

public enum Type {
    DOCUMENT, VIDEO, DOCUMENT_AND_VIDEO
}
