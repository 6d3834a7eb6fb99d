/*
 * Exercises the people features end to end through the real screens against a test server whose
 * user records the tests read and change directly. The covered features are profile editing,
 * viewing another user's page, spending keys to unlock chats and likes, swipe-dating likes and
 * matches, the five-interest limit, and the rules for an incomplete profile. forResult,
 * takePortrait, fromTab, row and label drive child screens and hand their results back to the
 * parent. page and opened pick the right queued screen out of the application's started intents.
 * online logs a user in over a separate TLS-only XMPP connection so that swipe-dating has someone
 * online to show.
 */
package com.midalia.blquan.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.midalia.blquan.AppTest;
import com.midalia.blquan.R;
import com.lorentzos.flingswipe.SwipeFlingAdapterView;
import com.midalia.blquan.db.model.Recommend;
import com.midalia.blquan.stub.FindStore;
import com.midalia.blquan.stub.PeopleStore;
import com.midalia.blquan.stub.Store;
import com.midalia.blquan.widget.ShareInviteDialog;
import com.midalia.blquan.widget.PredicateLayout;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;

public class PeopleJobsTest extends AppTest {

    /** Starts the Activity that from started for a result, drives it with child, and hands its result back. */
    private static <T extends Activity> T forResult(Activity from, Class<T> cls, Child<T> child) throws Exception {
        // This takes, and so removes, the pending for-result intent from the parent before
        // checking which screen it targets.
        ShadowActivity.IntentForResult next = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(cls.getName(), next.intent.getComponent().getClassName());
        T activity = start(cls, next.intent);
        // The child must be driven before its result is read. receiveResult then calls the
        // parent's onActivityResult with whatever code and intent the child set.
        child.drive(activity);
        shadowOf(from).receiveResult(next.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        return activity;
    }

    interface Child<T> {
        void drive(T activity) throws Exception;
    }

    /** Taps the portrait, picks the camera, and takes a photo. */
    private static void takePortrait(Activity page) throws Exception {
        page.findViewById(R.id.portrait).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.camera).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(page).getNextStartedActivityForResult();
        Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // A real 400x300 JPEG is written at the EXTRA_OUTPUT path the app chose, so the later crop
        // and upload have a decodable file.
        try (FileOutputStream out = new FileOutputStream(photo.getPath())) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result data is null because the camera writes to the given URI, and the app is
        // expected to read the photo from there.
        shadowOf(page).receiveResult(camera.intent, Activity.RESULT_OK, null);
    }

    /** Opens a tab of the main screen and taps an entry in it; returns the screen the entry opens. */
    private static Activity fromTab(Activity main, int tab, int entry, Class<? extends Activity> cls) throws Exception {
        main.findViewById(tab).performClick();
        // This idle lets the tab switch settle so that the entry view is attached before it is
        // looked up.
        idleFor(100);
        main.findViewById(entry).performClick();
        return opened(cls);
    }

    private static View row(Activity activity, String label) {
        // Profile rows are found by their tag inside the list layout, and the tag is the row's
        // label.
        return ((LinearLayout) activity.findViewById(android.R.id.list)).findViewWithTag(label);
    }

    private static void label(LabelSelect select, String name) {
        ((PredicateLayout) select.findViewById(R.id.label_group)).findViewWithTag(name).performClick();
        select.findViewById(R.id.back).performClick();
    }

    /** A edits the own profile from the mine hub: portrait through camera and Cropper, name, birthday, sex, places, college, industry, job, interests. */
    @Test
    public void editOwnProfile() throws Exception {
        Store.User ann = newUser("ann1@acme.example", "abc123", "Ann");
        Activity main = login("ann1@acme.example", "abc123");
        final PersonPageEdit edit = (PersonPageEdit) fromTab(main, R.id.tab_mine, R.id.see_person_page, PersonPageEdit.class);
        // The nickname filling in shows that the profile has loaded. Edits made before that could
        // be overwritten by the load.
        waitFor(() -> row(edit, PersonPageEdit.nickname) != null
                && ((EditText) row(edit, PersonPageEdit.nickname).findViewById(R.id.value)).getText().length() > 0);

        takePortrait(edit);
        // The crop is confirmed from the title bar, and its result goes back to the edit screen,
        // which uploads the portrait.
        forResult(edit, Cropper.class, c -> c.findViewById(R.id.title_bar_operate).performClick());
        // The wait lasts until the server record has a head icon and the loading view has gone.
        waitFor(() -> ann.headIcon.length() > 0 && edit.getWindow().getDecorView().findViewWithTag("loading") == null);

        ((EditText) row(edit, PersonPageEdit.nickname).findViewById(R.id.value)).setText("安妮");
        row(edit, "生日").performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so month index 2 is saved as month 03.
        date.updateDate(1995, 2, 2);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        row(edit, PersonPageEdit.gender).performClick();
        pick("女");
        row(edit, PersonPageEdit.live).performClick();
        pick("广东", "深圳");
        row(edit, PersonPageEdit.hometown).performClick();
        pick("浙江", "杭州");
        row(edit, PersonPageEdit.college).performClick();
        pick("北京", "清华大学");
        row(edit, PersonPageEdit.industry).performClick();
        // Choosing an industry opens a second LabelSelect for the job title, so two rounds are
        // driven in turn.
        forResult(edit, LabelSelect.class, s -> label(s, "IT|互联网"));
        forResult(edit, LabelSelect.class, s -> label(s, "产品经理"));
        row(edit, PersonPageEdit.interest).findViewById(R.id.value).performClick();
        forResult(edit, InterestSelect.class, s -> {
            GridView grid = (GridView) s.findViewById(R.id.recycler_grid);
            // Grid positions are zero-based and interest ids start at 1, so positions 0 and 2 are
            // saved as "1,3".
            grid.getChildAt(0).findViewById(R.id.interest_check).performClick();
            grid.getChildAt(2).findViewById(R.id.interest_check).performClick();
            s.findViewById(R.id.back).performClick();
        });
        // Back is what saves the profile, and the screen finishes only after the save goes
        // through.
        edit.findViewById(R.id.back).performClick();
        waitFor(() -> edit.isFinishing());

        assertEquals("安妮", ann.nickname);
        assertEquals("1995-03-02", ann.birthday);
        assertEquals(0, ann.sex);
        assertEquals("广东 深圳", ann.live);
        assertEquals("浙江 杭州", ann.home);
        assertEquals("清华大学", ann.schoolName);
        assertEquals("IT|互联网", ann.jobIndustry);
        assertEquals("产品经理", ann.jobTitle);
        assertEquals("1,3", ann.interests);
    }

    /** The profile page of a user the server does not know: told, and the loading spinner goes. */
    @Test
    public void profileOfAnUnknownUser() throws Exception {
        newUser("ann10@acme.example", "abc123", "Ann");
        login("ann10@acme.example", "abc123");
        // The jid "999999" belongs to no user in the server store.
        start(PersonPageEdit.class, new Intent(RuntimeEnvironment.getApplication(), PersonPageEdit.class).putExtra("jid", "999999"));
        waitFor(() -> "该用户不存在".equals(toast()));
        // The loading dialog was shown for the lookup and must be dismissed once the failure
        // arrives.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** A, with a filled-in profile (the stand-in keeps its users from test to test: each test has its own). */
    private static Store.User ann(String email) {
        // Each test passes its own email because server users persist across tests.
        Store.User ann = newUser(email, "abc123", "Ann");
        ann.sex = 0;
        ann.birthday = "1995-03-02";
        ann.live = "广东 深圳";
        ann.jobIndustry = "IT|互联网";
        ann.jobTitle = "产品经理";
        ann.interests = "1,3";
        // A complete value of 1 is what lets this user use swipe-dating and be saved without the
        // required-field checks. Compare profileLeftIncomplete, where a user without it is
        // refused.
        ann.complete = 1;
        return ann;
    }

    private static PersonPage page(Store.User who, int from) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PersonPage.class);
        // This drains the application's queue of started intents, so later reads of it see only
        // what this page starts.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // screens the main screen opened on the way
        }
        // The tests pass a "from" of 1 when the page is opened from the feed, and 0 when it is
        // opened from a card, which starts the chat button locked.
        return start(PersonPage.class, intent.putExtra("jid", who.uid).putExtra("from", from));
    }

    /** The screen the app opened last of the given class (screens opened on the way are passed over). */
    private static Activity opened(final Class<? extends Activity> cls) throws Exception {
        waitFor(() -> {
            Intent next;
            // Queued intents for other classes are discarded one by one, and the loop stops at the
            // first of the wanted class without removing it.
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity()) != null
                    && !next.getComponent().getClassName().equals(cls.getName())) {
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            return next != null;
        });
        // The intent that was peeked and left at the head of the queue is the one started here.
        return startNext();
    }

    /** The page's own chat button (the info page inside it has one of its own, hidden). */
    private static TextView chat(PersonPage page) {
        // This is the first child of the content frame, the page's own layout.
        ViewGroup root = (ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        // The search starts from the layout's last child so that it finds the visible chat button
        // and not the hidden one inside the info page.
        return (TextView) root.getChildAt(root.getChildCount() - 1).findViewById(R.id.chat);
    }

    /** B opens A's page from the feed: info and posts, share, report, chat. */
    @Test
    public void viewAPerson() throws Exception {
        Store.User ann = ann("ann2@acme.example");
        // 30 years old tomorrow: 29 today
        Calendar born = Calendar.getInstance();
        // Worked example: the birthday is set to one day short of 30 years ago, so the age shown
        // is 29. The %tF format writes it as yyyy-MM-dd.
        born.add(Calendar.YEAR, -30);
        born.add(Calendar.DATE, 1);
        ann.birthday = String.format("%tF", born);
        server.store.addPost(ann.uid, "周末去爬山", "text", 0, null, new ArrayList<String>());
        newUser("bob2@acme.example", "abc123", "Bob");
        login("bob2@acme.example", "abc123");
        final PersonPage page = page(ann, 1);
        waitFor(() -> texts(page).contains("产品经理") && texts(page).contains("周末去爬山"));
        assertTrue(texts(page).contains("Ann | "));
        assertTrue(texts(page).contains("广东 深圳"));
        // The page's text is passed as the failure message, so a wrong age shows what was actually
        // rendered.
        assertTrue(texts(page), texts(page).contains("  29 | "));

        page.findViewById(R.id.share).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ShareInviteDialog);
        ShadowDialog.getLatestDialog().dismiss();
        // The report is chosen by calling the context-menu handler directly with the report item,
        // which needs no long press.
        page.onContextItemSelected(new RoboMenuItem(R.id.report));
        // The first reason offered is picked, and the report reaches the server asynchronously.
        pick(((String) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0]));
        waitFor(() -> !FindStore.of(server.store).reports.isEmpty());
        assertEquals(ann.uid, FindStore.of(server.store).reports.get(0).id);

        chat(page).performClick();
        Intent chat = shadowOf(page).getNextStartedActivity();
        assertEquals(Chat.class.getName(), chat.getComponent().getClassName());
        assertEquals(ann.uid, chat.getStringExtra("friendJid"));

        // made again (as on a rotation): the pager brings its pages back without getItem, and share still opens
        ActivityController<PersonPage> turned = Robolectric.buildActivity(PersonPage.class, page.getIntent()).setup();
        waitFor(() -> texts(turned.get()).contains("产品经理") && texts(turned.get()).contains("周末去爬山"));
        turned.recreate();
        idleFor(100);
        turned.get().findViewById(R.id.share).performClick();
        // The dialog must be both the share dialog and showing, because a dialog that was created
        // but never shown would pass the type check alone.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ShareInviteDialog && ShadowDialog.getLatestDialog().isShowing());
    }

    /** B asks for A's contact from a card: a love key unlocks the chat, and the balance drops. */
    @Test
    public void unlockAChatWithAKey() throws Exception {
        Store.User ann = ann("ann3@acme.example");
        Store.User bob = newUser("bob3@acme.example", "abc123", "Bob");
        Activity main = login("bob3@acme.example", "abc123");
        final PersonPage page = page(ann, 0);
        TextView chat = chat(page);
        // The page was opened with a "from" of 0, so it starts with the locked ask-for-contact
        // label rather than a plain chat.
        assertEquals("索要联系", chat.getText().toString());
        chat.performClick();
        final Dialog unlock = ShadowDialog.getLatestDialog();
        // The unlock dialog loads the balance from the server. A new user's balance shows as 3
        // here.
        waitFor(() -> ((TextView) unlock.findViewById(R.id.look_rule)).getText().toString().contains("剩余3把"));
        unlock.findViewById(R.id.unlock).performClick();
        waitFor(() -> shadowOf(page).peekNextStartedActivity() != null);
        assertEquals(Chat.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        // Worked example: one unlock spends one key, so the balance goes from 3 to 2, and the
        // button switches to the chat label.
        assertEquals(2, PeopleStore.of(server.store).keys(bob.uid));
        assertEquals("聊天", chat.getText().toString());

        final Activity rule = fromTab(main, R.id.tab_mine, R.id.key_rule, KeyRule.class);
        waitFor(() -> "2".equals(((TextView) rule.findViewById(R.id.keyCount)).getText().toString()));
        // opened again, it asks on the app's one request queue (no new dispatcher threads)
        long threads = AccountJobsTest.volleyThreads();
        final Activity again = start(KeyRule.class);
        waitFor(() -> "2".equals(((TextView) again.findViewById(R.id.keyCount)).getText().toString()));
        assertFalse(AccountJobsTest.volleyThreads() > threads);
    }

    private static Store.User bob(String email) {
        Store.User bob = newUser(email, "abc123", "Bob");
        bob.sex = 1;
        // A sex of 1 with a complete profile is enough for this user to appear in swipe-dating as
        // the opposite sex to the users built by ann().
        bob.complete = 1;
        return bob;
    }

    /** In swipe-dating, passes the cards on top until who's card, and likes that one. */
    private static void likeOnCards(final Activity fling, Store.User who) throws Exception {
        final SwipeFlingAdapterView cards = (SwipeFlingAdapterView) fling.findViewById(R.id.swipe_fling);
        while (true) {
            // The wait lasts until the card stack has an item and its top-card listener is wired;
            // before that, a button press does nothing.
            waitFor(() -> cards.getAdapter() != null && cards.getAdapter().getCount() > 0 && cards.getTopCardListener() != null);
            final Object top = cards.getAdapter().getItem(0);
            boolean it = ((Recommend) top).uid.equals(who.uid);
            // The target card gets love and any other card gets pass, so the loop keeps clearing
            // cards until the target reaches the top.
            fling.findViewById(it ? R.id.love : R.id.pass).performClick();
            // The check compares references, so it ends the wait once the top card has become a
            // different object or the stack has emptied.
            waitFor(() -> cards.getAdapter().getCount() == 0 || cards.getAdapter().getItem(0) != top);
            if (it) {
                return;
            }
        }
    }

    /** The user, online on another phone (swipe-dating starts with the users online). */
    private static XMPPTCPConnection online(Store.User u) throws Exception {
        ConnectionConfiguration config = new ConnectionConfiguration(server.host(), server.xmppPort());
        // TLS is required, as for the app's own connection. Each caller disconnects the returned
        // connection itself.
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
        XMPPTCPConnection phone = new XMPPTCPConnection(config);
        phone.connect();
        // The login uses the uid at the server's host with the resource "phone", so this session
        // is separate from the app's.
        phone.login(u.uid + "@" + server.host(), u.password, "phone");
        return phone;
    }

    /**
     * A likes B in swipe-dating from Find, passing others (with nobody online no card comes, the buttons do nothing
     * and the menu still opens); B likes A there too, and the match opens Contract.
     */
    @Test
    public void swipeDating() throws Exception {
        Store.User ann = ann("ann4@acme.example");
        Store.User bob = bob("bob4@acme.example");
        Activity main = login("ann4@acme.example", "abc123");
        Activity fling = fromTab(main, R.id.tab_find, R.id.loves, SwipeFling.class);
        // No one is online yet, so there are no cards, and love and pass must be harmless no-ops.
        fling.findViewById(R.id.love).performClick();
        fling.findViewById(R.id.pass).performClick();
        fling.findViewById(R.id.menu).performClick();
        // The menu's item at index 1 is expected to be the "all" filter.
        assertEquals("全部", String.valueOf(ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getItem(1)));
        fling.finish();
        // The second user comes online before a new SwipeFling is opened, so the recommendations
        // fetched then include them.
        XMPPTCPConnection phone = online(bob);
        likeOnCards(fromTab(main, R.id.tab_find, R.id.loves, SwipeFling.class), bob);
        // The like is stored asynchronously, so the test polls for it before reading its value.
        waitFor(() -> PeopleStore.of(server.store).like(ann.uid, bob.uid) != null);
        assertTrue(PeopleStore.of(server.store).like(ann.uid, bob.uid).like);
        logOut();
        phone.disconnect();
        // The roles swap: the first user logs out of the app and comes online by phone, so the
        // second user's cards can include them.
        phone = online(ann);

        login("bob4@acme.example", "abc123");
        likeOnCards(start(SwipeFling.class), ann);
        // The second user's like completes a mutual like, and the app opens Contract for the
        // match.
        final Activity contract = opened(Contract.class);
        waitFor(() -> texts(contract).contains("Ann"));
        phone.disconnect();
    }

    /** A likes B; B sees the like in the likes list, spends a key to see who, likes back and gets the match; so does A. */
    @Test
    public void likeBackFromTheLikesList() throws Exception {
        Store.User ann = ann("ann5@acme.example");
        Store.User bob = bob("bob5@acme.example");
        XMPPTCPConnection phone = online(bob);
        login("ann5@acme.example", "abc123");
        likeOnCards(start(SwipeFling.class), bob);
        waitFor(() -> PeopleStore.of(server.store).like(ann.uid, bob.uid) != null);
        logOut();
        phone.disconnect();

        Activity main = login("bob5@acme.example", "abc123");
        final LikeList likes = (LikeList) fromTab(main, R.id.tab_mine, R.id.like_list, LikeList.class);
        final ListView list = (ListView) likes.findViewById(R.id.likeListView);
        waitFor(() -> list.getChildCount() > 0);
        assertTrue(texts(likes).contains("喜欢了你"));
        // The like row starts locked. Tapping the lock opens the same key dialog used on a
        // person's page.
        list.getChildAt(0).findViewById(R.id.lock).performClick();
        final Dialog unlock = ShadowDialog.getLatestDialog();
        waitFor(() -> ((TextView) unlock.findViewById(R.id.look_rule)).getText().toString().contains("剩余3把"));
        unlock.findViewById(R.id.unlock).performClick();
        // After a key is spent, the liker's name replaces the locked entry, and the balance drops
        // from 3 to 2.
        waitFor(() -> texts(likes).contains("Ann"));
        assertEquals(2, PeopleStore.of(server.store).keys(bob.uid));
        // Liking back from the row completes the match, so Contract opens and the row switches to
        // its matched label.
        list.getChildAt(0).findViewById(R.id.love).performClick();
        opened(Contract.class);
        waitFor(() -> texts(likes).contains("已一见钟情"));
        logOut();

        login("ann5@acme.example", "abc123");
        final LikeList annLikes = start(LikeList.class);
        // The first user's list shows the same match from their side.
        waitFor(() -> texts(annLikes).contains("已一见钟情") && texts(annLikes).contains("Bob"));
    }

    /** With no keys left the dialog refuses at once; a balance spent meanwhile is refused by the server; KeyRule shows 0. */
    @Test
    public void keyBalanceAtZero() throws Exception {
        Store.User ann = ann("ann6@acme.example");
        Store.User bob = bob("bob6@acme.example");
        login("bob6@acme.example", "abc123");
        PeopleStore people = PeopleStore.of(server.store);
        people.setKeys(bob.uid, 0);
        final PersonPage page = page(ann, 0);
        chat(page).performClick();
        final Dialog none = ShadowDialog.getLatestDialog();
        waitFor(() -> ((TextView) none.findViewById(R.id.look_rule)).getText().toString().contains("剩余0把"));
        // With a balance of 0, the dialog refuses locally: the toast is checked without waiting,
        // and the dialog stays open.
        none.findViewById(R.id.unlock).performClick();
        assertEquals("爱情钥匙不足，请查看钥匙获取规则", ShadowToast.getTextOfLatestToast());
        assertTrue(none.isShowing());
        none.findViewById(R.id.look_rule).performClick();
        final Activity rule = opened(KeyRule.class);
        waitFor(() -> "0".equals(((TextView) rule.findViewById(R.id.keyCount)).getText().toString()));
        none.dismiss();

        // A balance of 1 lets the dialog pass its local check. The balance is then cut to 0 on the
        // server before the tap, so the refusal must come from the server.
        people.setKeys(bob.uid, 1);
        chat(page).performClick();
        final Dialog one = ShadowDialog.getLatestDialog();
        waitFor(() -> ((TextView) one.findViewById(R.id.look_rule)).getText().toString().contains("剩余1把"));
        people.setKeys(bob.uid, 0);
        // The toast count is recorded first, so the wait below notices the server's toast even
        // though its text matches the earlier local one.
        final int toasts = ShadowToast.shownToastCount();
        one.findViewById(R.id.unlock).performClick();
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals("爱情钥匙不足，请查看钥匙获取规则", ShadowToast.getTextOfLatestToast());
        // A refused unlock leaves the button locked, starts no chat, and spends nothing.
        assertEquals("索要联系", chat(page).getText().toString());
        assertEquals(null, shadowOf(page).getNextStartedActivity());
        assertEquals(0, people.keys(bob.uid));
    }

    /** At most 5 interests: the ones held show checked, a sixth is refused, and one can be swapped for another. */
    @Test
    public void interestsLimitOfFive() throws Exception {
        Store.User ann = ann("ann7@acme.example");
        ann.interests = "1,2,3,4,5";
        // The portrait points at a URL on the test server's web root.
        ann.headIcon = server.url("web") + "/none.jpg";
        login("ann7@acme.example", "abc123");
        final PersonPageEdit edit = start(PersonPageEdit.class);
        // Five chips in the interest row show that all five held interests loaded before the
        // selector is opened.
        waitFor(() -> ((LinearLayout) row(edit, PersonPageEdit.interest).findViewById(R.id.value)).getChildCount() == 5);
        row(edit, PersonPageEdit.interest).findViewById(R.id.value).performClick();
        forResult(edit, InterestSelect.class, s -> {
            GridView grid = (GridView) s.findViewById(R.id.recycler_grid);
            for (int i = 0; i < 6; i++) {
                // Worked example: ids 1 to 5 sit at grid positions 0 to 4, so exactly the first
                // five are checked, and position 5 is not.
                assertEquals(i < 5, ((Checkable) grid.getChildAt(i).findViewById(R.id.interest_check)).isChecked());
            }
            Checkable sixth = (Checkable) grid.getChildAt(5).findViewById(R.id.interest_check);
            ((View) sixth).performClick();
            assertEquals("您的兴趣太广泛，请选择最感兴趣的5项", ShadowToast.getTextOfLatestToast());
            assertFalse(sixth.isChecked());
            // Unchecking position 0 (id 1) frees a slot, so the sixth item (id 6) is accepted. The
            // saved set becomes "2,3,4,5,6".
            grid.getChildAt(0).findViewById(R.id.interest_check).performClick();
            ((View) sixth).performClick();
            assertTrue(sixth.isChecked());
            s.findViewById(R.id.back).performClick();
        });
        assertEquals(5, ((LinearLayout) row(edit, PersonPageEdit.interest).findViewById(R.id.value)).getChildCount());
        edit.findViewById(R.id.back).performClick();
        waitFor(() -> edit.isFinishing());
        assertEquals("2,3,4,5,6", ann.interests);
    }

    private static void saveRefused(PersonPageEdit edit, String message) {
        // This idle lets the last edit be applied before back triggers the required-field check.
        idleFor(100);
        edit.findViewById(R.id.back).performClick();
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        // A refused save leaves the screen open on the same form.
        assertFalse(edit.isFinishing());
    }

    /** A profile left incomplete: swipe-dating sends to the profile form instead of liking, and the form saves only once it is filled. */
    @Test
    public void profileLeftIncomplete() throws Exception {
        Store.User ann = ann("ann8@acme.example");
        Store.User carl = newUser("carl8@acme.example", "abc123", "Carl");
        carl.headIcon = server.url("web") + "/none.jpg";
        // The first user is online so that the incomplete user's swipe-dating has a card to act
        // on.
        XMPPTCPConnection phone = online(ann);
        login("carl8@acme.example", "abc123");
        final Activity fling = start(SwipeFling.class);
        final SwipeFlingAdapterView cards = (SwipeFlingAdapterView) fling.findViewById(R.id.swipe_fling);
        waitFor(() -> cards.getAdapter() != null && cards.getTopCardListener() != null);
        Object top = cards.getAdapter().getItem(0);
        fling.findViewById(R.id.love).performClick();
        assertEquals("请先完善您的资料，才能开始邂逅缘分", ShadowToast.getTextOfLatestToast());
        idleFor(1000);
        // After 1000 ms the same card is still on top, so love neither removed it nor recorded a
        // like.
        assertEquals(top, cards.getAdapter().getItem(0));
        assertEquals(null, PeopleStore.of(server.store).like(carl.uid, ((Recommend) top).uid));
        phone.disconnect();

        // The refused love had also queued the profile form, which is picked out of the started
        // intents here.
        final PersonPageEdit edit = (PersonPageEdit) opened(PersonPageEdit.class);
        waitFor(() -> ((EditText) row(edit, PersonPageEdit.nickname).findViewById(R.id.value)).getText().length() > 0);
        ((EditText) row(edit, PersonPageEdit.nickname).findViewById(R.id.value)).setText("卡尔");
        saveRefused(edit, "生日必填哦");
        row(edit, "生日").performClick();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        saveRefused(edit, "性别必填哦");
        row(edit, PersonPageEdit.gender).performClick();
        pick("男");
        saveRefused(edit, "居住地必填哦");
        row(edit, PersonPageEdit.live).performClick();
        // This pick is saved as a single name rather than as two (checked below).
        pick("北京", "北京");
        row(edit, PersonPageEdit.industry).performClick();
        forResult(edit, LabelSelect.class, l -> label(l, "金融投资"));
        // The industry changed but the job LabelSelect is closed without a pick. The save must
        // then demand a new job.
        forResult(edit, LabelSelect.class, l -> l.findViewById(R.id.back).performClick());
        saveRefused(edit, "行业已修改，职位必须重新选择哟");
        row(edit, PersonPageEdit.job).performClick();
        forResult(edit, LabelSelect.class, l -> {
            // The job list now holds only the two titles for the new industry.
            assertEquals(2, ((PredicateLayout) l.findViewById(R.id.label_group)).getChildCount());
            label(l, "会计");
        });
        edit.findViewById(R.id.back).performClick();
        waitFor(() -> edit.isFinishing());
        assertEquals(1, carl.complete);
        assertEquals("1990-01-01", carl.birthday);
        assertEquals("北京", carl.live);
        assertEquals("会计", carl.jobTitle);
        // The same state check that refused the love now passes, because the profile is marked
        // complete.
        assertTrue(com.midalia.blquan.util.Tools.checkUserState(fling));
    }

    /** One's own page (opened with no jid): chat is off, and the info page gets the camera's photo for the Cropper. */
    @Test
    public void ownPage() throws Exception {
        ann("ann9@acme.example");
        login("ann9@acme.example", "abc123");
        // Without a jid extra the page shows the logged-in user's own profile, so its chat button
        // is disabled.
        final PersonPage page = start(PersonPage.class);
        assertFalse(chat(page).isEnabled());
        waitFor(() -> texts(page).contains("产品经理"));
        takePortrait(page);
        // The camera's result reaches the info page inside PersonPage, which starts Cropper for a
        // result.
        assertEquals(Cropper.class.getName(), shadowOf(page).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
