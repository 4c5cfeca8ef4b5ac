package com.nordenia.testing;

import android.widget.Filter;

import org.robolectric.annotation.Implements;

/**
 * The host's Filter as a device has it. Robolectric's own shadow filters at once, on the caller's thread, and hands
 * the field's text (an Editable) to performFiltering; this shadow adds nothing, so Android's own Filter runs: the
 * text is handed on as a String, filtered on the filter's thread and published through the caller's looper.
 * Used with @Config(shadows = HostFilter.class).
 */
@Implements(Filter.class)
public class HostFilter {
}
