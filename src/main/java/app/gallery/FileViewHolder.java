/*
 * Holds the views of one file row, looked up once when the holder is created. The adapter
 * increments bindVersion each time it starts an asynchronous thumbnail load, and late results are
 * compared against it.
 */
package app.gallery;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solmenix.archiveshot.R;

public final class FileViewHolder extends RecyclerView.ViewHolder {
    public int bindVersion;
    public final CheckBox checkBox;
    public final ImageView icon;
    public final View itemLayout;
    public final TextView nameText;
    public final TextView countText;

    public FileViewHolder(View view) {
        super(view);
        this.checkBox = view.findViewById(R.id.itemCheckBox);
        this.icon = view.findViewById(R.id.item_icon);
        this.nameText = view.findViewById(R.id.item_tv);
        this.countText = view.findViewById(R.id.item_number);
        this.itemLayout = view.findViewById(R.id.layout_item);
    }
}
