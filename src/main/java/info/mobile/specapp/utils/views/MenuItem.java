/*
 * Builds a menu row that inflates the menu_item layout into itself and fills in its icon and
 * title. When inflated from XML, it first reads the MenuItemCustom attributes into fields and then
 * inflates. When built in code, it keeps the empty title and no icon.
 */
package info.mobile.specapp.utils.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import info.mobile.specapp.R;

public class MenuItem extends LinearLayout {

    private String titleText = "";
    private Drawable icon = null;
    public boolean disabled;

    public MenuItem(Context context) {
        super(context);
        initView(context);

    }

    public MenuItem(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray aArr = context.obtainStyledAttributes(attrs, R.styleable.MenuItemCustom);
        try {
            int indexCount = aArr.getIndexCount();
            for (int i = 0; i < indexCount; i++) {
                int attr = aArr.getIndex(i);
                // attribute 1 holds the title, attribute 0 the icon
                if (attr == 1) {
                    titleText = aArr.getString(attr);
                } else if (attr == 0) {
                    icon = aArr.getDrawable(i);
                }
            }
        } finally {
            // Recycling in finally returns the TypedArray even if reading an attribute throws.
            aArr.recycle();
        }

        // Must run after the loop, because initView copies titleText and icon into the inflated
        // children.
        initView(context);
    }

    public void setDisabled(){
        TextView titleTextView = (TextView) findViewById(R.id.menu_item_text);
        // Hides the title by colouring it with the transparent colour resource; only the title
        // colour changes and the icon is left as it is.
        titleTextView.setTextColor(getResources().getColor(R.color.transparent));
    }

    private void initView(Context context) {
        // Inflating with this as root attaches the layout's views as children of this
        // LinearLayout, so the lookups below find them inside this row.
        View view = inflate(context, R.layout.menu_item, this);
        ImageView iconView = (ImageView) view.findViewById(R.id.menu_item_icon);
        if (icon != null) {
            iconView.setImageDrawable(icon);
        }
        TextView titleTextView = (TextView) view.findViewById(R.id.menu_item_text);
        titleTextView.setText(titleText);
    }

}
