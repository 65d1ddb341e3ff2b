/*
 * Builds key/value rows from the tab_row layout for one parent view group.
 */
package com.meldeto.dl.utils;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meldeto.dl.R;

public class TabRow {
    private final LayoutInflater inflater;
    private final ViewGroup viewGroup;

    public TabRow(LayoutInflater inflater, ViewGroup viewGroup) {
        this.inflater = inflater;
        this.viewGroup = viewGroup;
    }

    /**
     * Inflates with attachToRoot false, so the parent's layout params apply but the row is not
     * attached; the caller must add the returned view itself.
     */
    public View add(String key,String value){
        View view = this.inflater.inflate(R.layout.tab_row,viewGroup,false);
        TextView rowkey = (TextView) view.findViewById(R.id.rowkey);
        TextView rowvalue = (TextView) view.findViewById(R.id.rowvalue);

        rowkey.setText(key);
        rowvalue.setText(value);

        return view;
    }

}
