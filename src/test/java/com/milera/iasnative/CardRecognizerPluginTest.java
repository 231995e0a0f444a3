/*
 * End-to-end tests of card recognition. Each test writes card layouts into a temporary folder,
 * serves them through a local CardService, draws a tilted photo of a filled card with Android
 * graphics and passes it either to the plugin or straight to CardRecognizer. Answers come back on
 * a callback, so the helpers idle the main looper until one arrives. The checks then cover the
 * student ID, card number, extra data, chosen options and the written-answer crop, and one test
 * pins the error code that each bad input must give.
 */
package com.milera.iasnative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;

import cardservice.CardService;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.milera.iasnative.entity.RecognizerCallback;
import com.milera.iasnative.imgprocess.CardRecognizer;
import com.milera.plugins.PluginHost;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CardRecognizerPluginTest {

	/**
	 * The service is started with this value and it is passed as the second recognize argument; a
	 * different value must give error 6.
	 */
	private static final String SSK = "s3cret";
	// layout sizes, in pixels of the 800 x 1200 card that Recognizer reads; the page is drawn 1.5 times as large
	private static final int W = 20, H = 14, SPACE = 10;
	/**
	 * Four digits, so total is 4 in both student ID layouts; in the row drawing the first digit 4
	 * sits at layout x = 500 + 30 * 4 = 620, y = 94.
	 */
	private static final String STUDENT_ID = "4072";
	// [row, column] of the filled choice boxes: item 1 B, item 2 A and C, item 3 none, item 4 D
	private static final int[][] FILLED = {{0, 1}, {0, 4}, {0, 6}, {1, 7}};
	/**
	 * Option column centres, measured from the choice area's x of 40; the wider gap after the
	 * fourth column splits each row into two items.
	 */
	private static final int[] CHOICE_COLUMNS = {40, 70, 100, 130, 240, 270, 300, 330};

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * JUnit makes a new instance for each test, so each test gets a fresh activity and host.
	 */
	private final PluginHost host = new PluginHost();
	private CardService service;
	private String url;

	@Before
	public void startCardService() throws Exception {
		writeLayout(folder.getRoot());
		// Started on port 0; the URL is built from the port the service reports and is passed to
		// recognize as its third argument.
		service = new CardService(folder.getRoot(), SSK, 0);
		url = "http://127.0.0.1:" + service.port();
	}

	@After
	public void stopCardService() {
		// Stops the service that was started for this test.
		service.stop();
	}

	private static JSONObject rect(int x, int y, int width, int height) throws Exception {
		return new JSONObject().put("x", x).put("y", y).put("width", width).put("height", height);
	}

	private static JSONObject sizes(JSONObject part) throws Exception {
		// Adds the shared box size and both spacings to a student ID or choice part; both spacings
		// are SPACE.
		return part.put("optionWidth", W).put("optionHeight", H).put("optionVSpace", SPACE).put("blockPieceOptionSpace", SPACE);
	}

	private static void write(File dir, String name, Object json) throws Exception {
		Files.write(new File(dir, name).toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Writes four layouts from one mutable JSON object, so the order of writes matters. 1002 and
	 * 1003 keep the per-digit student ID part that was put in before 351, and 1003 overwrites the
	 * belong value set for 1002. Single objects stand where the entity classes hold lists, which
	 * is the shape CardCodeTest shows being read.
	 */
	private static void writeLayout(File dir) throws Exception {
		// The student ID area spans 480..790 by 40..220, and its block strip lies 130 below its
		// top, at 170..210, around the blocks drawn at y 190.
		JSONObject studentID = sizes(new JSONObject().put("rect", rect(480, 40, 310, 180))
				.put("blockPiecesRect", rect(0, 130, 310, 40)).put("total", STUDENT_ID.length()));
		JSONArray items = new JSONArray();
		// Item i has id 10 + i and option ids i*100+1 to i*100+4, so item 2's options are 201 to
		// 204.
		for (int i = 1; i <= 4; i++) {
			items.put(new JSONObject().put("id", 10 + i).put("type", 1).put("num", i).put("optionsnum", 4)
					.put("optionsIDs", new JSONArray(Arrays.asList(i * 100 + 1, i * 100 + 2, i * 100 + 3, i * 100 + 4))));
		}
		// Eight option columns with itemCount 2 give two items per row and four in all; the block
		// strip covers the top 40 units, y 420..460, around the blocks drawn at y 440.
		JSONObject choice = sizes(new JSONObject().put("rect", rect(40, 420, 720, 200)).put("blockPiecesRect", rect(0, 0, 720, 40))
				.put("optionCount", 8).put("itemCount", 2).put("total", 4)
				.put("exercise", new JSONObject().put("id", 1).put("type", 1).put("num", 1).put("item", items)));
		// The answer rectangle 40..760 by 700..1000 becomes page pixels 60..1140 by 1050..1500,
		// which holds the drawn cross.
		JSONObject topic = new JSONObject().put("optionWidth", W).put("optionHeight", H).put("exercise", new JSONObject()
				.put("id", 2).put("type", 5).put("num", 2).put("item", new JSONObject().put("id", 21).put("type", 5).put("num", 1)
						.put("rects", rect(40, 700, 720, 300)).put("subjectives", 9001)));
		// The card is 1200 x 1800, the size of the page bitmap; 1002 and 1003 vary belong and
		// recognizerNo for the error cases.
		JSONObject layout = new JSONObject().put("card", new JSONObject().put("width", 1200).put("height", 1800).put("belong", 1)
				.put("recognizerNo", 1000)).put("studentIDInfo", studentID).put("choices", choice).put("topics", topic);
		write(dir, "1001.json", layout);
		// Per-digit layout: a taller area, 40..340, with the block strip 250 below its top, at
		// 290..330, around the blocks drawn at y 310.
		layout.put("studentIDInfo", sizes(new JSONObject().put("rect", rect(480, 40, 310, 300))
				.put("blockPiecesRect", rect(0, 250, 310, 40)).put("total", STUDENT_ID.length())));
		write(dir, "351.json", layout);
		// Same layout under another belong value; recognizing it from KE_TANG must give error 12.
		layout.getJSONObject("card").put("belong", CardRecognizer.XUE_TANG);
		write(dir, "1002.json", layout);
		// belong is KE_TANG but recognizerNo is one above CardRecognizer.NO; recognizing it must
		// give error 8.
		layout.getJSONObject("card").put("belong", CardRecognizer.KE_TANG).put("recognizerNo", CardRecognizer.NO + 1);
		write(dir, "1003.json", layout);
		// Only these two cards get extras; assertRecognized reads examId 77 from cardInfo.extra.
		write(dir, "1001.extra.json", "{\"examId\": 77}");
		write(dir, "351.extra.json", "{\"examId\": 77}");
	}

	/** A black box of layout size w x h centred on layout point (x, y). */
	private static void mark(Canvas page, Paint black, float x, float y, float w, float h) {
		// Scales layout units by 1.5 into page pixels: a 20 x 14 block centred at (80, 440) covers
		// 105..135 by 649.5..670.5.
		page.drawRect((x - w / 2) * 1.5f, (y - h / 2) * 1.5f, (x + w / 2) * 1.5f, (y + h / 2) * 1.5f, black);
	}

	/** A photo of the card: a 1200 x 1800 black frame on white paper that fills most of the picture of a dark desk, its QR code holding qrText (none when null). */
	private static Bitmap card(String qrText) throws Exception {
		return card(qrText, false);
	}

	/** blockPerDigit: the student ID as cards numbered below 352 have it. */
	private static Bitmap card(String qrText, boolean blockPerDigit) throws Exception {
		Bitmap pageBitmap = Bitmap.createBitmap(1200, 1800, Bitmap.Config.ARGB_8888);
		pageBitmap.eraseColor(Color.WHITE);
		Canvas page = new Canvas(pageBitmap);
		Paint black = new Paint();
		black.setColor(Color.BLACK);
		if (qrText != null) {
			// Drawn in page pixels, without scaling: one 1 x 1 square for each set bit of the 270
			// x 270 matrix, at 60..330.
			BitMatrix qr = new QRCodeWriter().encode(qrText, BarcodeFormat.QR_CODE, 270, 270);
			for (int y = 0; y < qr.getHeight(); y++) {
				for (int x = 0; x < qr.getWidth(); x++) {
					if (qr.get(x, y)) {
						page.drawRect(60 + x, 60 + y, 61 + x, 61 + y, black);
					}
				}
			}
		}
		page.drawRect(1172, 1772, 1194, 1794, black); // corner marker: bottom side down
		for (int p = 0; p < STUDENT_ID.length(); p++) {
			int digit = STUDENT_ID.charAt(p) - '0';
			if (blockPerDigit) { // a column per digit, values 0 to 9 downwards, the block below
				// Digit p sits in column x = 500 + 30p; for 4072 the first digit 4 lies at y = 70
				// + 24 * 4 = 166, above its block at y 310.
				mark(page, black, 500 + 30 * p, 310, W, H);
				mark(page, black, 500 + 30 * p, 70 + 24 * digit, W + 4, H + 4);
			} else { // a row per digit, values 0 to 9 rightwards, the first digit at the top
				// Digit 4 at position 0 lies at x = 620, y = 94; the rows 94..166 lie above the
				// block strip.
				mark(page, black, 500 + 30 * digit, 94 + 24 * p, W + 4, H + 4);
			}
		}
		// Only in the row drawing, where the blocks mark the value columns 500..770 rather than
		// the digit positions.
		for (int d = 0; d < 10 && !blockPerDigit; d++) {
			mark(page, black, 500 + 30 * d, 190, W, H); // student ID blocks, one per digit value
		}
		for (int column : CHOICE_COLUMNS) {
			mark(page, black, 40 + column, 440, W, H); // choice blocks, one per option column
		}
		for (int[] filled : FILLED) {
			// Filled boxes go 24 units per row down from 464, so row 1 sits at 488, below the
			// blocks at 440.
			mark(page, black, 40 + CHOICE_COLUMNS[filled[1]], 464 + 24 * filled[0], W + 4, H + 4);
		}
		black.setStrokeWidth(6);
		// Page pixels again: the cross lies inside the topic rectangle's page span.
		page.drawLine(150, 1200, 900, 1300, black); // a written answer
		page.drawLine(150, 1300, 900, 1200, black);
		black.setStyle(Paint.Style.STROKE);
		black.setStrokeWidth(4);
		// Drawn after the style switches to stroke, so only the outline is painted and the page
		// inside stays white.
		page.drawRect(2, 2, 1198, 1798, black); // the frame

		// The photo is 200 pixels larger each way: a dark desk, white paper inset by 10 pixels,
		// and the page mapped onto the paper.
		Bitmap photo = Bitmap.createBitmap(1400, 2000, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.rgb(60, 50, 40));
		Canvas canvas = new Canvas(photo);
		Paint paper = new Paint();
		paper.setColor(Color.WHITE);
		canvas.drawRect(10, 10, 1390, 1990, paper);
		Matrix tilt = new Matrix(); // taken a little from the side
		// Maps the page corners onto a skewed quadrilateral, for example (0, 0) to (120, 90) and
		// (1200, 1800) to (1300, 1890), all within the paper.
		tilt.setPolyToPoly(new float[] {0, 0, 1200, 0, 1200, 1800, 0, 1800},
				0, new float[] {120, 90, 1290, 110, 1300, 1890, 95, 1905}, 0, 4);
		canvas.drawBitmap(pageBitmap, tilt, new Paint(Paint.FILTER_BITMAP_FLAG));
		return photo;
	}

	private String save(Bitmap bitmap) throws Exception {
		// A new file for each image; TemporaryFolder deletes it after the test.
		File file = folder.newFile();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file.getAbsolutePath();
	}

	/** Runs the main looper until count answers have come or millis have passed. */
	private static void waitFor(List<PluginResult> results, int count, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (results.size() < count && System.currentTimeMillis() < end) {
			// Idles Robolectric's main looper on every pass, so anything posted to it runs while
			// the test waits.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	private static PluginResult await(List<PluginResult> results) throws Exception {
		waitFor(results, 1, 60000);
		// Fails if nothing came within 60 seconds, or if more than one answer is already there.
		assertEquals(1, results.size());
		return results.get(0);
	}

	private PluginResult recognize(Object... args) throws Exception {
		// Argument order is image path, ssk, card service URL, from; the plugin is found by its
		// feature name in config.xml.
		return await(host.exec(host.plugin("CardRecognizer"), "recognize", args).results);
	}

	/**
	 * Checks a successful answer against what card() draws and what writeLayout wrote for the
	 * given card.
	 */
	private static void assertRecognized(int cardnum, JSONObject answer) throws Exception {
		assertEquals(STUDENT_ID, answer.getString("studentID"));
		JSONObject cardInfo = answer.getJSONObject("cardInfo");
		assertEquals(cardnum, cardInfo.getInt("cardnum"));
		assertEquals(77, cardInfo.getJSONObject("extra").getInt("examId"));

		// The choice exercise comes first, then the topic exercise.
		JSONArray exercises = answer.getJSONObject("exam").getJSONArray("exercises");
		assertEquals(2, exercises.length());
		JSONArray items = exercises.getJSONObject(0).getJSONArray("items");
		// Option ids as JSON text: column 1 gives 102, columns 4 and 6 give 201 and 203, item 3 is
		// empty, and column 7 of row 1 gives 404.
		String[] chosen = {"[102]", "[201,203]", "[]", "[404]"};
		for (int i = 0; i < 4; i++) {
			assertEquals("item " + (i + 1), chosen[i], items.getJSONObject(i).getJSONArray("option").toString());
		}
		JSONObject subjective = exercises.getJSONObject(1).getJSONArray("items").getJSONObject(0)
				.getJSONArray("answers").getJSONObject(0);
		assertEquals(9001, subjective.getInt("subjectiveID"));
		String crop = subjective.getString("answer");
		assertTrue(crop, crop.startsWith("file://") && crop.endsWith(".png"));
		assertTrue(new File(Uri.parse(crop).getPath()).isFile());
	}

	@Test
	public void recognizesCardThroughPlugin() throws Exception {
		// QR text [1001,1] leads to card 1001, whose layout and extra are in the folder, and
		// cardnum 1001 is asserted.
		PluginResult result = recognize(save(card("[1001,1]")), SSK, url, 1);
		// The message is passed along so that a failure shows the plugin's answer.
		assertEquals(result.getMessage(), PluginResult.Status.OK.ordinal(), result.getStatus());
		assertRecognized(1001, new JSONObject(result.getMessage()));
	}

	@Test
	public void readsStudentIdWithOneBlockPerDigit() throws Exception {
		// Same marks in the per-digit drawing; card 351 selects the layout with the taller student
		// ID area.
		PluginResult result = recognize(save(card("[351,1]", true)), SSK, url, 1);
		assertEquals(result.getMessage(), PluginResult.Status.OK.ordinal(), result.getStatus());
		assertRecognized(351, new JSONObject(result.getMessage()));
	}

	private void assertError(int code, PluginResult result) throws Exception {
		assertEquals(result.getMessage(), PluginResult.Status.ERROR.ordinal(), result.getStatus());
		assertEquals(code, new JSONObject(result.getMessage()).getInt("code"));
	}

	@Test
	public void answersErrorCodes() throws Exception {
		// A path with no file must give 2, a plain desk with no card 3, and a card without a QR
		// code 4.
		assertError(2, recognize(new File(folder.getRoot(), "missing.png").getAbsolutePath(), SSK, url, 1));
		Bitmap desk = Bitmap.createBitmap(1400, 2000, Bitmap.Config.ARGB_8888);
		desk.eraseColor(Color.rgb(60, 50, 40));
		assertError(3, recognize(save(desk), SSK, url, 1));
		assertError(4, recognize(save(card(null)), SSK, url, 1));
		String card = save(card("[1001,1]"));
		// The right card with another key gives 6, and so does card 1999 below, which has no
		// layout file.
		assertError(6, recognize(card, "wrong", url, 1));
		// Card 8000 has no layout either; it must give 12 from KE_TANG and 11 from XUE_TANG.
		assertError(12, recognize(save(card("[8000,2]")), SSK, url, CardRecognizer.KE_TANG));
		assertError(11, recognize(save(card("[8000,1]")), SSK, url, CardRecognizer.XUE_TANG));
		// 1002 (belong XUE_TANG) from KE_TANG gives 12; 1003 (belong KE_TANG, recognizerNo above
		// NO) gives 8.
		assertError(12, recognize(save(card("[1002,1]")), SSK, url, CardRecognizer.KE_TANG));
		assertError(8, recognize(save(card("[1003,1]")), SSK, url, CardRecognizer.KE_TANG));
		assertError(6, recognize(save(card("[1999,1]")), SSK, url, 1));
	}

	/** Gives the photo to a recognizer of the default card service, as a frame; the callback's answers come into the list. */
	private List<PluginResult> recognizeMat(Bitmap photo) throws Exception {
		final List<PluginResult> results = new ArrayList<PluginResult>();
		// recognizeMat gets only the frame, so no path, key or service URL is passed.
		CardRecognizer recognizer = new CardRecognizer(host.activity);
		recognizer.setRecognizerCallback(new RecognizerCallback() {
			@Override
			public void onSuccess(JSONObject map) {
				results.add(new PluginResult(PluginResult.Status.OK, map));
			}

			@Override
			public void OnError(int errCode, String errMsg) {
				results.add(new PluginResult(PluginResult.Status.ERROR, errCode + " " + errMsg));
			}
		});
		// OpenCV's native code must be loaded before a Mat is created, as the plugin also does in
		// execute.
		OpenCVLoader.initDebug();
		Mat frame = new Mat();
		// Copies the bitmap's pixels into a four-channel RGBA Mat.
		Utils.bitmapToMat(photo, frame);
		recognizer.recognizeMat(frame);
		return results;
	}

	@Test
	public void answersOnceWhenQrCodeHoldsNoCardNumber() throws Exception {
		List<PluginResult> results = recognizeMat(card("hello"));
		// A QR text that holds no card number gives code 5 with its message.
		assertEquals("5 获取答题卡号失败", await(results).getStrMessage());
		waitFor(results, 2, 2000); // time for a card-service request to fail and answer again
		// No later answer may follow the error.
		assertEquals(1, results.size());
	}

	@Test
	public void recognizesMatWithDefaultCardService() throws Exception {
		// the recognizer's own host, http://card-service.example, is this machine by /etc/hosts; its own ssk
		CardService defaultService = new CardService(folder.getRoot(), "YOUR_SSK", 80);
		try {
			PluginResult result = await(recognizeMat(card("[1001,1]")));
			assertEquals(result.getMessage(), PluginResult.Status.OK.ordinal(), result.getStatus());
			assertRecognized(1001, new JSONObject(result.getMessage()));
		} finally {
			defaultService.stop();
		}
	}
}
