/*
 * Tests the shortcut editor activity together with the overlay's shortcut card: the edit icon's
 * launch, moving entries between the shown grid and the candidate and tool grids, the ten-entry
 * limit, drag reordering and adding a picked contact. setUp resets state and scrolls the overlay
 * in against the test server so the card exists; each test then opens the editor with openEditor.
 * Every action is followed by drain and, where views are read next, layout. Results are checked in
 * three places that must agree: the editor grids, the stored rows from shownInDb and the card's
 * titles.
 */
package com.mivarex.prescreen.quickstart;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.view.DragEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivarex.prescreen.App;
import com.mivarex.prescreen.OverlayHost;
import com.mivarex.prescreen.R;
import com.mivarex.prescreen.contacts.LetterTileDrawable;
import com.mivarex.prescreen.database.quickstart.QuickStart;
import com.mivarex.prescreen.database.quickstart.QuickStartRepository;
import com.mivarex.prescreen.view.QuickStartContainerView;
import com.mivarex.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.mivarex.prescreen.quickstart.QuickStartTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The shortcut editor, opened from the card's edit icon: add, remove, the ten-entry limit, drag
 * reorder, the contact picker, and the stored state that a reopened editor and the card show.
 */
@RunWith(RobolectricTestRunner.class)
public class QuickStartActivityTest {

    private App mApp;
    private StubServer mServer;
    /**
     * The overlay's shortcut card, whose grid must follow every change made in the editor.
     */
    private QuickStartContainerView mCard;
    /**
     * Kept so a test can take the editor through pause, stop and destroy before reopening it.
     */
    private ActivityController<QuickStartActivity> mController;
    private QuickStartActivity mActivity;

    @Before
    public void setUp() throws Exception {
        mApp = App.getApplication();
        freshStart();
        start();
        // The launcher attaches the overlay and scrolls it in; its card refreshes the manager.
        mServer = StubServer.start();
        // The overlay is attached and scrolled in before any test opens the editor, so the card is
        // built and filled first.
        OverlayHost host = new OverlayHost().attach().scrollIn(5000);
        drain();
        mCard = host.decor().findViewById(R.id.quick_start_view);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private void openEditor() throws Exception {
        // setup() runs create, start and resume; drain and layout follow so the grids have
        // children before getChildAt is read.
        mController = Robolectric.buildActivity(QuickStartActivity.class).setup();
        mActivity = mController.get();
        drain();
        layout(mActivity.getWindow().getDecorView());
    }

    private RecyclerView grid(int id) {
        return mActivity.findViewById(id);
    }

    private List<String> titles(RecyclerView grid) {
        List<String> titles = new ArrayList<>();
        for (View cell : children(grid)) {
            String title = ((TextView) cell.findViewById(R.id.title)).getText().toString();
            // Cells with an empty title are skipped, so only cells that show a name are counted.
            if (!title.isEmpty()) {
                titles.add(title);
            }
        }
        return titles;
    }

    private List<String> cardTitles() {
        // Idles 100 ms so changes the editor posted reach the card before its grid is read.
        OverlayHost.idle(100);
        return titles(mCard.findViewById(R.id.quick_start_recycler_view));
    }

    private void tap(int gridId, int position) throws Exception {
        // Clicks the child at that layout position, then drains and lays out again so the next
        // read sees the moved cell.
        grid(gridId).getChildAt(position).performClick();
        drain();
        layout(mActivity.getWindow().getDecorView());
    }

    @Test
    public void editIconOpensTheEditor() {
        // The card starts the editor from the application, where the start is recorded, and must
        // add FLAG_ACTIVITY_NEW_TASK for that.
        mCard.findViewById(R.id.card_edit_view).performClick();
        Intent intent = shadowOf(mApp).getNextStartedActivity();
        assertEquals(new ComponentName(mApp, QuickStartActivity.class), intent.getComponent());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void addingMovesAnEntryToTheShownGridAndRemovingMovesItBack() throws Exception {
        openEditor();
        // Starting state: 5 shown entries, 4 candidates and 3 tools.
        assertEquals(Arrays.asList("Scan", "Scan", "Pay code", "Pay code", "New contact"), titles(grid(R.id.quick_start_show_rv)));
        assertEquals(4, grid(R.id.quick_start_rv).getChildCount());
        assertEquals(Arrays.asList("Performance", "Clear RAM", "Lock screen"), titles(grid(R.id.quick_tool_rv)));

        // Tapping the third tool appends "Lock screen" at index 5 of the shown grid and of the
        // stored list, and the card grows to 6.
        tap(R.id.quick_tool_rv, 2);
        assertEquals("Lock screen", titles(grid(R.id.quick_start_show_rv)).get(5));
        assertEquals(Arrays.asList("Performance", "Clear RAM"), titles(grid(R.id.quick_tool_rv)));
        assertEquals("lock_screen", shownInDb().get(5));
        assertEquals(6, cardTitles().size());

        // Tapping the first shown entry removes it; the stored list keeps the rest in order, and
        // the entry returns to the candidates, which go from 4 to 5.
        tap(R.id.quick_start_show_rv, 0);
        assertEquals(Arrays.asList("tencent_mm_scan", "alipay_qrcode", "tencent_mm_qrcode", "new_contacts", "lock_screen"), shownInDb());
        assertEquals(5, grid(R.id.quick_start_rv).getChildCount());
        assertEquals(Arrays.asList("Scan", "Card code", "Cards", "Moments", "New note"), titles(grid(R.id.quick_start_rv)));
        assertEquals(5, cardTitles().size());
    }

    @Test
    public void theEleventhEntryIsRefusedWithTheToast() throws Exception {
        openEditor();
        // Four candidates and one tool take the shown list from 5 to 10 and leave no candidates.
        for (int i = 0; i < 4; i++) {
            tap(R.id.quick_start_rv, 0);
        }
        tap(R.id.quick_tool_rv, 0);
        assertEquals(10, shownInDb().size());
        assertEquals(0, grid(R.id.quick_start_rv).getChildCount());

        // The eleventh add is refused with the toast: the tool grid keeps its 2 entries and the
        // stored list stays at 10.
        tap(R.id.quick_tool_rv, 0);
        assertEquals(mApp.getString(R.string.quick_start_no_position), ShadowToast.getTextOfLatestToast());
        assertEquals(2, grid(R.id.quick_tool_rv).getChildCount());
        assertEquals(10, shownInDb().size());
        assertEquals(10, titles(grid(R.id.quick_start_show_rv)).size());

        // The contact picker is refused the same way.
        ShadowToast.reset();
        mActivity.findViewById(R.id.add_contacts).performClick();
        assertEquals(mApp.getString(R.string.quick_start_no_position), ShadowToast.getTextOfLatestToast());
        // No picker may be started once the list is full.
        assertEquals(null, shadowOf(mActivity).getNextStartedActivity());
    }

    @Test
    public void dragReordersAndTheOrderIsKeptAcrossReloads() throws Exception {
        openEditor();
        RecyclerView shown = grid(R.id.quick_start_show_rv);
        // Drag events go straight to the decor view's listener, read by reflection, rather than
        // through a real drag.
        View.OnDragListener listener = dragListener(mActivity.getWindow().getDecorView());
        int[] origin = new int[2];
        shown.getLocationInWindow(origin);
        // The fourth shown cell is the drop target.
        View target = shown.getChildAt(3);

        // The first shown cell travels as the drag's local state.
        drag(listener, DragEvent.ACTION_DRAG_STARTED, 0, 0, shown.getChildAt(0));
        // A location of (0, 0) is no position; one more than a cell above the grid is its top row.
        drag(listener, DragEvent.ACTION_DRAG_LOCATION, 0, 0, null);
        drag(listener, DragEvent.ACTION_DRAG_LOCATION, origin[0] + target.getLeft() + target.getWidth() / 2,
                origin[1] - target.getHeight() * 3 / 2, null);
        // Then over the target's centre in window coordinates, that is the grid's origin plus the
        // cell's offsets.
        drag(listener, DragEvent.ACTION_DRAG_LOCATION, origin[0] + target.getLeft() + target.getWidth() / 2,
                origin[1] + target.getTop() + target.getHeight() / 2, null);
        drag(listener, DragEvent.ACTION_DRAG_ENDED, 0, 0, null);
        drain();
        // The first entry, alipay_scan, lands at index 3, the three after it shift up by one, and
        // new_contacts stays last.
        List<String> moved = Arrays.asList("tencent_mm_scan", "alipay_qrcode", "tencent_mm_qrcode", "alipay_scan", "new_contacts");
        assertEquals(moved, shownInDb());
        assertEquals(Arrays.asList("Scan", "Pay code", "Pay code", "Scan", "New contact"), cardTitles());

        // Leave, reload from the database as the overlay does when shown, and reopen.
        mController.pause().stop().destroy();
        // After the editor is destroyed, the manager reloads from the database and must return the
        // moved order.
        QuickStartManager.getDefault().refresh();
        drain();
        assertEquals(moved, names(QuickStartManager.getDefault().getShowList()));
        openEditor();
        assertEquals(Arrays.asList("Scan", "Pay code", "Pay code", "Scan", "New contact"), titles(grid(R.id.quick_start_show_rv)));
        assertEquals(Arrays.asList("Scan", "Pay code", "Pay code", "Scan", "New contact"), cardTitles());

        // A reload while the editor is open (the entry was hidden elsewhere): its grids follow.
        setShow("new_contacts", 0, -1);
        QuickStartManager.getDefault().refresh();
        drain();
        layout(mActivity.getWindow().getDecorView());
        // New contact leaves the shown grid and heads the candidate grid.
        assertEquals(Arrays.asList("Scan", "Pay code", "Pay code", "Scan"), titles(grid(R.id.quick_start_show_rv)));
        assertEquals("New contact", titles(grid(R.id.quick_start_rv)).get(0));
    }

    @Test
    public void pickedContactIsAddedWithItsLetterTile() throws Exception {
        // Contacts are set up before the editor opens, with one phone contact under id 7.
        registerContacts();
        addPhone(mApp, 7, "Bob", "5551234");
        openEditor();
        mActivity.findViewById(R.id.add_contacts).performClick();
        // The add button must start a GET_CONTENT request for a result.
        Intent pick = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());

        // Answers the request with the contact URI for id 7.
        shadowOf(mActivity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
        drain();
        layout(mActivity.getWindow().getDecorView());
        // The contact is appended after the five starting entries, at index 5.
        View cell = grid(R.id.quick_start_show_rv).getChildAt(5);
        assertEquals("Bob", ((TextView) cell.findViewById(R.id.title)).getText().toString());
        assertEquals("Contacts", ((TextView) cell.findViewById(R.id.sub_title)).getText().toString());
        assertTrue(((ImageView) cell.findViewById(R.id.icon)).getDrawable() instanceof LetterTileDrawable);
        QuickStart stored = onDisk(() -> QuickStartRepository.getDefault().getQuickStarts(1)).get(5);
        // The stored row keeps "contacts" followed by the id as its package name and the bare id
        // as its intent.
        assertEquals("contacts7", stored.packageName);
        assertEquals("7", stored.intent);
        assertEquals("Bob", cardTitles().get(5));
    }

    /**
     * Builds the event with Robolectric's builder and passes a null view, so the listener is
     * exercised only through the event's action, coordinates and local state.
     */
    private static void drag(View.OnDragListener listener, int action, float x, float y, Object localState) {
        DragEvent event = DragEventBuilder.newBuilder().setAction(action).setX(x).setY(y)
                .setLocalState(localState).build();
        listener.onDrag(null, event);
    }

    /**
     * View has no public getter for its drag listener, so this reads mListenerInfo and then its
     * mOnDragListener by reflection; it throws if the view holds no listener info.
     */
    private static View.OnDragListener dragListener(View view) throws Exception {
        Field info = View.class.getDeclaredField("mListenerInfo");
        info.setAccessible(true);
        Object listeners = info.get(view);
        Field drag = listeners.getClass().getDeclaredField("mOnDragListener");
        drag.setAccessible(true);
        return (View.OnDragListener) drag.get(listeners);
    }
}
