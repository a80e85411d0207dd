/*
 * Shows a row of icon buttons in the bar inherited from ColorBarLayout, or exposes the same
 * entries as options menu items instead. Items are staged with clearItems and addItem, then
 * buildTabs swaps them in and creates one clickable ImageView per item with dividers between them.
 * A click maps the view id back to an index, updates the highlight in selectable mode and calls
 * the activity's toolbar function. The bar is visible only when requested and menu mode is off.
 */
package com.prisavik.ucang;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.InputStream;
import java.util.ArrayList;

public class TabBar extends ColorBarLayout implements View.OnClickListener {

  /**
   * Staging list for addItem; it starts null, so clearItems must run first.
   */
  ArrayList pendingItems;
  ArrayList items;  // array of TabItem
  ImageView[] tabViews;
  View[] separators;
  /**
   * Ids start at 1000, so a view id minus 1000 is its item index.
   */
  int nextViewId;
  int mode = 1;   // 1=normal, 2=selectable
  int selectedIndex = 0;
  Drawable selectedBackground, pressedBackground;
  /**
   * True when tabs appear as the bar rather than in the options menu.
   */
  boolean menuHidden;
  /**
   * Last visibility the caller asked for, kept so setMenu can re-apply it.
   */
  boolean visible2;
  int itemHeight, padding;

  static class TabItem
  {
    String label;
    String iconName;
    int type;
  }

  /**
   * Gives one button a state list: pressed and focused use the pressed gradient, otherwise the
   * selected gradient in mode 2 for the selected index or the bar's own background; out-of-range
   * indices are ignored.
   */
  private void setButtonBackground(int index) {
    if (index < 0 || index >= tabViews.length) return;
    View v = tabViews[index];
    boolean selected = mode == 2 && index == selectedIndex;

    StateListDrawable drawable = new StateListDrawable();
    drawable.addState(new int[]{android.R.attr.state_pressed}, pressedBackground);
    drawable.addState(new int[]{android.R.attr.state_focused}, pressedBackground);

    // An empty state set matches every state, so it must be added last as the fallback.
    drawable.addState(new int[0], selected ? selectedBackground : bar.getBackground());
    v.setBackground(drawable);
  }


  public TabBar(wrapper parentActivity) {
    super(parentActivity, true, false);

    final int density = wrapper.metrics.densityDpi;
    // Converts dp to pixels: at 320 dpi the height is 84 px and the padding 16 px.
    itemHeight = 42 * density / 160;
    padding = 8 * density / 160;

    pressedBackground = ColorBarLayout.createGradient(0x00EF5921, 0x00FFA85B, 10, itemHeight);
    selectedBackground = ColorBarLayout.createGradient(0x00888888, 0x00EEEEEE, 10, itemHeight);

  }

  @Override
  public boolean setShown(boolean shown) {
    visible2 = shown;
    // setShown(true) with menuHidden false still keeps the bar hidden, because the tabs then live
    // in the menu.
    return super.setShown(shown && menuHidden);
  }

  public boolean populateMenu(Menu menu) {
    if (items==null || items.size()==0) return false;
    // Fills the menu only in menu mode while the bar is requested visible; otherwise it returns
    // false and leaves the menu untouched.
    if (menuHidden || !visible2) return false;

    menu.clear();
    String packageName = activity.getPackageName();
    Resources resources = activity.getResources();

    for (int i=0; i<items.size(); i++)
    {
      TabItem item = (TabItem) items.get(i);

      boolean hasImage = item.iconName != null && item.iconName.length() > 0;

      String text = item.label;
      // Without a label the icon name, or else the index, becomes the title.
      if (text==null || text.length()==0)
        text = hasImage ? item.iconName : String.valueOf(i);

      MenuItem menuItem = menu.add(0, i+1000, 0, text);

      if (item.iconName != null && item.iconName.length() > 0)
      {
        try {
          // Looks up a drawable resource named mn_ plus the icon name; 0 means none exists.
          int identifier = resources.getIdentifier(packageName + ":drawable/mn_" + item.iconName, null, null);
          if (identifier != 0) {
            Drawable drawable = resources.getDrawable(identifier, null);
            if (drawable != null)
              menuItem.setIcon(drawable);
          }
        } catch(Exception e)
        {
          Log.e("prisavik", e.toString());
        }
      }
    }
    return true;
  }

  void addItem(String label, String icon, int type) {
    TabItem item = new TabItem();
    item.label = label;
    item.iconName = icon;
    item.type = type;
    pendingItems.add(item);
  }

  void clearItems() {
    pendingItems = new ArrayList<TabItem>();
  }

  void buildTabs(String icon, int mode) {
    bar.removeAllViews();
    nextViewId = 1000;
    items = pendingItems;
    this.mode = mode;

    int tabCount = items.size();

    // With zero items no separators array is made, and none is needed since the loop does not run.
    if (tabCount > 0)
      separators = new View[tabCount-1];

    tabViews = new ImageView[tabCount];

    for (int i=0; i<tabCount; i++)
    {

      if (i > 0)
        separators[i-1] = ColorBarLayout.createDivider(bar, activity, false);

      TabItem item = (TabItem)items.get(i);
      ImageView view = new ImageView(activity);
      tabViews[i] = view;

      // Weight 1 on every tab splits the bar width evenly.
      view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight, 1));

      view.setPadding(padding, padding, padding, padding);
      view.setClickable(true); view.setFocusable(true);
      view.setId(nextViewId++);
      view.setOnClickListener(this);

      // Depends on tabViews[i] being assigned just above.
      setButtonBackground(i);

      if (item.iconName != null && item.iconName.length() > 0) {
        // Tab icons are PNG files under www/ in assets, unlike menu icons, which are resources.
        String fn = "www/" + item.iconName + ".png";
        try (InputStream in = activity.getAssets().open(fn)) {
          view.setImageDrawable(Drawable.createFromStream(in, fn));
        } catch (Exception e) {
          Log.e("prisavik", e.toString());
        }
      }

      bar.addView(view);


    }


  }

  @Override
  public void onClick(View view) {
    int id = view.getId();
    // Ignores ids outside the range handed out by the latest buildTabs.
    if (id>=1000 && id<nextViewId)
    {
      int index = id - 1000;
      setSelected(index);
      activity.invokeToolBarFunc(index);
    }
  }

  public void setMenu(boolean visible) {
    menuHidden = !visible;
    setShown(visible2); // re-apply visibility with the new menu mode
  }

  /**
   * Acts only in selectable mode when the index changes, repainting just the old and the new
   * button.
   */
  public void setSelected(int selected) {
    if (mode != 2) return;
    if (selectedIndex == selected) return;
    int prevSelectedIndex = selectedIndex;
    selectedIndex = selected;

    setButtonBackground(prevSelectedIndex);
    setButtonBackground(selected);
  }
}
