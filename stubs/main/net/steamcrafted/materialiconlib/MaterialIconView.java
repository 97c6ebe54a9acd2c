package net.steamcrafted.materialiconlib;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Stand-in for materialiconlib's MaterialIconView (the library is not served by any registry
 * here): an image view showing the drawable its layout gives it.
 */
public class MaterialIconView extends AppCompatImageView {
    public MaterialIconView(Context context) {
        super(context);
    }

    /**
     * The library draws the icon named in attrs; this stub ignores those attributes.
     */
    public MaterialIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
