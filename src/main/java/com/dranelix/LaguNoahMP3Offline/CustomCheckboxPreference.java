/*
 * Shows a checkbox preference whose title may wrap onto several lines instead of being cut to one
 * line; it changes nothing else about the bound row.
 */
package com.dranelix.LaguNoahMP3Offline;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 *
 * Lets the title of a CheckBoxPreference wrap over several lines.
 *
 */
public class CustomCheckboxPreference extends CheckBoxPreference
{
    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context)
    {
        super(context);
    }

    /**
     * The standard binding runs first so the title view already holds its text; a layout with no
     * view under the title id is left exactly as bound.
     */
    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder)
    {
        super.onBindViewHolder(holder);
        TextView titleView = (TextView)holder.findViewById(android.R.id.title);
        if (titleView != null)
        {
            titleView.setSingleLine(false);
        }
    }

}
