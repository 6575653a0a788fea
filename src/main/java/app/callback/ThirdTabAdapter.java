/*
 * Row adapter for the third tab's folder list. SimpleAdapter binds the mapped fields first. Each
 * row then gets a check box shown only in selection mode, a two-line name, an optional count in
 * parentheses, and an icon chosen by folder level. In selection mode it attaches fresh listeners:
 * check box taps are recorded in the row map, taps on the icon or row toggle the box, and checked
 * changes go with the row map to FolderSelectListener.
 */
package app.callback;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.solmenix.archiveshot.R;

import app.gallery.FolderSelectListener;

import fragment.TabThirdFragment;

import java.util.ArrayList;
import java.util.Map;

public class ThirdTabAdapter
extends SimpleAdapter {
    public final TabThirdFragment fragment;

    public ThirdTabAdapter(TabThirdFragment tabThirdFragment, Context context, ArrayList<? extends Map<String, Object>> items, int resource, String[] from, int[] to) {
        super(context, items, resource, from, to);
        this.fragment = tabThirdFragment;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        TextView textView = view.findViewById(R.id.item_tv);
        CheckBox checkBox = view.findViewById(R.id.itemCheckBox);
        ImageView imageView = view.findViewById(R.id.item_icon);

        // Visibility is set on every bind because row views are recycled across mode changes.
        if (this.fragment.selectMode.booleanValue()) {
            checkBox.setVisibility(View.VISIBLE);
        } else {
            checkBox.setVisibility(View.GONE);
        }

        textView.setMaxLines(2);
        TextView numberView = view.findViewById(R.id.item_number);
        Map<String, Object> map = (Map<String, Object>) this.getItem(position);
        Integer number = (Integer)map.get("number");
        if (number != null) {
            numberView.setText(String.format("(%d)", number));
        } else {
            // Cleared so a recycled view does not keep the previous row's count.
            numberView.setText("");
        }
        // Listeners are created on each bind so they carry this row's position and map, which
        // change when a view is recycled.
        if (this.fragment.selectMode.booleanValue()) {
            checkBox.setOnClickListener(new CheckBoxClickListener(this, position));
            imageView.setOnClickListener(new RowClickListener(this, checkBox, 0));
            view.findViewById(R.id.layout_item).setOnClickListener(new RowClickListener(this, checkBox, 1));
            checkBox.setOnCheckedChangeListener(new FolderSelectListener(1, this, map));
        }
        // Level 0 rows use the archives icon; every other level uses the folder icon.
        if (this.fragment.folderLevel == 0) {
            imageView.setImageResource(R.mipmap.ic_archives);
            return view;
        }
        imageView.setImageResource(R.mipmap.bg_folder);
        return view;
    }
}
