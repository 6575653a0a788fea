/*
 * A SimpleAdapter for folder lists. The base class binds each row first; this adapter then limits
 * the name to two lines and shows the row map's optional number entry in parentheses.
 */
package app.callback;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.solmenix.archiveshot.R;

import java.util.List;
import java.util.Map;

public class FolderCountAdapter extends SimpleAdapter {
    public FolderCountAdapter(Context context, List<? extends Map<String, Object>> items, int layoutId,
                       String[] from, int[] to) {
        super(context, items, layoutId, from, to);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        TextView tv = view.findViewById(R.id.item_tv);
        tv.setMaxLines(2);
        TextView numberView = view.findViewById(R.id.item_number);

        // 附加数字（如子项数量）
        Map<String, Object> item = (Map<String, Object>) getItem(position);
        // The number entry must be an Integer or absent; a value of 7 shows as (7).
        Integer itemNumber = (Integer) item.get("number");
        if (itemNumber != null) {
            numberView.setText(String.format("(%d)", itemNumber));
        } else {
            // Cleared explicitly because a recycled row view would otherwise keep the previous
            // row's count.
            numberView.setText("");
        }
        return view;
    }
}
