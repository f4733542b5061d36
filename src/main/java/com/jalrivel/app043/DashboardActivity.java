package com.jalrivel.app043;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

/**
 * A screen showing a grid of tiles, one per screen it opens. The subclass's getters give the grid's
 * span counts, the tiles' widths and the spacing between them; its adapter fills the tiles. The
 * options menu holds a Share action when isShareActionEnabled() says so.
 */
public abstract class DashboardActivity extends AndromoActivity {

    /** Decoration type that puts an even gap of getDecorationSize() dp around every tile. */
    private static final int DECORATION_SPACING = 1;

    protected abstract int getBackgroundImageDrawableId();

    protected abstract boolean getBackgroundImageEnabled();

    /** The gap between tiles, in dp. */
    protected abstract float getDecorationSize();

    protected abstract int getDecorationType();

    /** Whether a tile spans as many columns as its minimum width needs. */
    protected abstract boolean getLayoutMatchNaturalSpanSize();

    protected abstract int getLayoutMaxSpansLandscape();

    /** A tile's maximum width in dp; 0 sets no maximum. */
    protected abstract float getLayoutMaxSpanSize();

    protected abstract int getLayoutMaxSpansPortrait();

    protected abstract int getLayoutColumns();

    protected abstract int getLayoutMinSpans();

    /** A tile's minimum width in dp. */
    protected abstract float getLayoutMinSpanSize();

    protected abstract int getLayoutStyle();

    protected abstract boolean getShowAdsOnDashboard();

    protected abstract boolean isHiddenActivity();

    protected abstract boolean isRootDashboard();

    protected abstract boolean isShareActionEnabled();

    protected abstract DashboardAdapter createAdapter();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler);
        if (getBackgroundImageEnabled()) {
            recyclerView.setBackgroundResource(getBackgroundImageDrawableId());
        }

        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        int maxSpans = landscape ? getLayoutMaxSpansLandscape() : getLayoutMaxSpansPortrait();
        int spanCount = Math.min(Math.max(getLayoutColumns(), getLayoutMinSpans()), maxSpans);
        final int tileSpans = getTileSpans(spanCount);
        GridLayoutManager layoutManager = new GridLayoutManager(this, spanCount);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return tileSpans;
            }
        });
        recyclerView.setLayoutManager(layoutManager);

        if (getDecorationType() == DECORATION_SPACING) {
            // Half the gap around each tile and around the grid makes every gap the same.
            final int half = Math.round(getDecorationSize() * getResources().getDisplayMetrics().density / 2);
            recyclerView.setPadding(half, half, half, half);
            recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    outRect.set(half, half, half, half);
                }
            });
        }

        recyclerView.setAdapter(createAdapter());
    }

    /**
     * The spans a tile takes: 1, or with natural span sizes enough spans of the screen's width for
     * the tile's minimum width, at most its maximum width, and never more than spanCount.
     */
    private int getTileSpans(int spanCount) {
        if (!getLayoutMatchNaturalSpanSize()) {
            return 1;
        }
        float spanWidth = getResources().getConfiguration().screenWidthDp / (float) spanCount;
        int spans = (int) Math.ceil(getLayoutMinSpanSize() / spanWidth);
        if (getLayoutMaxSpanSize() > 0) {
            spans = Math.min(spans, (int) (getLayoutMaxSpanSize() / spanWidth));
        }
        return Math.max(1, Math.min(spans, spanCount));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (isShareActionEnabled()) {
            getMenuInflater().inflate(R.menu.dashboard_options_menu, menu);
        }
        return onCreateOptionsMenu(getMenuInflater(), menu, true);
    }

    /** Share sends a line about the app as text/plain, through the system's chooser. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.share) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, getTitle()));
            startActivity(Intent.createChooser(intent, getString(R.string.audio_context_menu_share)));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
