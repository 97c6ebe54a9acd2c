package net.steamcrafted.materialiconlib;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Stand-in for materialiconlib's MaterialMenuInflater (the library is not served by any registry
 * here): inflates a menu resource and tints its items' icons with the default colour.
 */
public class MaterialMenuInflater {
    private final Context context;
    private int defaultColor = Color.BLACK;

    private MaterialMenuInflater(Context context) {
        this.context = context;
    }

    public static MaterialMenuInflater with(Context context) {
        return new MaterialMenuInflater(context);
    }

    public MaterialMenuInflater setDefaultColor(int color) {
        defaultColor = color;
        return this;
    }

    /**
     * Ignores materialIcon item attributes, which the library turns into icons.
     */
    public void inflate(int menuRes, Menu menu) {
        new MenuInflater(context).inflate(menuRes, menu);
        for (int i = 0; i < menu.size(); i++) {
            Drawable icon = menu.getItem(i).getIcon();
            if (icon != null)
                icon.mutate().setTint(defaultColor);
        }
    }
}
