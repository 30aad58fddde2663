package com.calsanor.lib.segment;

import android.content.Context;
import android.util.AttributeSet;

import info.hoang8f.android.segmented.SegmentedGroup;

/**
 * Stand-in for a segmented-control library's radio group: the app's name for it, handing on to
 * info.hoang8f's SegmentedGroup (a RadioGroup drawn as joined segments).
 */
public class SegmentedRadioGroup extends SegmentedGroup {
    public SegmentedRadioGroup(Context context) {
        super(context);
    }

    public SegmentedRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
