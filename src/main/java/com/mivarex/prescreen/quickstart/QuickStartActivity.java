/*
 * Shows three five-column grids of quick-start entries: a shown grid that can be reordered by drag
 * and drop, and hidden and tools grids whose entries are tapped to move them into the shown grid.
 * All three grids use the list objects returned by QuickStartManager. This activity and the
 * QuickStartAdapter callbacks (updateShowQsDatas, updateHideQsDatas, updateToolQsDatas) edit those
 * lists in place, and each change is written to QuickStartRepository on the disk IO thread through
 * QuickStartRunnable. A drag listener on the window's decor view moves the dragged entry as the
 * pointer crosses cells, animates the drop and saves the whole order when the drag ends. A picked
 * contact can also be added as a shortcut, and the shown grid takes at most two rows of five
 * entries.
 */
package com.mivarex.prescreen.quickstart;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.DragEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mivarex.prescreen.R;
import com.mivarex.prescreen.base.BaseActivity;
import com.mivarex.prescreen.core.TaskManager;
import com.mivarex.prescreen.database.quickstart.QuickStart;
import com.mivarex.prescreen.database.quickstart.QuickStartRepository;
import com.mivarex.prescreen.view.DragRecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import journeyui.support.v7.widget.Toolbar;

/**
 * Registers with QuickStartManager in initDatas and unregisters in onDestroy, so onUpdate only
 * runs while the activity exists.
 */
public class QuickStartActivity extends BaseActivity implements View.OnClickListener, QuickStartManager.UpdateListener {

    /**
     * Index where the current drag started, used to put the entry back if the drag leaves the
     * window.
     */
    private int mOriginalPos;
    /**
     * Current index of the dragged entry in mShowQsList, or INVALID_POS when no drag is running;
     * the adapter reads it through getDragPosition to hide that cell.
     */
    private int mLastPosition = INVALID_POS;

    QuickStartActivity mActivity;

    QuickStartAdapter mShowAdapter;
    QuickStartAdapter mHideAdapter;
    QuickStartAdapter mToolsAdapter;

    Toolbar mToolbar;
    RecyclerView mQsTools;
    RecyclerView mQsHide;
    DragRecyclerView mQsShow;
    ImageView addContacts;

    private List<QuickStart> mShowQsList;
    private List<QuickStart> mHideQsList;
    private List<QuickStart> mToolsQsList;
    private static final String TAG = QuickStartActivity.class.getSimpleName();

    /**
     * Window coordinates of the shown grid's top-left corner, measured on the first drag location
     * event and kept after that.
     */
    private int[] mShowRecyclerPos;
    /**
     * Cell size is derived from the shown grid's measured size (width / 5, height / 2) and stays
     * zero until findNearestPosition first runs.
     */
    private int mItemWidth;
    private int mItemHeight;
    /**
     * Overlay image that carries the drag shadow bitmap from the drop point into its cell.
     */
    private ImageView mAnimationView;
    /**
     * Kept so that a new "no position" toast cancels the one still showing.
     */
    private Toast mToast;
    private static final int INVALID_POS = -1;
    private static final int SPAN_COL_COUNT = 5;
    private TextView mQuickStartTipsView;

    @Override
    protected int attachLayoutRes() {
        return R.layout.activity_quick_start;
    }

    @Override
    protected void initViews() {
        mActivity = this;
        mToolbar.setTitle(getString(R.string.quick_start));
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        initDatas();
    }

    @Override
    protected void initFindViewById() {
        mToolbar = findViewById(R.id.toolbar);
        mQsShow = findViewById(R.id.quick_start_show_rv);
        mQsHide = findViewById(R.id.quick_start_rv);
        mQsTools = findViewById(R.id.quick_tool_rv);
        addContacts = findViewById(R.id.add_contacts);
        addContacts.setOnClickListener(this);
        mAnimationView = findViewById(R.id.drag_animation_view);
        mQuickStartTipsView = findViewById(R.id.quick_start_tips);
    }

    @Override
    protected void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data == null) {
            return;
        }
        // The contact query runs on the disk IO thread, and dealContact is posted back to the main
        // thread because it edits the shared lists and views.
        TaskManager.getDefault().diskIO().execute(new Runnable() {
            @Override
            public void run() {
                // -1 marks "no contact found", and in that case nothing is added.
                int id = -1;

                Uri uri = data.getData();
                if (uri != null) {
                    Cursor c = null;
                    try {
                        c = getContentResolver().query(
                                uri,
                                new String[]{
                                        ContactsContract.Contacts._ID,
                                        ContactsContract.Contacts.PHOTO_THUMBNAIL_URI
                                },
                                null,
                                null,
                                null);

                        if (c != null && c.moveToFirst()) {
                            // Column 0 is the contact _ID because it is listed first in the
                            // projection.
                            id = c.getInt(0);
                        }
                    } finally {
                        if (c != null) {
                            c.close();
                        }
                    }
                    if (id != -1) {
                        final int finalId = id;
                        TaskManager.getDefault().mainThread().execute(new Runnable() {
                            @Override
                            public void run() {
                                dealContact(finalId);
                            }
                        });
                    }
                }
            }
        });
    }

    @Override
    public boolean onNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        QuickStartManager.getDefault().removeListener(this);
    }

    /**
     * The adapters get the manager's list objects themselves, so an edit made through the activity
     * or an adapter is seen by both.
     */
    void initDatas() {
        QuickStartManager.getDefault().addListener(this);
        mQsShow.setLayoutManager(new GridLayoutManager(this, SPAN_COL_COUNT));
        mQsHide.setLayoutManager(new GridLayoutManager(this, SPAN_COL_COUNT));
        mQsTools.setLayoutManager(new GridLayoutManager(this, SPAN_COL_COUNT));
        mShowQsList = QuickStartManager.getDefault().getShowList();

        mShowAdapter = new QuickStartAdapter(mActivity, mShowQsList, true);
        // Gives the shown adapter the grid's touch position, which the drag shadow uses to place
        // its touch point under the finger.
        mShowAdapter.setRecyclerViewTouchPosition(mQsShow.getTouchPosition());
        // Every notifyDataSetChanged on the shown grid (after a tap, an added contact or the end
        // of a drag) is passed on to the manager's listeners.
        mShowAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                QuickStartManager.getDefault().notifyListener();
            }
        });
        mQsShow.setAdapter(mShowAdapter);

        mQuickStartTipsView.setText(mShowQsList == null || mShowQsList.isEmpty() ? R.string.add_shortcut : R.string.quick_start_drag_add_summary);

        mHideQsList = QuickStartManager.getDefault().getHideList();
        mHideAdapter = new QuickStartAdapter(mActivity, mHideQsList, false);
        mQsHide.setAdapter(mHideAdapter);

        mToolsQsList = QuickStartManager.getDefault().getToolsList();
        mToolsAdapter = new QuickStartAdapter(mActivity, mToolsQsList, false);
        mQsTools.setAdapter(mToolsAdapter);

        // The listener sits on the decor view so drag events arrive from anywhere in the window;
        // returning true for every event keeps the rest of the drag coming.
        getWindow().getDecorView().setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {
                int action = event.getAction();
                int x = (int) event.getX();
                int y = (int) event.getY();
                switch (action) {
                    case DragEvent.ACTION_DRAG_STARTED:
                        View viewSource = (View) event.getLocalState();
                        // The tag is the adapter position set in onBindViewHolder.
                        final int pos = (Integer) viewSource.getTag();
                        mOriginalPos = mLastPosition = pos;
                        break;
                    case DragEvent.ACTION_DRAG_ENTERED:
                        break;
                    case DragEvent.ACTION_DRAG_LOCATION:
                        // Each move shifts the entry from its current index to the cell under the
                        // pointer. For example, dragging index 2 over cell 4 removes it and
                        // inserts it at 4, so the entries at 3 and 4 slide left by one.
                        int nearestPos = findNearestPosition(x, y);
                        if (nearestPos != INVALID_POS && nearestPos != mLastPosition) {
                            arrayMoveTo(mShowQsList, mLastPosition, nearestPos);
                            mShowAdapter.notifyItemMoved(mLastPosition, nearestPos);
                            mLastPosition = nearestPos;
                        }
                        break;
                    case DragEvent.ACTION_DROP:
                        // Animate the dropped item from the drop point into its grid cell
                        Point offset = mShowAdapter.getOffsetPoint();
                        mAnimationView.setTranslationX(x - offset.x);
                        mAnimationView.setTranslationY(y - offset.y);
                        // The target starts at the grid's window position and adds the width of
                        // each child before the column, plus one cell height for the second row.
                        // For mLastPosition 7 this gives row 1 and column 2, so it adds the widths
                        // of children 0 and 1 and the height of child 0.
                        int[] target = new int[]{mShowRecyclerPos[0], mShowRecyclerPos[1]};
                        int row = mLastPosition / SPAN_COL_COUNT;
                        int col = mLastPosition % SPAN_COL_COUNT;
                        for (int i = 0; i < col; i++) {
                            target[0] += mQsShow.getChildAt(i).getWidth();
                        }
                        if (row == 1) {
                            target[1] += mQsShow.getChildAt(0).getHeight();
                        }
                        mAnimationView.setImageBitmap(mShowAdapter.getTmpBitmap());
                        mAnimationView.setVisibility(View.VISIBLE);
                        mAnimationView.setAlpha(0.7f);
                        mAnimationView.animate().translationX(target[0]).translationY(target[1]).alpha(1.0f).setDuration(250).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                // The rebind after the animation makes the real cell visible
                                // again, because by then ACTION_DRAG_ENDED has reset
                                // mLastPosition.
                                mShowAdapter.notifyDataSetChanged();
                                mAnimationView.setVisibility(View.GONE);
                            }
                        }).start();
                        break;
                    case DragEvent.ACTION_DRAG_ENDED:
                        // The list is copied so the background save loops over a fixed snapshot.
                        // The entries inside are shared, so their order fields are rewritten to
                        // 1..n in place.
                        TaskManager.getDefault().diskIO().execute(new QuickStartRunnable(new ArrayList<QuickStart>(mShowQsList)));
                        mOriginalPos = mLastPosition = INVALID_POS;
                        // While the drop animation is still running, the rebind is left to the
                        // animation's end, so the cell reappears only once the overlay is hidden.
                        if (mAnimationView.getVisibility() != View.VISIBLE) {
                            mShowAdapter.notifyDataSetChanged();
                        }
                        break;
                    case DragEvent.ACTION_DRAG_EXITED:
                        // Leaving the window undoes the moves made during this drag by moving the
                        // entry back to its starting index.
                        if (mOriginalPos != mLastPosition) {
                            arrayMoveTo(mShowQsList, mLastPosition, mOriginalPos);
                            mShowAdapter.notifyItemMoved(mLastPosition, mOriginalPos);
                            mLastPosition = mOriginalPos;
                        }
                        break;
                    default:
                        break;
                }
                return true;
            }
        });
    }

    /**
     * Removes first and then inserts, so desPos is the index in the resulting list. For example,
     * moving 0 to 2 in [A,B,C,D] gives [B,C,A,D].
     */
    private void arrayMoveTo(List<QuickStart> list, int oriPos, int desPos) {
        if (oriPos != desPos) {
            QuickStart quickStart = list.get(oriPos);
            list.remove(oriPos);
            list.add(desPos, quickStart);
        }
    }

    /**
     * The shown adapter hides the cell at this position; -1 matches no cell.
     */
    public int getDragPosition() {
        return mLastPosition;
    }

    private int findNearestPosition(int x, int y) {
        // Computed on the first call, assuming two rows, and it also sizes the overlay to one
        // cell. For a grid of 1000x400 px this gives 200x200 cells.
        if (mItemWidth <= 0) {
            mItemWidth = mQsShow.getMeasuredWidth() / SPAN_COL_COUNT;
            mItemHeight = mQsShow.getMeasuredHeight() / 2;
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mAnimationView.getLayoutParams();
            layoutParams.width = mItemWidth;
            layoutParams.height = mItemHeight;
            mAnimationView.setLayoutParams(layoutParams);
        }

        // Some drag location events report (0, 0). They are treated as no position, and the
        // dragged item then stays where it is.
        if (x == 0 && y == 0) {
            return INVALID_POS;
        }

        if (mShowRecyclerPos == null) {
            mShowRecyclerPos = new int[2];
            mQsShow.getLocationInWindow(mShowRecyclerPos);
        }
        // Integer division gives the column and row. A point left of or above the grid counts as
        // the first column or row rather than going negative.
        int column = Math.max(0, (x - mShowRecyclerPos[0]) / mItemWidth);
        int row = Math.max(0, (y - mShowRecyclerPos[1]) / mItemHeight);
        int idx = row * SPAN_COL_COUNT + column;
        // Points over empty cells clamp to the last index, so dropping past the entries puts the
        // dragged one at the end. With 6 entries, cell 8 becomes 5.
        if (idx >= mShowQsList.size()) {
            idx = mShowQsList.size() - 1;
        }
        return idx;
    }

    /**
     * Returns false and changes nothing when the shown list already has 10 entries. Otherwise it
     * appends the entry, redraws the grid and saves only that entry. The adapter removes the entry
     * from its own list only when this returns true.
     */
    boolean updateShowQsDatas(QuickStart quickStart) {
        int size = mShowQsList.size();
        if (size >= SPAN_COL_COUNT * 2) {
            showNoPositionToast();
            return false;
        }
        // The new order follows both the last item's order and the size, which puts the item at
        // the end whether or not a drag save has renumbered the list from 1 yet.
        quickStart.order = size == 0 ? 1 : Math.max(size, mShowQsList.get(size - 1).order) + 1;
        quickStart.show = QuickStartManager.QUICK_START_SHOW;// 把隐藏的移动到显示列表中
        mShowQsList.add(quickStart);
        // The first entry switches the tip from the empty prompt to the drag hint.
        if (mShowQsList.size() == 1) {
            mQuickStartTipsView.setText(R.string.quick_start_drag_add_summary);
        }

        mShowAdapter.notifyDataSetChanged();
        TaskManager.getDefault().diskIO().execute(new QuickStartRunnable(quickStart));
        return true;
    }

    private void showNoPositionToast() {
        if (mToast != null) {
            mToast.cancel();
        }
        mToast = Toast.makeText(mActivity, R.string.quick_start_no_position, Toast.LENGTH_SHORT);
        mToast.show();
    }

    /**
     * The hidden list is re-sorted with OrderDefaultDesc after each add, so the returned entry
     * takes its sorted place instead of the end.
     */
    void updateHideQsDatas(QuickStart quickStart) {
        mHideQsList.add(quickStart);
        Collections.sort(mHideQsList, new OrderDefaultDesc());
        mHideAdapter.notifyDataSetChanged();
    }

    void updateToolQsDatas(QuickStart quickStart) {
        mToolsQsList.add(quickStart);
        Collections.sort(mToolsQsList, new OrderDefaultDesc());
        mToolsAdapter.notifyDataSetChanged();
    }

    /**
     * Only switches to the empty prompt; updateShowQsDatas and onUpdate switch the tip back.
     */
    void updateQuickStartTips() {
        if (mShowQsList == null || mShowQsList.isEmpty()) {
            mQuickStartTipsView.setText(R.string.add_shortcut);
        }
    }

    /**
     * The picker is limited to the dialer package and uses request code 1, which onActivityResult
     * does not compare.
     */
    void pickContact() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setPackage("com.android.dialer");
        intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
        startActivityForResult(intent, 1);
    }

    /**
     * A contact with no phone number is ignored. Otherwise the contact id goes into packageName
     * (prefixed "contacts") and into intent, and the entry is added through updateShowQsDatas,
     * which still rejects it with a toast if the grid is full.
     */
    void dealContact(int contactId) {
        List<String> tel = ContactManager.getDefault().getContactNumber(contactId);
        if (tel == null || tel.size() == 0) {
            return;
        }

        QuickStart quickStart = new QuickStart();
        quickStart.packageName = "contacts" + String.valueOf(contactId);
        quickStart.realPackageName = "com.android.dialer";
        quickStart.type = QuickStartManager.QUICK_START_TYPE_CONTACTS;
        quickStart.intent = String.valueOf(contactId);
        quickStart.subTitle = "contacts";
        updateShowQsDatas(quickStart);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add_contacts:
                // Checking capacity here shows the toast instead of opening a picker whose result
                // could not be added.
                if (mShowQsList.size() >= SPAN_COL_COUNT * 2) {
                    showNoPositionToast();
                    return;
                }
                pickContact();
                break;
            default:
                break;
        }
    }

    /**
     * The grids hold the manager's own lists, which refresh() refills on the main thread and
     * announces before the hidden and tools lists are done; the redraw goes by way of the disk IO
     * thread, so it runs on the main thread after them. The shown grid always has 10 cells, so a
     * range change redraws it without its onChanged observer notifying the listeners (and this
     * method) again.
     */
    @Override
    public void onUpdate(List<QuickStart> quickStarts) {
        TaskManager.getDefault().diskIO().execute(new Runnable() {
            @Override
            public void run() {
                TaskManager.getDefault().mainThread().execute(new Runnable() {
                    @Override
                    public void run() {
                        mQuickStartTipsView.setText(mShowQsList == null || mShowQsList.isEmpty() ? R.string.add_shortcut : R.string.quick_start_drag_add_summary);
                        mShowAdapter.notifyItemRangeChanged(0, mShowAdapter.getItemCount());
                        mHideAdapter.notifyDataSetChanged();
                        mToolsAdapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    /**
     * Each instance is built with either one entry or a list and runs on the disk IO thread. A
     * single entry is saved with its fields as they are, while a list is renumbered in iteration
     * order and each entry is saved.
     */
    public static class QuickStartRunnable implements Runnable {

        private QuickStart quickStart;
        private List<QuickStart> showQuickStart;

        public QuickStartRunnable(QuickStart quickStart) {
            this.quickStart = quickStart;
        }

        public QuickStartRunnable(List<QuickStart> showQuickStart) {
            this.showQuickStart = showQuickStart;
        }

        @Override
        public void run() {
            if (this.quickStart != null) {
                QuickStartRepository.getDefault().insertOrUpdate(quickStart);
            }
            if (showQuickStart != null) {
                // Orders start at 1, so three shown entries are saved with orders 1, 2 and 3.
                int index = 1;
                for (QuickStart quickStart : showQuickStart) {
                    quickStart.order = index++;
                    QuickStartRepository.getDefault().insertOrUpdate(quickStart);
                }
            }
        }
    }
}
