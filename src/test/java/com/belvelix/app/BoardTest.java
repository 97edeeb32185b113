/*
 * Robolectric tests that drive the message board and its screens against a StubServer, which is
 * started before every test and stopped after it. The server is seeded with twelve messages, IDs 1
 * to 12, under result 0. Each test builds activities, taps or drags views, and uses waitFor so the
 * server's answers reach the UI before rows are read through the list adapter. The board lists
 * newest first in pages of ten, so row 1 is message 12 and page 2 holds messages 2 and 1. Results
 * from ReplyActivity and TalkActivity are replayed into the board with receiveResult to trigger
 * its reloads.
 */
package com.belvelix.app;

import static com.belvelix.app.StubServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belvelix.app.activity.HomeActivity;
import com.belvelix.app.activity.MessageActivity;
import com.belvelix.app.activity.ReplyActivity;
import com.belvelix.app.activity.TalkActivity;
import com.belvelix.app.activity.VersionActivity;
import com.belvelix.app.util.CustomDialog;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BoardTest {
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        // Message i gets ID i and the text "message i", so a row's text tells which seeded message
        // it shows.
        server = StubServer.start(data -> {
            JsonArray messages = data.getAsJsonArray("messages");
            for (int i = 1; i <= 12; i++) {
                JsonObject m = new JsonObject();
                m.addProperty("ID", String.valueOf(i));
                m.addProperty("resultid", "0");
                // The addresses share their first two parts, so the masked form the board shows is
                // the same on every row.
                m.addProperty("ip", "198.51.100." + i);
                m.addProperty("create_time", "2026-12-01 10:" + (10 + i) + ":00");
                m.addProperty("message", "message " + i);
                messages.add(m);
            }
        });
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void launcherOpensHomeWhoseEntriesOpenBoardAndVersion() {
        // Resolving the launcher intent within the app's own package checks that the manifest
        // makes HomeActivity the entry point.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
        assertEquals(HomeActivity.class.getName(), info.activityInfo.name);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launcher).setup().get();

        home.findViewById(R.id.tv_to_message).performClick();
        Intent board = shadowOf(home).getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), board.getComponent().getClassName());
        assertEquals("0", board.getStringExtra("id"));
        home.findViewById(R.id.tv_to_version).performClick();
        assertEquals(VersionActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void boardShowsNewestTenWithMaskedIp() throws Exception {
        MessageActivity board = openBoard();
        ListView list = rows(board);
        // Twelve messages exist, but the first load shows one page of ten.
        assertEquals(10, count(list));
        View first = row(list, 1);
        // The board keeps only the first two parts of the address and masks the rest.
        assertEquals("198.51.*", text(first, R.id.tv_title));
        assertEquals("2026-12-01 10:22:00", text(first, R.id.tv_time));
        // No seeded message has replies, so the reply count is 0.
        assertEquals("0", text(first, R.id.tv_num));
        assertEquals("message 12", text(first, R.id.tv_content));
        // Rows 1 to 10 run from message 12 down to message 3.
        assertEquals("message 3", text(row(list, 10), R.id.tv_content));

        // The pull-up appends page 2, the last two messages, making 12 rows.
        pullUp(board, 12);
        assertEquals("message 1", text(row(list, 12), R.id.tv_content));

        // A pull-down at the top reloads page 1 alone, so the appended page is dropped and 10 rows
        // remain.
        pull(board, 1, 400);
        waitFor(() -> count(list) == 10);
        assertEquals("message 12", text(row(list, 1), R.id.tv_content));
    }

    @Test
    public void replyFromRowIsStoredAndCounted() throws Exception {
        MessageActivity board = openBoard();
        ListView list = rows(board);
        row(list, 1).findViewById(R.id.tv_reply).performClick();
        submitDialog("a reply");
        // The row's reply count rising to 1 shows that the board reloaded after the reply was
        // stored.
        waitFor(() -> "1".equals(text(row(list, 1), R.id.tv_num)));
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
        JsonObject reply = lastMessage();
        // The reply names the message it answers by ID; row 1 shows message 12.
        assertEquals("12", reply.get("message_id").getAsString());
        assertEquals("a reply", reply.get("message").getAsString());
    }

    @Test
    public void rowOpensMessageWhoseReplyReloadsAndBackReloadsThePage() throws Exception {
        MessageActivity board = openBoard();
        ListView list = rows(board);
        ReplyActivity reply = openRow(board, 2);
        assertEquals("message 11", ((TextView) reply.findViewById(R.id.tv_content)).getText().toString());
        assertEquals("198.51.*", ((TextView) reply.findViewById(R.id.tv_ip)).getText().toString());

        ListView children = replyOn(reply, "first reply");
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
        View child = children.getAdapter().getView(0, null, children);
        assertEquals("first reply", text(child, R.id.tv_content));
        assertEquals("127.0.*", text(child, R.id.tv_ip));

        reply.findViewById(R.id.rl_back).performClick();
        // The result code is the page of the opened row, and row 2 is on page 1.
        assertEquals(1, shadowOf(reply).getResultCode());
        shadowOf(board).receiveResult(reply.getIntent(), shadowOf(reply).getResultCode(), null);
        waitFor(() -> "1".equals(text(row(list, 2), R.id.tv_num)));
        // Reloading page 1 keeps 10 rows.
        assertEquals(10, count(list));
    }

    @Test
    public void newMessageFromTalkIsOnTopAfterReload() throws Exception {
        MessageActivity board = openBoard();
        ListView list = rows(board);
        pullUp(board, 12);
        board.findViewById(R.id.tv_message).performClick();
        // The board starts TalkActivity for a result, and the test builds that screen itself from
        // the recorded intent.
        Intent talkIntent = shadowOf(board).getNextStartedActivityForResult().intent;
        TalkActivity talk = Robolectric.buildActivity(TalkActivity.class, talkIntent).setup().get();
        ((EditText) talk.findViewById(R.id.et_message)).setText("hello board");
        talk.findViewById(R.id.tv_commit).performClick();
        waitFor(talk::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(talk).getResultCode());
        // The board's id extra "0" is stored as the new message's resultid.
        assertEquals("0", lastMessage().get("resultid").getAsString());

        shadowOf(board).receiveResult(talkIntent, shadowOf(talk).getResultCode(), null);
        // The new message is the newest, so it heads the reloaded first page.
        waitFor(() -> count(list) == 10 && "hello board".equals(text(row(list, 1), R.id.tv_content)));
        // The reload starts the pages anew: the next pull-up appends page 2.
        pullUp(board, 13);
        // Thirteen messages now fill page 1 and three rows of page 2, ending with message 1.
        assertEquals("message 1", text(row(list, 13), R.id.tv_content));
    }

    @Test
    public void swipeRightOrBackKeyGoesHome() throws Exception {
        MessageActivity board = openBoard();
        long t = SystemClock.uptimeMillis();
        // The finger goes down near the left edge and moves right by 220 pixels with 10 pixels of
        // drift, which the board takes as a swipe right.
        board.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, 300, 0));
        board.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 200, 310, 0));
        board.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 260, 310, 0));
        board.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 260, 310, 0));
        assertEquals(HomeActivity.class.getName(), shadowOf(board).getNextStartedActivity().getComponent().getClassName());
        // One swipe starts Home only once.
        assertNull(shadowOf(board).getNextStartedActivity());
        board.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(HomeActivity.class.getName(), shadowOf(board).getNextStartedActivity().getComponent().getClassName());
    }

    /** Rows on other pages keep their places when the page that ReplyActivity names is reloaded. */
    @Test
    public void backReloadsTheRowsPageInPlace() throws Exception {
        MessageActivity board = openBoard();
        ListView list = rows(board);
        pullUp(board, 12);
        // Row 12 is on page 2 and row 10 is the last row of page 1, so each page gets reloaded
        // once.
        for (int position : new int[] {12, 10}) {
            ReplyActivity reply = openRow(board, position);
            replyOn(reply, "reply to " + position);
            reply.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            // Rows past 10 are on page 2, and the result code carries that page number.
            assertEquals(position > 10 ? 2 : 1, shadowOf(reply).getResultCode());
            shadowOf(board).receiveResult(reply.getIntent(), shadowOf(reply).getResultCode(), null);
            waitFor(() -> "1".equals(text(row(list, position), R.id.tv_num)));
            // Reloading one page leaves the other page's rows in place, so all 12 stay in order
            // from message 12 to message 1.
            assertEquals(12, count(list));
            for (int i = 1; i <= 12; i++) {
                assertEquals("message " + (13 - i), text(row(list, i), R.id.tv_content));
            }
        }
    }

    /** After a load fails, pull-down still shows page 1 and the next pull-up asks for the same page again. */
    @Test
    public void failedLoadsAreLoadedByTheNextPull() throws Exception {
        // The board is opened while the server fails, so its first load brings no rows.
        StubServer.Failing failing = server.failing();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MessageActivity.class).putExtra("id", "0");
        MessageActivity board = Robolectric.buildActivity(MessageActivity.class, intent).setup().get();
        // Once answers work again, a pull-down from the top loads page 1.
        server = failing.restore(1);
        pull(board, 0, 400);
        // The adapter check allows for the list having no adapter yet after the failed first load.
        waitFor(() -> rows(board).getAdapter() != null && count(rows(board)) == 10);

        failing = server.failing();
        // This pull-up fails. After the server is restored, the next pull-up must still bring page
        // 2 and end at 12 rows.
        pull(board, 10, -400);
        server = failing.restore(1);
        pullUp(board, 12);
    }

    /** Taps the row at position and starts the ReplyActivity that the board asked for. */
    private static ReplyActivity openRow(MessageActivity board, int position) {
        ListView list = rows(board);
        // Adapter positions count the refresh header at 0, so position 1 is the first message; the
        // position doubles as the item id.
        list.performItemClick(row(list, position), position, position);
        Intent open = shadowOf(board).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(ReplyActivity.class, open).setup().get();
    }

    /** Replies on the message screen and waits for its reply list to reload with the one reply. */
    private ListView replyOn(ReplyActivity reply, String message) throws InterruptedException {
        reply.findViewById(R.id.tv_commit).performClick();
        submitDialog(message);
        ListView children = reply.findViewById(R.id.list_child);
        waitFor(() -> children.getAdapter().getCount() == 2);
        return children;
    }

    private void submitDialog(String message) {
        // The latest dialog is the CustomDialog that the reply tap just opened.
        CustomDialog dialog = (CustomDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_input)).setText(message);
        dialog.findViewById(R.id.btn_submit).performClick();
    }

    private JsonObject lastMessage() {
        JsonArray messages = server.data().getAsJsonArray("messages");
        // The server appends each stored message, so the last entry is the one just sent.
        return messages.get(messages.size() - 1).getAsJsonObject();
    }

    /** Pulls up from the board's last row and waits until it holds that many message rows. */
    private static void pullUp(MessageActivity board, int rows) throws InterruptedException {
        // The drag starts at the last message row, and a negative dy moves the finger up.
        pull(board, count(rows(board)), -400);
        waitFor(() -> count(rows(board)) == rows);
    }

    /** Scrolls the board to the row at position, then drags it by dy pixels and lets go, as a finger would. */
    private static void pull(MessageActivity board, int position, int dy) {
        View view = board.findViewById(R.id.list_view);
        rows(board).setSelection(position);
        // Idling the main looper lets the list lay out at the selected row before the drag begins.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves of dy / 10, 10 ms apart, make a steady drag; a dy of -400 moves 40 pixels a
        // step.
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + dy * i / 10f, 0));
        }
        // The release comes 20 ms after the last move, at the full distance.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, y + dy, 0));
    }

    private MessageActivity openBoard() throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MessageActivity.class).putExtra("id", "0");
        MessageActivity board = Robolectric.buildActivity(MessageActivity.class, intent).setup().get();
        waitFor(() -> count(rows(board)) == 10);
        return board;
    }

    private static ListView rows(MessageActivity board) {
        return ((PullToRefreshListView) board.findViewById(R.id.list_view)).getRefreshableView();
    }

    /** The message rows, without the list's header and footer. */
    private static int count(ListView list) {
        // Header and footer views are part of the adapter count, and subtracting them leaves the
        // message rows.
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    private static View row(ListView list, int position) {
        // A null convertView makes the adapter build a fresh row, so rows off screen can be read
        // too.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
