/*
 * Forwards a list item click to one of three screens chosen by kind, passing the data, button and
 * extra captured at construction plus all four click arguments. Kind 0 targets CameraSetting and
 * any kind above 1 targets WatermarkSettings, both given an ArrayList and a PopupWindow. Kind 1
 * targets CameraxPhotoActivity with a String and a ListView.
 */
package com.solmenix.archiveshot;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.appcompat.app.AppCompatActivity;

import java.io.Serializable;
import java.util.ArrayList;

/** Merged AdapterView.OnItemClickListener lambda implementations, selected by kind. */
public final class ItemClickDispatcher implements AdapterView.OnItemClickListener {
    public final int kind;
    public final AppCompatActivity activity;
    public final Serializable data;
    public final Button button;
    /**
     * Typed as Object since it is a PopupWindow or a ListView depending on kind.
     */
    public final Object extra;

    public ItemClickDispatcher(AppCompatActivity activity, Serializable data, Button button, Object extra, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.data = data;
        this.button = button;
        this.extra = extra;
    }

    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id) {
        switch (kind) {
        case 0:
            ((CameraSetting) activity).onPopupItemClick( (ArrayList) data, this.button, (PopupWindow) extra, parent, view, position, id); return;
        case 1:
            ((CameraxPhotoActivity) activity).onFolderItemClick( (String) data, this.button, (ListView) extra, parent, view, position, id); return;
        default:
            ((WatermarkSettings) activity).onPopupItemSelected( (ArrayList) data, this.button, (PopupWindow) extra, parent, view, position, id); return;
        }
    }
}
