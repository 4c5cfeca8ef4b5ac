/*
 * Deprecated class that declares no fields or methods.
 */
package com.nordenia.leaplibrary.feeding.impl;

@Deprecated
public class Downloader {
}
