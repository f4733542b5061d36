/*
 * Shows the top-level dashboard as a DashboardActivity whose layout, decoration, ads and toolbar
 * settings are constants handed to the superclass. DashboardAdapter receives this activity as both
 * click listener and binding provider. A click maps the item's adapter position onto the
 * activity_000_classes array and opens that class name through ActivityNavigator. When
 * transitionsEnabled is set, the clicked item's views first get per-item transition names. They
 * are then paired with target names picked from the app bar layout in the target class's theme.
 */
package com.jalrivel.app043;

import android.content.Context;
import android.content.Intent;
import android.databinding.ViewDataBinding;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalrivel.app043.databinding.ItemDashboardBinding;

import java.util.ArrayList;
import java.util.List;

public class Dashboard_000 extends DashboardActivity implements DashboardItemListener, ItemBindingProvider {

/**
 * Because this is true, isParentReachable always returns false.
 */
private static final boolean ROOT_DASHBOARD = true;
private static ItemBindingUtils itemBindingUtils;
private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

private boolean titleShown = true;
private boolean adsShown = true;

@Override protected String getActivityTypeForAnalytics() { return "Dashboard"; }
@Override protected int getBackgroundImageDrawableId() { return 0 ; }
@Override protected boolean getBackgroundImageEnabled() { return false; }
@Override protected float getDecorationSize() { return 4f; }
@Override protected int getDecorationType() { return 1; }
@Override protected boolean getHandleCustomWindowColor() { return false; }
@Override protected boolean getLayoutMatchNaturalSpanSize() { return true; }
@Override protected int getLayoutMaxSpansLandscape() { return 5; }
@Override protected float getLayoutMaxSpanSize() { return 0f; }
@Override protected int getLayoutMaxSpansPortrait() { return 4; }
@Override protected int getLayoutColumns() { return 4; }
@Override protected int getLayoutMinSpans() { return 4; }
@Override protected float getLayoutMinSpanSize() { return 180f; }
@Override protected int getLayoutStyle() { return 0; }
@Override protected boolean getShowAdsOnDashboard() { return true; }
@Override protected boolean isHiddenActivity() { return false; }
@Override protected boolean isDetailActivity() { return false; }
@Override protected boolean isRootDashboard() { return ROOT_DASHBOARD; }
/**
 * The false left operand short-circuits the &&, so navigationHelper.isReachable is never called
 * here.
 */
@Override protected boolean isParentReachable() { return !isRootDashboard() && navigationHelper.isReachable(this, "material"); }
@Override protected boolean isShareActionEnabled() { return true; }
@Override protected boolean isToolbarEnabled() { return true; }
@Override protected String getActivityTitleForAnalytics() { return getString(R.string.Dashboard_000_activity_title); }

/**
 * Both methods read the same array, so the parent list equals this dashboard's own item classes,
 * indexed by the position used in onItemClick.
 */
@Override public String[] getClassNamesArray(Context context) {
    return context.getResources().getStringArray(R.array.activity_000_classes);
}
@Override public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
}

@Override protected void setContentView() {
    setContentView(R.layout.material_dashboard_vertical_main);
}

@Override protected DashboardAdapter createAdapter() {
    return new DashboardAdapter(this, this, "16:9");
}

@Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Dashboard_000_activity_title);
}

/**
 * One instance lives in a static field, created on the first call and then shared by every
 * dashboard instance.
 */
@Override public ItemBindingHelper getItemBindingUtils() {
    if (itemBindingUtils == null) itemBindingUtils = new ItemBindingUtils();
    return itemBindingUtils;
}

public Class<ItemDashboardBinding> getItemBindingClass() { return ItemDashboardBinding.class; }
/**
 * Class.cast passes null through and throws ClassCastException for any other binding type.
 */
public ItemDashboardBinding getBinding(ViewDataBinding viewBinding) throws ClassCastException {
    return ItemDashboardBinding.class.cast(viewBinding);
}

/**
 * FLAG_ACTIVITY_CLEAR_TOP brings an existing instance in the task forward and finishes the
 * activities above it, instead of stacking another dashboard.
 */
public static Intent createIntent(Context context) {
    Intent intent = new Intent(context, Dashboard_000.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    return intent;
}

@Override public void onItemClick(View v, ItemViewHolder holder) {
    onItemClick(v, holder.getAdapterPosition(), holder.getItemId(), holder.binding);
}
public void onItemClick(View v, int position, long itemId, ViewDataBinding item) {

    String[] itemClasses = getResources().getStringArray(R.array.activity_000_classes);

    // A position past the end of the class list does nothing at all, not even the TransitionState
    // reset.
    if (position < itemClasses.length) {

        String itemClass = itemClasses[position];

        if (transitionsEnabled) {

            // decide on the transition based on the app bar layout of the target activity's theme
            boolean fixedHeightGridGuide = false;
            boolean imageMatchesBackground = false;

            // The transition is chosen from the target screen's theme: its app_bar_layout
            // attribute, as resolved by ThemeUtils for the target class.
            int appBarLayout = ThemeUtils.resolveAttr(ThemeUtils.getClassTheme(this, itemClass), R.attr.app_bar_layout);
            // For example, collapsing_app_bar_with_image sets only fixedHeightGridGuide, so the
            // title pairs with collapsing_toolbar and the image with activity_image unless its
            // drawable is a ColorDrawable; any other layout leaves both flags false.
            switch (appBarLayout) {
                case R.layout.collapsing_app_bar_no_image:
                    fixedHeightGridGuide = true;
                    imageMatchesBackground = true;
                    break;
                case R.layout.collapsing_app_bar_with_image:
                    fixedHeightGridGuide = true;
                    imageMatchesBackground = false;
                    break;
                case R.layout.standard_app_bar_no_image:
                    fixedHeightGridGuide = false;
                    imageMatchesBackground = true;
                    break;
                default:
                    break;
            }

            ItemDashboardBinding itemBinding = (ItemDashboardBinding) item;

            ConstraintLayout item_root = itemBinding.root;
            if (item_root != null) {
                // Suffixing the stable id keeps names unique per item, e.g. item id 7 gives
                // item_root_7 and item_image_7.
                ViewCompat.setTransitionName(item_root, "item_root_" + itemId);
            }

            TintableImageView item_image = itemBinding.image;
            if (item_image != null) {

                ViewCompat.setTransitionName(item_image, "item_image_" + itemId);
            }

            TextView item_title = itemBinding.title;

            View statusBar = findViewById(android.R.id.statusBarBackground);
            View navigationBar = findViewById(android.R.id.navigationBarBackground);

            List<Pair<View, String>> pairs = new ArrayList<>(8);

            if (item_image != null) {

                // check if we need to apply special transitions
                if (imageMatchesBackground || item_image.getDrawable() instanceof ColorDrawable) {

                    // Chosen when the target app bar has no image or the tile shows only a
                    // ColorDrawable; any other image pairs with activity_image.
                    pairs.add(Pair.create(item_image, "app_bar_layout"));
                } else {

                    pairs.add(Pair.create(item_image, "activity_image"));
                }
            }

            if (item_title != null) {

                ViewCompat.setTransitionName(item_title, "item_title_" + itemId);
                if (fixedHeightGridGuide) {
                    pairs.add(Pair.create(item_title, "collapsing_toolbar"));
                } else {
                    pairs.add(Pair.create(item_title, "toolbar"));
                }
            }

            pairs.add(Pair.create(statusBar, "android:status:background"));
            pairs.add(Pair.create(navigationBar, "android:navigation:background"));
            // Added last, so a non-collapsing target yields two pairs named toolbar, one for the
            // item title and one for this activity's toolbar.
            pairs.add(Pair.create(toolbar, "toolbar"));

            pairs.toArray(new Pair[pairs.size()]);
            ActivityNavigator.open(this, itemClass);

        } else {

            ActivityNavigator.open(this, itemClasses[position]);
        }

        // Runs after either branch has opened the target, clearing the shared transition state for
        // the next click.
        TransitionState.running = false;
        TransitionState.position = 0;
    }
}

/**
 * Walks the tree depth first, clearing each background drawable's callback, and empties a
 * ViewGroup only after all its children were visited; a null view is ignored.
 */
private void unbindDrawables(View view)
{
    if (view != null) {

        if (view.getBackground() != null) {

            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {

            ViewGroup group = ((ViewGroup) view);
            // Children are removed only after this loop, so getChildCount stays fixed while
            // iterating.
            for (int i = 0; i < group.getChildCount(); i++) {

                unbindDrawables(group.getChildAt(i));
            }
            group.removeAllViews();
        }
    }
}


}
