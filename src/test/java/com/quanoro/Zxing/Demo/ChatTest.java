package com.quanoro.Zxing.Demo;

import static com.quanoro.Zxing.Demo.testsupport.AppTest.fetch;
import static com.quanoro.Zxing.Demo.testsupport.AppTest.screen;
import static com.quanoro.Zxing.Demo.testsupport.AppTest.screenText;
import static com.quanoro.Zxing.Demo.testsupport.AppTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quanoro.Zxing.Demo.chatUtil.ChatUpLoadPhoto;
import com.quanoro.Zxing.Demo.chatUtil.Const;
import com.quanoro.Zxing.Demo.chatView.BaseActivity;
import com.quanoro.Zxing.Demo.chatView.ChatService;
import com.quanoro.Zxing.Demo.chatView.GroupeChatActivity;
import com.quanoro.Zxing.Demo.chatView.PrivateChatActivity;
import com.quanoro.Zxing.Demo.chatView.ShowImageActivity;
import com.quanoro.Zxing.Demo.chatadapter.FaceAdapter;
import com.quanoro.Zxing.Demo.chatentity.AudioMessageEntity;
import com.quanoro.Zxing.Demo.chatentity.BaseMessageEntity;
import com.quanoro.Zxing.Demo.chatentity.GroupeChatEntity;
import com.quanoro.Zxing.Demo.chatentity.ImageMessageEntity;
import com.quanoro.Zxing.Demo.chatentity.ImageOL;
import com.quanoro.Zxing.Demo.chatmodel.NetService;
import com.quanoro.Zxing.Demo.chatmodel.TApplication;
import com.quanoro.Zxing.Demo.display.HotGoodsThepopularityList;
import com.quanoro.Zxing.Demo.testsupport.AppTest;
import com.quanoro.Zxing.Demo.view.TabActivityGroup;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The product chat against the real XMPP server (xmpp/prosody.sh, fresh for each test), the other user being a
 * second Smack client; images and voice go through the backend replacement's file service.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
	/**
	 * The water product's room; tests that enter the chat assert that the app's "to" extra equals
	 * exactly this address.
	 */
	static final String ROOM = "示例牌矿泉水550ml@conference.chatserver";
	/**
	 * The app masks this name when it shows it, keeping the first three and last four digits, so
	 * 13800138000 appears as 138xxxx8000 in the screen assertions.
	 */
	static final String OTHER = "13800138000";

	@Rule
	public ExternalResource xmpp = new ExternalResource() {
		private File dir;

		@Override
		protected void before() throws Throwable {
			// The script gets this directory for its data, so each test's server starts empty, and
			// accounts must be registered again every time.
			dir = Files.createTempDirectory("chat-xmpp").toFile();
			prosody("start");
		}

		@Override
		protected void after() {
			prosody("stop");
			// Files.walk lists a directory before its contents, so the reverse order deletes files
			// before the directories holding them; otherwise directory deletes would fail on
			// non-empty directories.
			try (Stream<Path> files = Files.walk(dir.toPath())) {
				files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
			} catch (IOException e) {
				throw new AssertionError(e);
			}
		}

		private void prosody(String what) {
			try {
				// A non-zero exit from the script fails the test before it can run against a
				// server that is not up.
				assertEquals(0, new ProcessBuilder("bash", "xmpp/prosody.sh", what, dir.getPath()).inheritIO().start().waitFor());
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}
	};

	@Rule
	public ExternalResource backend = AppTest.backend();

	private final Application app = RuntimeEnvironment.getApplication();
	private XMPPConnection other;
	private MultiUserChat room;
	/** Every message the other user gets, room and private. */
	private final BlockingQueue<Message> got = new LinkedBlockingQueue<Message>();
	/** Counts the other user's messages over all tests: the app takes a repeated sender and time for a duplicate. */
	private static int sent;

	/**
	 * TApplication.conn is static, so without this disconnect the app's connection would outlive
	 * the test and reach the next test's server.
	 */
	@After
	public void tearDown() {
		if (other != null) {
			other.disconnect();
		}
		if (TApplication.conn != null) {
			TApplication.conn.disconnect();
		}
	}

	/** The other user: a plain Smack client, registered in band, in the product's room. */
	private void otherJoins() throws Exception {
		// The server is fresh for each test, so the account is always created here before the
		// login.
		other = new XMPPConnection(new ConnectionConfiguration(Const.IP, Const.PORT, Const.SERVERNAME));
		other.connect();
		new AccountManager(other).createAccount(OTHER, "123456");
		other.login(OTHER, "123456");
		// The listener is added before joining, so no room message sent after the join can be
		// missed.
		other.addPacketListener(p -> got.add((Message) p), new PacketTypeFilter(Message.class));
		room = new MultiUserChat(other, ROOM);
		room.join(OTHER);
	}

	/** The other user says something as the app does: its time as subject, the voice length as thread. */
	private void otherSays(String to, Message.Type type, String body, String thread) {
		Message m = new Message(to, type);
		// Both arguments see the count before the increment. For example, sent = 61 gives
		// "10:01:01", then becomes 62; times stay distinct up to 3600 messages.
		m.setSubject(String.format("2024-06-01 10:%02d:%02d", sent / 60, sent++ % 60));
		m.setThread(thread);
		m.setBody(body);
		other.sendPacket(m);
	}

	/** The next message the other user gets from alice whose body starts so (the app runs meanwhile). */
	private Message otherGets(String start) {
		Message[] found = new Message[1];
		waitFor(() -> {
			services();
			// The found check comes before the poll, so draining stops at the first match and
			// later messages stay queued for the next call. Messages skipped before the match are
			// dropped.
			for (Message m; found[0] == null && (m = got.poll()) != null;) {
				// This matches alice both as a room nick ("…/alice") and as a private chat sender
				// ("alice@…").
				if (m.getFrom().matches(".*/alice|alice@.*") && m.getBody() != null && m.getBody().startsWith(start)) {
					found[0] = m;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** Runs what the app handed to its services (Robolectric only records startService); true if any ran. */
	private boolean services() {
		boolean ran = false;
		// ran becomes true only after a loop body has run, so it reports whether any service was
		// started.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ran = true) {
			if (i.getComponent().getClassName().equals(NetService.class.getName())) {
				// NetService is started as an IntentService; every other service start is treated
				// as ChatService.
				Robolectric.buildIntentService(NetService.class, i).create().startCommand(0, 1);
			} else {
				Robolectric.buildService(ChatService.class, i).create().startCommand(0, 1);
			}
		}
		return ran;
	}

	/** Every start of the screen, once the app's services and screens are at rest. */
	private List<Intent> started(Class<? extends Activity> screen) {
		List<Intent> found = new ArrayList<Intent>();
		waitFor(() -> {
			boolean busy = services();
			// Starting a service or screen can start more, so found keeps growing across passes.
			// It returns only after a pass in which nothing new was started.
			for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; busy = true) {
				if (next.getComponent().getClassName().equals(screen.getName())) {
					found.add(next);
				}
			}
			return !found.isEmpty() && !busy;
		});
		return found;
	}

	/** What the device reports as the screen in front (Robolectric keeps no task list). */
	private void front(Class<? extends Activity> screen) {
		// The app sees this one task, with the given screen on top.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app, screen);
		List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<ActivityManager.RunningTaskInfo>();
		tasks.add(task);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(tasks);
	}

	/** alice opens the product page and taps its chat button; returns the chat screen starts it leads to. */
	private List<Intent> tapChat(String code, String productName) {
		ProductTest.loggedInAsAlice();
		Intent product = new Intent(app, GoodsMessageActivity.class).putExtra("msg", code).putExtra("ms", "1");
		GoodsMessageActivity page = Robolectric.buildActivity(GoodsMessageActivity.class, product).setup().get();
		TextView name = page.findViewById(R.id.goods_name_text1);
		waitFor(() -> name.getText().toString().equals(productName));
		page.findViewById(R.id.chat).performClick();
		// The dialog must be showing right after the tap, before started() runs the services that
		// close it.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		return started(GroupeChatActivity.class);
	}

	private ActivityController<GroupeChatActivity> enterChat() {
		Intent chat = tapChat(ProductTest.WATER, "示例牌矿泉水550ml").get(0);
		front(GroupeChatActivity.class);
		return Robolectric.buildActivity(GroupeChatActivity.class, chat).setup();
	}

	/** The last message row of the chat screen's list, and in it the view with that id (null if none). */
	private static View last(int id) {
		// If the list has no rows, getChildAt(-1) returns null, so this gives null rather than
		// throwing.
		View row = GroupeChatActivity.ll.getChildAt(GroupeChatActivity.ll.getChildCount() - 1);
		return row == null ? null : row.findViewById(id);
	}

	/** The device's media store, as far as a gallery pick needs it: where the picked picture is. */
	public static class Gallery extends ContentProvider {
		/**
		 * Set this before setupContentProvider. A null value yields a row with no file path.
		 */
		static String picked;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// One row is always returned, whatever URI or selection is asked for.
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			c.addRow(new Object[] { picked });
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** A PNG picture of that size, of noise like a photo (so it is as large as one). */
	private static byte[] png(int w, int h) throws Exception {
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		// The generator is seeded with the width, so the same size always gives the same bytes.
		// Random pixels keep PNG compression from shrinking the file.
		Random noise = new Random(w);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				image.setRGB(x, y, noise.nextInt());
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/** A short silent WAV, 8 kHz mono 8-bit. */
	private static byte[] wav() {
		// 844 bytes = 44-byte header + 800 data bytes. The RIFF size is 844 − 8 = 836. The byte
		// rate is 8000 Hz × 1 channel × 1 byte = 8000, so the 800 data bytes last 0.1 s.
		ByteBuffer b = ByteBuffer.allocate(844).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes()).putInt(836).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
				.putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(800);
		return b.array();
	}

	/** The other user puts a file on the file service and sends its address to the room, as the app does. */
	private void otherSendsFile(String type, String name, byte[] content, String thread) throws Exception {
		File f = new File(app.getCacheDir(), name);
		Files.write(f.toPath(), content);
		// The file is written to the cache first because the upload reads it from disk. Anything
		// but HTTP 200 fails the test here.
		assertEquals(200, ChatUpLoadPhoto.uploadFile(f, "http://chat.example:8081/mdl/WebForm1.aspx", app));
		// The body is the type tag followed by the file's download address under /mdl/files/.
		otherSays(ROOM, Message.Type.groupchat, type + "http://chat.example:8081/mdl/files/" + name, thread);
	}

	@Test
	public void chatButtonOnProductJoinsItsRoomInOneChatScreen() throws Exception {
		otherJoins();
		TabActivityGroup main = Robolectric.buildActivity(TabActivityGroup.class).setup().get();
		main.findViewById(R.id.radio_button0).performClick(); // both feed tabs live, each a BaseActivity
		List<Intent> chats = tapChat(ProductTest.WATER, "示例牌矿泉水550ml");
		assertEquals(1, chats.size());
		assertEquals(ROOM, chats.get(0).getStringExtra("to"));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(GoodsMessageActivity.chat.isEnabled());
		// Two occupants means alice's app has joined the room too.
		waitFor(() -> countOccupants() == 2);

		// A room message that comes while the screen is still opening is shown on it.
		front(GroupeChatActivity.class);
		// The screen is only created, not resumed, so the message below arrives while it is still
		// opening.
		ActivityController<GroupeChatActivity> c = Robolectric.buildActivity(GroupeChatActivity.class, chats.get(0)).create();
		waitFor(() -> !BaseActivity.rm.islist);
		otherSays(ROOM, Message.Type.groupchat, "<text>大家好", "");
		waitFor(() -> screen(c.get()).contains("大家好"));
		c.start().resume().visible();
		assertTrue(screen(c.get()).contains("聊聊\n"));
		assertTrue(screen(c.get()).contains("用户138xxxx8000\n大家好\n"));
	}

	private int countOccupants() {
		int n = 0;
		// The iterator is advanced in the update clause, so the body only counts.
		for (Iterator<String> i = room.getOccupants(); i.hasNext(); i.next()) {
			n++;
		}
		return n;
	}

	@Test
	public void hotGoodsRankByFollowersAndJoinTheTappedProductsRoom() throws Exception {
		otherJoins();
		ProductTest.loggedInAsAlice();
		HotGoodsThepopularityList hot = Robolectric.buildActivity(HotGoodsThepopularityList.class).setup().get();
		ListView rows = hot.findViewById(R.id.diaplay_winning_att);
		waitFor(() -> rows.getCount() == 3);
		assertTrue(screenText(rows).startsWith("示例牌矿泉水550ml\n2人关注\n"));
		shadowOf(rows).clickFirstItemContainingText("示例牌矿泉水550ml");
		assertTrue(screenText(BaseActivity.dlg.getWindow().getDecorView()).contains("正在进入聊天室"));
		List<Intent> chats = started(GroupeChatActivity.class); // the product page's room
		assertEquals(1, chats.size());
		assertEquals(ROOM, chats.get(0).getStringExtra("to"));
		waitFor(() -> countOccupants() == 2);
	}

	@Test
	public void followButtonFollowsTheProductAndMyAttentionsListIt() {
		Intent tea = tapChat(ProductTest.TEA, "示例牌绿茶500ml").get(0); // alice follows only the water
		GroupeChatActivity chat = Robolectric.buildActivity(GroupeChatActivity.class, tea).setup().get();
		View follow = chat.findViewById(R.id.more);
		waitFor(() -> follow.getVisibility() == View.VISIBLE);
		assertEquals(R.drawable.mdl_attention, shadowOf(follow.getBackground()).getCreatedFromResId());
		follow.performClick();
		waitFor(() -> ShadowToast.showedToast("关注成功"));
		assertEquals(R.drawable.mdl_attentioned, shadowOf(follow.getBackground()).getCreatedFromResId());
		MyAttActivity mine = Robolectric.buildActivity(MyAttActivity.class).setup().get();
		waitFor(() -> screen(mine).contains("示例牌绿茶500ml\n"));
		View again = Robolectric.buildActivity(GroupeChatActivity.class, tea).setup().get().findViewById(R.id.more);
		waitFor(() -> again.getVisibility() == View.VISIBLE);
		assertEquals(R.drawable.mdl_attentioned, shadowOf(again.getBackground()).getCreatedFromResId());
	}

	@Test
	public void textAndFacesGoBothWays() throws Exception {
		otherJoins();
		GroupeChatActivity chat = enterChat().get();
		// Timer threads are counted before any message, so later messages can be checked for
		// starting new ones.
		long timers = timerThreads();
		TextView input = chat.findViewById(R.id.et_pchat_input);
		input.setText("你好");
		chat.findViewById(R.id.groupe_face).performClick();
		GridView faces = chat.findViewById(R.id.gv_select_more);
		faces.performItemClick(faces.getAdapter().getView(0, null, faces), 0, 0);
		chat.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		chat.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(View.GONE, faces.getVisibility()); // back closes the face grid, not the screen
		assertFalse(chat.isFinishing());
		chat.findViewById(R.id.btn_pchat_send).performClick();
		// The chosen face is sent as its name appended to the typed text.
		assertEquals("<text>你好" + FaceAdapter.faceName[0], otherGets("<text>").getBody());
		waitFor(() -> screen(chat).contains("你好\uFFFC\n")); // the face drawn as an image

		otherSays(ROOM, Message.Type.groupchat, "<text>" + FaceAdapter.faceName[1] + "欢迎", "");
		waitFor(() -> screen(chat).contains("用户138xxxx8000\n\uFFFC欢迎\n"));

		// A message without a time (subject), as other clients send, does not stop the ones after it.
		Message untimed = new Message(ROOM, Message.Type.groupchat);
		untimed.setBody("<text>没有时间");
		other.sendPacket(untimed);
		otherSays(ROOM, Message.Type.groupchat, "<text>之后的话", "");
		waitFor(() -> screen(chat).contains("没有时间\n") && screen(chat).contains("之后的话\n"));
		assertTrue(timerThreads() <= timers); // plain messages schedule nothing, so they start no timer
	}

	private static long timerThreads() {
		// java.util.Timer names its threads "Timer-" followed by a number.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
	}

	@Test
	public void picturesAndVoiceGoUpAndComeDown() throws Exception {
		otherJoins();
		GroupeChatActivity chat = enterChat().get();
		ShadowActivity shadow = shadowOf(chat);

		// A picture from the gallery: the app copies and uploads it and sends its address.
		chat.findViewById(R.id.groupe_picture).performClick();
		ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		byte[] photo = png(64, 48);
		File picked = new File(app.getCacheDir(), "IMG_1.png");
		Files.write(picked.toPath(), photo);
		Gallery.picked = picked.getPath();
		Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
		shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		// "<image>" and "<audio>" are both 7 characters long, so substring(7) leaves the address.
		String image = otherGets("<image>").getBody().substring(7);
		assertTrue(image, image.startsWith("http://chat.example:8081/mdl/files/"));
		assertArrayEquals(photo, fetch(image));

		// A voice message: held to speak, released after the shortest length; the recording is what gets sent.
		chat.findViewById(R.id.audio_record).performClick();
		View speak = chat.findViewById(R.id.press_start_audio);
		// A down event followed by a cancel, with no up, tests that a taken-away touch drops the
		// recording.
		speak.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		speak.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 10, 10, 0)); // the touch is taken away
		assertFalse(ShadowDialog.getLatestDialog().isShowing()); // recording stopped and dropped
		assertEquals("按住    说话", ((TextView) speak).getText().toString());
		speak.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// The last entry under this tag holds the path of the file the current recording writes
		// to.
		List<ShadowLog.LogItem> rec = ShadowLog.getLogsForTag("fileabsolutepathaudio");
		byte[] voice = wav();
		Files.write(new File(rec.get(rec.size() - 1).msg).toPath(), voice); // Robolectric's recorder records nothing
		// The press lasts about 1.6 s, which the app reports as "1''".
		Thread.sleep(1600);
		speak.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
		Message audio = otherGets("<audio>");
		assertEquals("1''", audio.getThread());
		assertArrayEquals(voice, fetch(audio.getBody().substring(7)));

		// The other user's picture and voice come down and show.
		otherSendsFile("<image>", "other.png", png(60, 40), "");
		waitFor(() -> screen(chat).contains("用户138xxxx8000\n") && last(R.id.iv) != null);
		ImageView picture = (ImageView) last(R.id.iv);
		assertEquals(60, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());

		otherSendsFile("<audio>", "other.wav", voice, "2''");
		waitFor(() -> last(R.id.recordtime) != null);
		assertEquals("2''", ((TextView) last(R.id.recordtime)).getText().toString());
		// The row's tag holds the local path the voice was downloaded to.
		String saved = (String) last(R.id.iv).getTag();
		assertNotNull(saved);
		assertArrayEquals(voice, Files.readAllBytes(new File(saved).toPath()));
	}

	@Test
	public void tappingAPictureShowsItLarge() throws Exception {
		otherJoins();
		GroupeChatActivity chat = enterChat().get();
		otherSendsFile("<image>", "big.png", png(1200, 900), "");
		waitFor(() -> last(R.id.iv) != null);
		last(R.id.iv).performClick();
		Intent show = started(ShowImageActivity.class).get(0);
		ShowImageActivity big = Robolectric.buildActivity(ShowImageActivity.class, show).setup().get();
		ImageView image = big.findViewById(R.id.show_image);
		assertEquals(View.VISIBLE, image.getVisibility());
		assertEquals(1200, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
		big.findViewById(R.id.ll_image_show).performClick();
		assertTrue(big.isFinishing());
	}

	@Test
	public void privateChatRequestIsAnsweredThenEnded() throws Exception {
		otherJoins();
		GroupeChatActivity chat = enterChat().get();
		// The other user's own request to alice shows in the room; left untapped, it runs out after ten seconds.
		otherSays(ROOM, Message.Type.groupchat, "<chat>alice|" + OTHER + "向你发起私聊请求，点击接受!", "");
		waitFor(() -> screen(chat).contains("138xxxx8000向你发起私聊请求，点击接受!"));
		otherSays(ROOM, Message.Type.groupchat, "<text>有人吗", "");
		waitFor(() -> screen(chat).contains("有人吗"));

		// alice taps the other user's picture and asks for a private chat.
		last(R.id.touxiang).performClick();
		BaseMessageEntity.popupWindow.getContentView().findViewById(R.id.chatting).performClick();
		assertEquals("<chat>" + OTHER + "|alice向你发起私聊请求，点击接受!", otherGets("<chat>").getBody());
		Intent ask = started(PrivateChatActivity.class).get(0);
		assertEquals(OTHER + "@chatserver", ask.getStringExtra("TO"));
		front(PrivateChatActivity.class);
		PrivateChatActivity talk = Robolectric.buildActivity(PrivateChatActivity.class, ask).setup().get();
		assertTrue(screen(talk).contains("138xxxx8000\n"));
		// A volume key must not be consumed by the private chat screen.
		assertFalse(talk.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		// A picked picture that the media store has no file path for fails as an upload does, without a crash.
		talk.findViewById(R.id.private_picture).performClick();
		// A null path makes the picked picture fail as an upload does.
		Gallery.picked = null;
		Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
		shadowOf(talk).receiveResult(shadowOf(app).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/2")));
		waitFor(() -> ShadowToast.showedToast("网络未连接"));

		// The other user accepts; they talk; the other user ends it and alice is back in the room.
		otherSays("alice@chatserver", Message.Type.chat, "<tochat>我已进入房间，可以开始聊天了！", "");
		waitFor(() -> screen(talk).contains("我已进入房间，可以开始聊天了！"));
		((TextView) talk.findViewById(R.id.et_pchat_input)).setText("在吗");
		talk.findViewById(R.id.btn_pchat_send).performClick();
		Message said = otherGets("<text>");
		assertEquals(Message.Type.chat, said.getType());
		assertEquals("<text>在吗", said.getBody());
		otherSays("alice@chatserver", Message.Type.chat, "<unchat>客户已结束会话", "");
		waitFor(() -> screen(talk).contains("客户已结束会话"));
		assertTrue(ShadowToast.showedToast("三秒后自动退出私聊"));
		Intent back = started(GroupeChatActivity.class).get(0);
		assertTrue(talk.isFinishing());
		assertEquals(ROOM, back.getStringExtra("to"));
		waitFor(() -> ShadowToast.showedToast("138xxxx8000发送的请求已过期，你可主动向他人发起私聊请求"));
		assertFalse(ShadowToast.showedToast(OTHER + "发送的请求已过期，你可主动向他人发起私聊请求")); // no unmasked number
	}

	@Test
	public void takingUpAnotherRequestEndsThePrivateChatOnceWithItsOwnPartner() throws Exception {
		enterChat();
		List<String> drops = new CopyOnWriteArrayList<String>();
		// Records the recipient of every "<unchat>" message alice sends. String.valueOf turns a
		// null body into "null", so bodiless messages do not throw.
		TApplication.conn.addPacketSendingListener(p -> drops.add(p.getTo()), p -> p instanceof Message && String.valueOf(((Message) p).getBody()).startsWith("<unchat>"));
		// Marks OTHER as alice's current private chat partner before the first private screen
		// opens.
		Const.MESSAGETO = OTHER;
		front(PrivateChatActivity.class);
		ActivityController<PrivateChatActivity> talk = Robolectric.buildActivity(PrivateChatActivity.class,
				new Intent(app, PrivateChatActivity.class).putExtra("TO", OTHER + "@chatserver")).setup();
		// A request from a different user, which starts a second private chat screen.
		app.sendBroadcast(new Intent(Const.ACTION_REQUEST).putExtra("to", "13900139000"));
		Robolectric.buildActivity(PrivateChatActivity.class, started(PrivateChatActivity.class).get(0)).setup();
		talk.destroy(); // after the new screen is up
		waitFor(() -> !drops.isEmpty());
		// Waits a little longer so that a second, late "<unchat>" would also be caught before the
		// list is checked for exactly one.
		Thread.sleep(300);
		assertEquals(List.of(OTHER + "@chatserver"), drops);
	}

	@Test
	public void droppedConnectionRejoinsAndSendsWhatWaited() throws Exception {
		otherJoins();
		GroupeChatActivity chat = enterChat().get();
		// The field is private; closing the socket underneath the connection drops it without a
		// clean logout.
		Field socket = XMPPConnection.class.getDeclaredField("socket");
		socket.setAccessible(true);
		((Socket) socket.get(TApplication.conn)).close(); // the network drops
		waitFor(() -> !TApplication.conn.isAuthenticated());
		((TextView) chat.findViewById(R.id.et_pchat_input)).setText("断线时说的");
		chat.findViewById(R.id.btn_pchat_send).performClick();
		assertEquals("<text>断线时说的", otherGets("<text>").getBody()); // sent again once back in the room
		otherSays(ROOM, Message.Type.groupchat, "<text>欢迎回来", "");
		waitFor(() -> screen(chat).contains("欢迎回来"));

		// Leaving the chat and coming back in: alice is registered already.
		chat.findViewById(R.id.btn_group_chat_back).performClick();
		assertTrue(chat.isFinishing());
		GroupeChatActivity again = enterChat().get();
		otherSays(ROOM, Message.Type.groupchat, "<text>又见面了", "");
		waitFor(() -> screen(again).contains("又见面了"));

		// alice's chat account has a password of its own, not one every account shares.
		XMPPConnection guess = new XMPPConnection(new ConnectionConfiguration(Const.IP, Const.PORT, Const.SERVERNAME));
		guess.connect();
		// "123456" is the other user's password. Logging in as alice with it must fail.
		assertThrows(XMPPException.class, () -> guess.login("alice", "123456"));
		guess.disconnect();
	}

	@Test
	public void aPictureFromBeforeTheChatOpenedShowsAndLoadsAgain() throws Exception {
		BaseActivity.rm.clearlists(); // no chat screen open, as after leaving one
		BaseActivity.rm.isopen = false;
		otherJoins();
		Intent chat = tapChat(ProductTest.WATER, "示例牌矿泉水550ml").get(0);
		waitFor(() -> countOccupants() == 2);
		otherSendsFile("<image>", "early.png", png(30, 20), "");
		waitFor(() -> !BaseActivity.rm.lists.isEmpty()); // kept for the chat screen
		front(GroupeChatActivity.class);
		ActivityController<GroupeChatActivity> c = Robolectric.buildActivity(GroupeChatActivity.class, chat).create();
		waitFor(() -> last(R.id.siv) != null);
		c.start().resume().visible();
		waitFor(() -> {
			services();
			ImageView shown = (ImageView) last(R.id.siv);
			return shown.getVisibility() == View.VISIBLE && shown.getDrawable() != null;
		});
		assertEquals(View.GONE, last(R.id.iv).getVisibility());
		ImageView shown = (ImageView) last(R.id.siv);
		Object loaded = shown.getDrawable();
		assertEquals(30, ((BitmapDrawable) loaded).getBitmap().getWidth());

		// Loading it again (重新下载) off the UI thread, as the method asks: the picture is drawn anew on the UI thread.
		Thread load = new Thread(((ImageOL) BaseActivity.rm.lists.get(0))::downloadFile);
		load.start();
		load.join();
		// Right after the join the drawable is still the old one; the new one arrives only through
		// the UI thread.
		assertSame(loaded, shown.getDrawable()); // the loading thread left the views alone
		waitFor(() -> shown.getDrawable() != loaded);
		assertEquals(30, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());
		c.pause().stop().destroy(); // leaving the chat drops what was kept for it
	}

	@Test
	public void aReceivedVoicePlaysItsDownloadedFileAndAFailedPlayStops() throws Exception {
		otherJoins();
		enterChat();
		otherSendsFile("<audio>", "voice.wav", wav(), "1''");
		waitFor(() -> last(R.id.recordtime) != null);
		String saved = (String) last(R.id.iv).getTag();
		View voice = last(R.id.llout);
		voice.performClick(); // Robolectric's player knows no media yet: playing fails
		assertNull(GroupeChatActivity.mp);
		assertEquals(View.GONE, last(R.id.gv).getVisibility());

		// The media is made known with a 1000 ms duration and no preparation delay, so the second
		// tap can play.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(saved), new ShadowMediaPlayer.MediaInfo(1000, 0));
		voice.performClick();
		assertEquals(DataSource.toDataSource(saved), shadowOf(GroupeChatActivity.mp).getDataSource());
		assertEquals(View.VISIBLE, last(R.id.gv).getVisibility());
	}

	@Test
	public void unsentPictureAndVoiceAreSentFromTheirFiles() throws Exception {
		otherJoins();
		enterChat();
		// A picture made as the gallery pick makes it, sent with no row of its own yet: it gets one and goes out.
		byte[] photo = png(32, 24);
		File picked = new File(app.getCacheDir(), "unsent.png");
		Files.write(picked.toPath(), photo);
		ImageMessageEntity picture = new ImageMessageEntity();
		picture.setFrom(Const.userName);
		picture.setFileName(picked.getPath());
		picture.setUpload(picked);
		picture.reSendMessage(app);
		assertArrayEquals(photo, fetch(otherGets("<image>").getBody().substring(7)));
		waitFor(() -> last(R.id.iv) != null);

		// An older picture (ImageOL) whose resend cannot upload is kept for a retry, and the screen takes its failure.
		ImageOL older = new ImageOL("http://chat-server.example:8081/mdl/files/gone.png", app);
		older.setFrom(Const.userName);
		older.toView(app, true).findViewById(R.id.sendfail).setVisibility(View.VISIBLE);
		// Deleting the file it would upload makes the resend fail.
		older.getUpload().delete();
		older.reSendMessage(app);
		// The entity is kept in GroupeChatEntity.vector for a later retry.
		waitFor(() -> GroupeChatEntity.vector != null && GroupeChatEntity.vector.contains(older));
		shadowOf(Looper.getMainLooper()).idle(); // the upload-failed message, handled on the UI thread

		// A private voice message whose send failed (its row shows the failure mark) is sent again from its recording.
		front(PrivateChatActivity.class);
		Robolectric.buildActivity(PrivateChatActivity.class, new Intent(app, PrivateChatActivity.class).putExtra("TO", OTHER + "@chatserver")).setup();
		File recorded = new File(app.getCacheDir(), "unsent.wav");
		Files.write(recorded.toPath(), wav());
		AudioMessageEntity voice = new AudioMessageEntity();
		voice.setFrom(Const.userName);
		voice.setRecordTime("1''");
		voice.setFileName(recorded.getPath());
		voice.setUpload(recorded);
		voice.toView(app, true).findViewById(R.id.sendfail).setVisibility(View.VISIBLE);
		voice.reSendMessage(app);
		Message again = otherGets("<audio>");
		assertEquals(Message.Type.chat, again.getType());
		assertArrayEquals(wav(), fetch(again.getBody().substring(7)));
	}
}
