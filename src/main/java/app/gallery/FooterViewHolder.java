package app.gallery;

import android.view.View;

import androidx.recyclerview.widget.u1_2;

/**
 * Holder for the rewarded-ad footer row; has no fields.
 */
public final class FooterViewHolder extends u1_2 {
    public FooterViewHolder(View view) {
        super(view);
    }
}
