/*
 * Exercises private chat, GIF and emoji picking, reactions, chat requests, reporting, blocking,
 * pushes and periodic tasks through the app's own screens and managers. Each test starts on a
 * fresh backend. bensChatWithAva signs one account in, opens its conversation with a second
 * account and attaches a separate WebSocket client to the same room. Messages sent from the screen
 * can then be read from a queue, and frames sent from that client show up on the screen. Work is
 * driven by AppRun.settle, often repeated through settleUntil because socket replies arrive on
 * other threads.
 */
package com.brinetia.brinetia.chat;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.brinetia.brinetia.AppRun;
import com.brinetia.brinetia.chat.chatviews.ChatEditText;
import com.brinetia.brinetia.chat.dialogs.BlockUserDialog;
import com.brinetia.brinetia.user.FollowingAndBlockManager;
import com.brinetia.brinetia.chat.chatviews.BrinetiaGifView;
import com.brinetia.brinetia.views.ShrinkableConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.tabs.TabLayout;
import android.widget.GridView;
import android.view.inputmethod.EditorInfo;
import com.brinetia.brinetia.chat.dialogs.ReportDialog;
import com.brinetia.brinetia.chatfeed.ChatFeedManager;
import com.brinetia.brinetia.chatfeed.Conversation;
import com.brinetia.brinetia.chatrequests.ChatRequestActivity;
import com.brinetia.brinetia.io.BrinetiaHttpResponseHandler;
import com.brinetia.brinetia.io.BrinetiaServerResponse;
import com.brinetia.brinetia.io.CommunicationManager;
import com.brinetia.brinetia.privatechat.PrivateChatActivity;
import com.brinetia.brinetia.profile.Blockable;
import com.brinetia.brinetia.receivers.NotificationDismissReceiver;
import com.brinetia.brinetia.services.BrinetiaMessagingService;
import com.brinetia.brinetia.main.MainActivity;
import com.brinetia.brinetia.user.UserManager;
import com.brinetia.brinetia.utils.RecurringTask;
import com.google.firebase.messaging.RemoteMessage;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Chat jobs through the app's own classes, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {
    /**
     * Base URL of this test's backend; otherUser turns it into a WebSocket address.
     */
    private String base;
    private Context context;

    @Before
    public void setUp() {
        // Each test gets its own backend, so accounts and conversations start over.
        base = AppRun.freshBackend();
        context = AppRun.context();
    }

    /**
     * Signs in and checks that the local user matches, so a failed sign-in stops the test here.
     */
    private void login(String username, String password) {
        AppRun.signIn(username, password);
        assertEquals(username, UserManager.INSTANCE.localUser().username);
    }

    /** The conversation with another user, as a chat request from the local user creates it. */
    private Conversation conversationWith(String uid) {
        // Filled by the success handler; get(0) throws if the request did not succeed.
        List<Conversation> out = new ArrayList<>();
        CommunicationManager.getInstance().sendChatRequest(context, uid, new BrinetiaHttpResponseHandler() {
            @Override
            public void onSuccess(BrinetiaServerResponse response) {
                out.add(new Conversation(response.getData().optJSONObject("conversation")));
            }
        });
        // The handler runs only once pending work is drained.
        AppRun.settle();
        return out.get(0);
    }

    /** Another user's socket in the same room, as a second phone would open it. */
    private WebSocketClient otherUser(String path, LinkedBlockingQueue<JSONObject> frames) throws Exception {
        // Replacing the leading http with ws also turns https into wss; the room path is then
        // appended.
        WebSocketClient socket = new WebSocketClient(URI.create(base.replaceFirst("^http", "ws") + path)) {
            @Override public void onOpen(ServerHandshake handshake) { }
            // Runs on the socket's thread; the blocking queue passes frames to the test thread.
            @Override public void onMessage(String message) {
                try {
                    frames.add(new JSONObject(message));
                } catch (org.json.JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
            @Override public void onClose(int code, String reason, boolean remote) { }
            @Override public void onError(Exception e) { }
        };
        // Waits up to five seconds for the handshake.
        assertTrue(socket.connectBlocking(5, TimeUnit.SECONDS));
        // The server greets with a connect event. Taking it here leaves only later frames for the
        // tests to poll.
        assertEquals("connect", frames.poll(5, TimeUnit.SECONDS).getString("event"));
        return socket;
    }

    /**
     * Depth-first search: returns the root itself if it matches, otherwise the first match among
     * its children in order, or null.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void settleUntil(java.util.function.BooleanSupplier done) {
        // At most ten rounds, stopping early once done holds. It does not fail on its own; the
        // assertions that follow do.
        for (int i = 0; i < 10 && !done.getAsBoolean(); i++) AppRun.settle();
    }

    private Conversation conversation;
    private Activity chat;
    private ChatEditText editText;
    /**
     * A new queue for each test, since JUnit makes a new instance per test method; frames from the
     * second client land here.
     */
    private final LinkedBlockingQueue<JSONObject> ava = new LinkedBlockingQueue<>();
    private WebSocketClient avaSocket;

    /** ben's private chat with ava open, and ava's socket in the same conversation. */
    private void bensChatWithAva() throws Exception {
        // The local account opens the chat; the other account takes part only through the socket.
        login("ben_builds", "benpass1");
        conversation = conversationWith("p_ava");
        chat = AppRun.start(new Intent(context, PrivateChatActivity.class)
                .putExtra(PrivateChatActivity.CONVERSATION_EXTRA, conversation));
        // Joins the same room by the conversation id, identifying as the other user.
        avaSocket = otherUser("chat/conversation?room=" + conversation.getCid() + "&uid=p_ava", ava);
        editText = chat.findViewById(com.brinetia.brinetia.R.id.message_text);
        // The field stays disabled until the chat is ready, so a send before this would do
        // nothing.
        settleUntil(editText::isEnabled);
    }

    /** The view of that type in the dialog shown last (a sheet, the GIF picker). */
    private static <T extends View> T inDialog(Class<T> type) {
        // Reads the decor view of the most recent dialog, so it must be called while the wanted
        // dialog is the latest one.
        return find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), type);
    }

    /** Opens the chat field's emoji sheet, as a tap on its emoji icon does. */
    private void openEmojiSheet() {
        // The emoji icon is the ShrinkableConstraintLayout inside the field.
        find(editText, ShrinkableConstraintLayout.class).performClick();
        AppRun.settle();
    }

    /** The GIF view of the chat's newest row when that user sent it, else null. */
    private BrinetiaGifView newestGif(String username) {
        // Adapter position 0 holds the newest row; it is null while that row is not bound.
        RecyclerView.ViewHolder newest = ((RecyclerView) chat.findViewById(com.brinetia.brinetia.R.id.scroll_view)).findViewHolderForAdapterPosition(0);
        android.widget.TextView name = newest == null ? null : newest.itemView.findViewById(com.brinetia.brinetia.R.id.name);
        // Only a row whose name text equals the username counts, which tells one sender's rows
        // from the other's.
        return name != null && name.getText().toString().equals(username) ? find(newest.itemView, BrinetiaGifView.class) : null;
    }

    /**
     * Picks the first GIF found for the tag, as the sheet's GIF tab and its picker's search do, and
     * waits until the field holds it. Returns how many GIFs the search found.
     */
    private int pickGif(String tag) {
        openEmojiSheet();
        // Tab index 1 is the GIF tab, whose picker holds the search field and the result grid.
        inDialog(TabLayout.class).getTabAt(1).select();
        AppRun.settle();
        EditText search = inDialog(EditText.class);
        search.setText(tag);
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        GridView found = inDialog(GridView.class);
        // Results arrive asynchronously, so the grid is polled before its first item is clicked.
        settleUntil(() -> found.getCount() > 0);
        found.performItemClick(found.getChildAt(0), 0, 0);
        // The field's text reading as a single space marks the attached GIF; waiting for it
        // confirms the pick was applied.
        settleUntil(() -> editText.getText().equals(" "));
        return found.getCount();
    }

    /**
     * Clicks every ImageView directly inside the field; the send icon is among them.
     */
    private void tapSend() {
        for (int i = 0; i < editText.getChildCount(); i++) {
            if (editText.getChildAt(i) instanceof ImageView) editText.getChildAt(i).performClick();
        }
    }

    @Test
    public void privateChatSendsReceivesAndUpdatesTheFeed() throws Exception {
        bensChatWithAva();

        // an emoji picked from the field's own sheet (its second, U+1F602), then one typed
        openEmojiSheet();
        // Index 1 of the sheet's list is its second emoji.
        inDialog(RecyclerView.class).getChildAt(1).performClick();
        AppRun.settle();
        tapSend();
        // If the message does not reach the other user within five seconds, poll returns null and
        // getString fails.
        assertEquals("\uD83D\uDE02", ava.poll(5, TimeUnit.SECONDS).getString("msg"));
        // the pickers' fire stays, the race car (no picker offers it) is kept out
        find(editText, EditText.class).setText("Nice run \uD83D\uDD25 \uD83C\uDFCE");
        String typed = "Nice run \uD83D\uDD25";
        tapSend();
        // The frame also carries the sender's uid and a timestamp d, which the reaction below uses
        // to target this message.
        JSONObject received = ava.poll(5, TimeUnit.SECONDS);
        assertEquals(typed, received.getString("msg"));
        assertEquals("p_ben", received.getString("u"));
        settleUntil(() -> AppRun.visibleTexts(chat).contains(typed));
        assertTrue(AppRun.visibleTexts(chat).contains(typed));

        // ava reacts to it; a long press on its chip lists who reacted
        avaSocket.send(new JSONObject().put("event", "on_add_reaction").put("emoji", "\uD83D\uDD25")
                .put("puid", "p_ben").put("ts", received.getLong("d")).toString());
        settleUntil(() -> AppRun.viewWithText(chat, "\uD83D\uDD25") != null);
        ((View) AppRun.viewWithText(chat, "\uD83D\uDD25").getParent().getParent()).performLongClick();
        settleUntil(() -> AppRun.dialogTexts().contains("ava_plays"));
        assertTrue(AppRun.dialogTexts().toString(), AppRun.dialogTexts().contains("ava_plays"));

        // type 0 marks a text message, where the GIF test's type 1 marks a GIF.
        avaSocket.send(new JSONObject().put("event", "message").put("msg", "hi ben").put("lid", 5L).put("type", 0).toString());
        settleUntil(() -> AppRun.visibleTexts(chat).contains("hi ben"));
        assertTrue(AppRun.visibleTexts(chat).contains("hi ben"));

        // The feed is fetched after the exchange, so the conversation must be in it, with the
        // other user as its partner.
        ChatFeedManager.INSTANCE.fetchChatFeed(context, null, null);
        AppRun.settle();
        Conversation inFeed = ChatFeedManager.INSTANCE.getConversation(conversation.getCid());
        assertNotNull(inFeed);
        assertEquals("p_ava", inFeed.getPUid());
        // turning the screen keeps the reacted users' list open
        chat.recreate();
        AppRun.settle();
        settleUntil(() -> AppRun.dialogTexts().contains("ava_plays"));
        assertTrue(AppRun.dialogTexts().toString(), AppRun.dialogTexts().contains("ava_plays"));
        avaSocket.close();
    }

    @Test
    public void aGifFromThePickerReachesTheOtherUserAndTheirsIsShown() throws Exception {
        bensChatWithAva();

        // A search for "car" finds exactly one GIF on this backend, and its id is race-car.
        assertEquals(1, pickGif("car"));
        tapSend();
        JSONObject received = ava.poll(5, TimeUnit.SECONDS);
        // type 1 marks a GIF frame, and its gif field carries the id.
        assertEquals(1, received.getInt("type"));
        assertEquals("race-car", received.getString("gif"));
        // ben's own GIF row is sized to its image
        settleUntil(() -> newestGif("ben_builds") != null && newestGif("ben_builds").getHeight() > 0);
        assertTrue(newestGif("ben_builds").getHeight() > 0);

        // ava's GIF is shown in ben's chat, sized to its image
        avaSocket.send(new JSONObject().put("event", "message").put("msg", "dancing-cat").put("lid", 6L).put("type", 1).toString());
        settleUntil(() -> newestGif("ava_plays") != null && newestGif("ava_plays").getHeight() > 0);
        assertTrue(newestGif("ava_plays").getHeight() > 0);
        avaSocket.close();
    }

    @Test
    public void removingAGifPickedOverAnotherGivesBackTheTypedText() throws Exception {
        bensChatWithAva();
        EditText field = find(editText, EditText.class);
        field.setText("Look at this");
        // A GIF picked over typed text replaces that text in the field.
        pickGif("car");
        AppRun.settle();
        BrinetiaGifView shown = find(editText, BrinetiaGifView.class);
        // The height after the first pick, compared below with a second pick of the same GIF.
        int sized = shown.getHeight();
        pickGif("car");
        // the same GIF picked again is sized to its image as before
        settleUntil(() -> shown.getHeight() == sized);
        assertEquals(sized, shown.getHeight());
        // the user deletes the GIF's placeholder
        field.setText("");
        assertEquals("Look at this", field.getText().toString());
        avaSocket.close();
    }

    @Test
    public void aUserMutedInChatIsToldForHowLongAndSendsNothing() throws Exception {
        // the server's moderators muted ben for three hours (a field of his record on the stand-in)
        ((java.util.Map<String, JSONObject>) AppRun.backend("users")).get("p_ben")
                .put("socialBan", System.currentTimeMillis() + Duration.ofHours(3).toMillis());
        bensChatWithAva();

        find(editText, EditText.class).setText("hello ava");
        tapSend();
        AppRun.settle();
        String texts = AppRun.dialogTexts().toString();
        assertTrue(texts, texts.contains("You can't send messages for 3 hours."));
        // Waits one second; null means nothing reached the other user.
        assertEquals(null, ava.poll(1, TimeUnit.SECONDS));
        avaSocket.close();
    }

    @Test
    public void theChatTabListsTheConversationsWithTheirLastMessage() throws Exception {
        bensChatWithAva();
        avaSocket.send(new JSONObject().put("event", "message").put("msg", "see you in the castle").put("lid", 6L).put("type", 0).toString());
        settleUntil(() -> AppRun.visibleTexts(chat).contains("see you in the castle"));
        // Closes the socket before the main screen is opened.
        avaSocket.close();

        AppRun.grantMainScreenAccess();
        Activity main = AppRun.start(new Intent(context, MainActivity.class));
        main.findViewById(com.brinetia.brinetia.R.id.chat_feed_tab).findViewById(com.brinetia.brinetia.R.id.shrink).performClick();
        AppRun.settle();
        List<String> feed = AppRun.visibleTexts(main);
        // In visible order, the last message follows the username on its row.
        assertEquals("see you in the castle", feed.get(feed.indexOf("ava_plays") + 1));
    }

    @Test
    public void aChatRequestIsListedForTheOtherUserWhoAcceptsIt() {
        login("ben_builds", "benpass1");
        // One account sends the request, then the receiving account signs in and fetches its feed.
        conversationWith("p_cleo");
        login("cleo_racer", "cleopass1");
        ChatFeedManager.INSTANCE.fetchChatFeed(context, null, null);
        AppRun.settle();
        // Exactly one pending request for the receiving account.
        assertEquals(1, ChatFeedManager.INSTANCE.getChatRequests().size());
        Activity requests = AppRun.start(new Intent(context, ChatRequestActivity.class));
        assertTrue(AppRun.visibleTexts(requests).contains("ben_builds"));

        // Tapping the row starts the chat screen; the test captures that intent and starts it
        // itself.
        Intent request = tapRequestOf(requests, "ben_builds");
        Activity fromBen = AppRun.start(request);
        fromBen.findViewById(com.brinetia.brinetia.R.id.accept_button).performClick();
        AppRun.settle();
        // After accepting, the message field shows, so the request has become a chat.
        assertTrue(fromBen.findViewById(com.brinetia.brinetia.R.id.message_text).isShown());
        ChatFeedManager.INSTANCE.fetchChatFeed(context, null, null);
        AppRun.settle();
        // Accepting removes the request from the feed and lists the conversation instead.
        assertTrue(ChatFeedManager.INSTANCE.getChatRequests().isEmpty());
        Conversation withBen = (Conversation) request.getSerializableExtra("conversation");
        assertNotNull(ChatFeedManager.INSTANCE.getConversation(withBen.getCid()));
    }

    /** Taps the request row that names the user; answers the chat screen it opens. */
    private static Intent tapRequestOf(Activity requests, String name) {
        // Walks up from the text to its first ancestor with a click listener.
        View row = AppRun.viewWithText(requests, name);
        while (!row.hasOnClickListeners()) row = (View) row.getParent();
        row.performClick();
        // Returns the next started PrivateChatActivity intent.
        return AppRun.nextStarted(PrivateChatActivity.class);
    }

    @Test
    public void reportingAUserSendsTheReasonsAndOffersToBlock() {
        login("ben_builds", "benpass1");
        Conversation conversation = conversationWith("p_ava");
        // A bare activity hosts the dialog; no app screen is needed.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        boolean[] blockOffered = {false};
        Blockable blockable = new Blockable() {
            @Override public void block() { }
            @Override public void unblock() { }
            @Override public void forceBlockDialog(boolean activateBlock) { blockOffered[0] = activateBlock; }
        };
        // The report offers one reason. Choosing item 0 selects it, and the positive button sends
        // it.
        new ReportDialog(activity, 2, conversation.getCid(), "p_ava", "ava_plays", blockable,
                List.of(com.brinetia.brinetia.R.string.reason_harassment)).show();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.settle();

        assertEquals(context.getString(com.brinetia.brinetia.R.string.report_sent), ShadowToast.getTextOfLatestToast());
        // After the report is sent, the dialog asks the Blockable to show its block dialog with
        // blocking on.
        assertTrue(blockOffered[0]);
    }

    @Test
    public void blockingAndUnblockingAUserIsConfirmedFirstAndRemembered() {
        login("ben_builds", "benpass1");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The fifth argument true blocks and false unblocks, as the assertions after each
        // confirmation show.
        new BlockUserDialog(activity, "ava_plays", "p_ava", false, true, null);
        ShadowDialog.getLatestDialog().findViewById(com.brinetia.brinetia.R.id.positive).performClick();
        AppRun.settle();
        assertTrue(FollowingAndBlockManager.INSTANCE.getBlockRelation("p_ava"));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("ava_plays"));

        new BlockUserDialog(activity, "ava_plays", "p_ava", false, false, null);
        ShadowDialog.getLatestDialog().findViewById(com.brinetia.brinetia.R.id.positive).performClick();
        AppRun.settle();
        assertFalse(FollowingAndBlockManager.INSTANCE.getBlockRelation("p_ava"));

        // answers that arrive after the user left the screen still count
        new BlockUserDialog(activity, "ava_plays", "p_ava", false, true, null);
        ShadowDialog.getLatestDialog().findViewById(com.brinetia.brinetia.R.id.positive).performClick();
        // Finishing the activity before the answer is processed checks that the result is still
        // stored.
        activity.finish();
        AppRun.settle();
        assertTrue(FollowingAndBlockManager.INSTANCE.getBlockRelation("p_ava"));
        // A new host activity for the unblock, since the previous one is finished.
        Activity leaving = Robolectric.buildActivity(Activity.class).setup().get();
        new BlockUserDialog(leaving, "ava_plays", "p_ava", false, false, null);
        ShadowDialog.getLatestDialog().findViewById(com.brinetia.brinetia.R.id.positive).performClick();
        leaving.finish();
        AppRun.settle();
        assertFalse(FollowingAndBlockManager.INSTANCE.getBlockRelation("p_ava"));
    }

    @Test
    public void aPushIsHandedToItsHandlerAndItsNotificationTracksDismissal() {
        login("ben_builds", "benpass1");
        BrinetiaMessagingService service = Robolectric.buildService(BrinetiaMessagingService.class).create().get();
        // A dialogNotification push that carries both notification fields and dialog fields.
        service.onMessageReceived(new RemoteMessage.Builder("push")
                .addData("nType", "dialogNotification")
                .addData("title", "Big news")
                .addData("noti_message", "Open the app")
                .addData("dialog_title", "Big news")
                .addData("dialog_body", "Open the app")
                .build());
        AppRun.settle();

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        // The push posts exactly one notification.
        assertEquals(1, posted.size());
        // The delete intent is a PendingIntent; its saved intent names the receiver that handles
        // dismissal.
        Intent dismissed = shadowOf(posted.get(0).deleteIntent).getSavedIntent();
        assertEquals(NotificationDismissReceiver.class.getName(), dismissed.getComponent().getClassName());
    }

    @Test
    public void anOpenPrivateChatKeepsTellingTheServerTheUserIsOnline() throws Exception {
        bensChatWithAva();
        java.util.Map<String, Long> lastSeen = (java.util.Map<String, Long>) AppRun.backend("lastSeen");
        // The entry is removed first, so it can only come back through the open chat's periodic
        // call.
        lastSeen.remove("p_ben");
        // Ten seconds of main-looper time lets the chat's periodic work run; settleUntil then
        // waits for the request to land.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        settleUntil(() -> lastSeen.containsKey("p_ben"));
        assertTrue(lastSeen.containsKey("p_ben"));
        avaSocket.close();
    }

    @Test
    public void aRecurringTaskRunsEveryIntervalUntilStopped() {
        int[] runs = {0};
        // Interval of 1000 ms; the action counts its runs.
        RecurringTask task = new RecurringTask(1000, () -> {
            runs[0]++;
            return kotlin.Unit.INSTANCE;
        });
        // start(false) does not run the action at once. Over 3500 ms it runs at 1000, 2000 and
        // 3000, three times in all.
        task.start(false);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals(3, runs[0]);
        // After stop, no more runs happen in the next 3000 ms.
        task.stop();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(3, runs[0]);
    }

    @Test
    public void theReactedUsersListStopsAfterItsLastPage() {
        // Resets the paging key so that the fetch starts from the first page.
        UsersReactedManager.INSTANCE.setLastKey("");
        boolean[] failed = {false};
        List<List<?>> pages = new ArrayList<>();
        // The first lambda receives each page; the second records a failure.
        UsersReactedManager.INSTANCE.fetchUsersReacted(context, 1L, "p_ava", "x", "", false,
                page -> { pages.add(page); return kotlin.Unit.INSTANCE; },
                (domain, message, code) -> { failed[0] = true; return kotlin.Unit.INSTANCE; });
        AppRun.settle();
        // Exactly one page arrives, it is empty, and no failure is reported, so the fetch ends
        // after the last page.
        assertEquals(1, pages.size());
        assertTrue(pages.get(0).isEmpty());
        assertFalse(failed[0]);
    }
}
