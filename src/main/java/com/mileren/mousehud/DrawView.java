/*
 * Draws the HUD on a black background and tells which of its areas a point falls in, from public
 * state that other classes write. layoutAreas derives every rectangle from the screen width scaled
 * against 1080 pixels, and both onDraw and HitFunctionTest run it first, so drawing and hit
 * testing agree. Below the header, nothing is drawn or hit unless isConnected and isMouseReady are
 * both true. ConvertFunctionToString turns a button's type and op bytes into text through the
 * lookup tables.
 */
package com.mileren.mousehud;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * The HUD: connection state, the current profile (name in its colour), DPI and report rate, and the
 * grid of virtual keys. It also holds the mouse state and the text tables that the PC program sends.
 * It takes no touches: FullscreenActivity's onTouchEvent asks HitFunctionTest what was hit.
 */
public class DrawView extends View {

	public DisplayMetrics ScreenSize = new DisplayMetrics();

	/**
	 * Volatile so that a write from another thread is seen by the next onDraw or HitFunctionTest,
	 * both of which need these two flags true before anything below the header counts.
	 */
	public volatile boolean isConnected = false;
	public volatile boolean isMouseReady = false;

	// touch state, kept by FullscreenActivity
	public float TouchX = -1;
	public float TouchY = -1;
	public float TopY = 0;
	public int MoveFlag = 0;
	public int HitIndex = -1;
	public int HitIndexDown = -1;
	public String msg = "";

	// mouse state, filled from the PC's mouse info
	public byte[] ButtonMap = new byte[32];
	public byte[] ButtonType = new byte[32];
	public byte[] ButtonOp1 = new byte[32];
	public byte[] ButtonOp2 = new byte[32];
	public byte[] ButtonOp3 = new byte[32];
	public byte[] OrgButtonType = new byte[32];
	public byte[] OrgButtonOp1 = new byte[32];
	public byte[] OrgButtonOp2 = new byte[32];
	public byte[] OrgButtonOp3 = new byte[32];
	public int allButtonCount = 0;
	public int MaxButtonCount = 0;
	public int MaxPhyButtonCount = 0;
	/**
	 * Four DPI levels: onDraw shows DpiX[DpiIndex] * 50, so DpiIndex must stay within 0 to 3, and
	 * a stored 16 reads as 800.
	 */
	public int[] DpiX = new int[4];
	public int[] DpiY = new int[4];
	public int DpiIndex = 0;
	public int maxDpiCount = 0;
	public int dyna_dpi_flag = 0;
	public int ReportRate = 0;
	public int ProfileIndex = 0;
	/**
	 * Five profiles: onDraw indexes both arrays with ProfileIndex, so it must stay within 0 to 4,
	 * and a null name is drawn as empty.
	 */
	public String[] ProfileStr = new String[5];
	public int[] ProfileColor = new int[5];
	public byte[] CircleKey = new byte[16];
	public byte[] CircleModifier = new byte[16];
	public int CircleCount = 0;

	// text tables, replaced by the PC's
	public String[] MSG_STR = {"OK", "Cancel", "Button function", "Virtual key", "Not connected",
			"Exit MouseHUD?", "Disconnect from PC?", "PIN", "Wrong PIN"};
	public String[] TYPE_TEXT = new String[32];
	/**
	 * Entries 0 to 4 name the five mouse button bits, and entries 5 and 6 name the wheel with op2
	 * 1 and -1.
	 */
	public String[] MOUSE_TEXT = new String[9];
	/**
	 * Keyed by op2 widened as a signed byte, so key codes from 0x80 up are looked up under
	 * negative keys.
	 */
	public HashMap<Integer, String> KeyboardMap = new HashMap<Integer, String>();
	public HashMap<Integer, String> ConsumerKeyMap = new HashMap<Integer, String>();
	/**
	 * Keys pack type, op1, op2 and op3 into one int from the top byte down, and an entry under
	 * type << 24 alone names the whole type.
	 */
	public HashMap<Integer, String> FunctionMap = new HashMap<Integer, String>();
	/**
	 * Macro keys in the order they were first set. Every key here needs an entry in MacroIDSMap,
	 * because the lookup by id unboxes that entry.
	 */
	public ArrayList<String> MacroKey = new ArrayList<String>();
	public HashMap<String, String> MacroNameMap = new HashMap<String, String>();
	public HashMap<String, Integer> MacroTypeMap = new HashMap<String, Integer>();
	public HashMap<String, Integer> MacroIDSMap = new HashMap<String, Integer>();
	public HashMap<String, Integer> MacroParentIDMap = new HashMap<String, Integer>();

	// virtual key grid: maxRowCount x maxColCount at most, maxRow rows in use
	public int maxRowCount = 1;
	public int maxColCount = 3;
	public int maxRow = 1;
	public boolean updateVkState = false;
	/**
	 * Labels of up to 15 keys: visibleKeyCount never goes past this length, and a null label is
	 * drawn as a numbered default.
	 */
	public String[] vkStr = new String[15];
	public Bitmap vkBmp1;
	public RectF ButtonArea = new RectF();

	private Bitmap headerBmp, preBmp1, preBmp2, nextBmp1, nextBmp2, profileBmp, barBmp, vkSrc1, vkSrc2;
	private RectF headerRect = new RectF(), preRect = new RectF(), nextRect = new RectF();
	private RectF profileRect = new RectF(), dpiRect = new RectF();
	private int layoutWidth = -1;
	private Paint paint = new Paint();

	public DrawView(Context context) {
		super(context);
		headerBmp = BitmapFactory.decodeResource(getResources(), R.drawable.header);
		preBmp1 = BitmapFactory.decodeResource(getResources(), R.drawable.pre1);
		preBmp2 = BitmapFactory.decodeResource(getResources(), R.drawable.pre2);
		nextBmp1 = BitmapFactory.decodeResource(getResources(), R.drawable.next1);
		nextBmp2 = BitmapFactory.decodeResource(getResources(), R.drawable.next2);
		profileBmp = BitmapFactory.decodeResource(getResources(), R.drawable.profile_bar);
		barBmp = BitmapFactory.decodeResource(getResources(), R.drawable.bar);
		vkSrc1 = BitmapFactory.decodeResource(getResources(), R.drawable.vk_btn1);
		vkSrc2 = BitmapFactory.decodeResource(getResources(), R.drawable.vk_btn2);
		Arrays.fill(TYPE_TEXT, "");
		Arrays.fill(MOUSE_TEXT, "");
		paint.setAntiAlias(true);
		paint.setTextAlign(Paint.Align.CENTER);
		ScreenSize.setTo(getResources().getDisplayMetrics());
		layoutAreas();
	}

	/** Areas scale against a 1080-pixel width: header, profile row, DPI row, list, then the key grid. */
	private void layoutAreas() {
		int w = ScreenSize.widthPixels;
		// On a 320-pixel wide screen s is about 0.296, so the header ends near y 59, the profile
		// row near 104 and the DPI row near 139.
		float s = w / 1080f;
		if (w != layoutWidth) {
			layoutWidth = w;
			// Math.max keeps each side at least 1, because createScaledBitmap rejects a zero size.
			vkBmp1 = Bitmap.createScaledBitmap(vkSrc1, Math.max(1, (int) (vkSrc1.getWidth() * s)),
					Math.max(1, (int) (vkSrc1.getHeight() * s)), true);
		}
		headerRect.set(0, 0, w, 200 * s);
		preRect.set(0, 200 * s, 150 * s, 350 * s);
		profileRect.set(150 * s, 200 * s, w - 150 * s, 350 * s);
		nextRect.set(w - 150 * s, 200 * s, w, 350 * s);
		dpiRect.set(0, 350 * s, w, 470 * s);
		ButtonArea.set(0, 470 * s, w, ScreenSize.heightPixels - vkBmp1.getHeight());
	}

	/** Virtual keys of the mouse: the buttons past the physical ones. */
	private int keyCount() {
		return Math.max(0, MaxButtonCount - MaxPhyButtonCount);
	}

	private int visibleKeyCount() {
		// For example, 20 keys with 2 rows of 3 columns show 6, and never more than the 15 labels.
		return Math.min(Math.min(keyCount(), maxRow * maxColCount), vkStr.length);
	}

	private RectF keyRect(int k) {
		float w = (float) ScreenSize.widthPixels / maxColCount;
		float h = vkBmp1.getHeight();
		// Rows stack up from the screen's bottom: with maxRow 2 and 3 columns, key 4 sits in row
		// 1, column 1, its top one row height above the bottom.
		float top = ScreenSize.heightPixels - maxRow * h + (k / maxColCount) * h;
		return new RectF((k % maxColCount) * w, top, (k % maxColCount + 1) * w, top + h);
	}

	/** Rows of virtual keys in use: enough for the keys, within maxRowCount, at least one. */
	public void CalcMaxRow() {
		// Ceiling division: 7 keys in 3 columns need (7 + 2) / 3 = 3 rows before the maxRowCount
		// cap, and zero keys still give one row.
		maxRow = Math.max(1, Math.min(maxRowCount, (keyCount() + maxColCount - 1) / maxColCount));
		layoutAreas();
	}

	public int GetMaxButtonCount() {
		return MaxButtonCount;
	}

	public boolean PtInRect(RectF rect, float x, float y) {
		return rect.contains(x, y);
	}

	/** Sets HitIndex: 0 connect, 1 previous profile, 2 next profile, 3 menu, 4.. virtual keys, -1 none. */
	public int HitFunctionTest(float x, float y) {
		layoutAreas();
		HitIndex = -1;
		if (PtInRect(headerRect, x, y))
			HitIndex = 0;
		else if (isConnected && isMouseReady) {
			if (PtInRect(preRect, x, y))
				HitIndex = 1;
			else if (PtInRect(nextRect, x, y))
				HitIndex = 2;
			else if (PtInRect(dpiRect, x, y))
				HitIndex = 3;
			else
				for (int k = 0; k < visibleKeyCount(); k++)
					if (PtInRect(keyRect(k), x, y))
						HitIndex = 4 + k;
		}
		return HitIndex;
	}

	public String ConvertFunctionToString(byte type, byte op1, byte op2, byte op3) {
		// Masked to 0 to 255 so that types from 0x80 up index and shift as unsigned values.
		int t = type & 0xFF;
		String s = null;
		switch (t) {
		case 4: // mouse: op1 a button bit, op2 the wheel
			// op1 must be exactly one of the low five bits: op1 2 gives MOUSE_TEXT[1], while
			// combined bits match none.
			for (int i = 0; i < 5; i++)
				if ((op1 & 0xFF) == (1 << i))
					s = MOUSE_TEXT[i];
			if (op1 == 0 && op2 == 1)
				s = MOUSE_TEXT[5];
			if (op1 == 0 && op2 == -1)
				s = MOUSE_TEXT[6];
			break;
		case 5: // keyboard: op1 modifiers (left 0x0f, right 0xf0), op2 key code
			String[] modifiers = {"Ctrl", "Shift", "Alt", "Windows"};
			String key = KeyboardMap.get((int) op2);
			s = "";
			// 0x11 << i tests the left and right bit of one modifier together: op1 3 sets 0x01 and
			// 0x02, which gives Ctrl+Shift+ before the key.
			for (int i = 0; i < 4; i++)
				if ((op1 & (0x11 << i)) != 0)
					s += modifiers[i] + "+";
			s += key != null ? key : String.format("0x%02X", op2 & 0xFF);
			break;
		case 6: // multimedia: 16-bit code
			s = ConsumerKeyMap.get((op1 & 0xFF) | ((op2 & 0xFF) << 8));
			break;
		case 0x0d: // user macro: 16-bit id
			int id = (op1 & 0xFF) | ((op2 & 0xFF) << 8);
			for (String k : MacroKey)
				if (MacroIDSMap.get(k) == id)
					s = MacroNameMap.get(k);
			break;
		}
		// The fallbacks run in order: the exact four-byte entry, then the entry for the type
		// alone, then TYPE_TEXT, and empty if none matches.
		if (s == null)
			s = FunctionMap.get((t << 24) | ((op1 & 0xFF) << 16) | ((op2 & 0xFF) << 8) | (op3 & 0xFF));
		if (s == null)
			s = FunctionMap.get(t << 24);
		if (s == null && t < TYPE_TEXT.length)
			s = TYPE_TEXT[t];
		return s == null ? "" : s;
	}

	public void SetMacro(String key, String desc, int type, int id, int cid) {
		if (!MacroKey.contains(key))
			MacroKey.add(key);
		MacroNameMap.put(key, desc);
		MacroTypeMap.put(key, type);
		MacroIDSMap.put(key, id);
		MacroParentIDMap.put(key, cid);
	}

	private void drawText(Canvas canvas, String text, RectF r, int color) {
		paint.setColor(color);
		// Text size is a third of the area height and the baseline sits height / 9 below the
		// centre, because drawText places the baseline: an area 150 high gets 50-pixel text about
		// 17 below the centre.
		paint.setTextSize(r.height() / 3);
		canvas.drawText(text, r.centerX(), r.centerY() + r.height() / 9, paint);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (updateVkState) {
			updateVkState = false;
			CalcMaxRow();
		}
		layoutAreas();
		canvas.drawColor(Color.BLACK);
		canvas.drawBitmap(headerBmp, null, headerRect, paint);
		drawText(canvas, isConnected ? "Connected" : MSG_STR[4], headerRect, Color.WHITE);
		// Same condition as in HitFunctionTest, so an area that is not drawn cannot be hit.
		if (!isConnected || !isMouseReady)
			return;

		canvas.drawBitmap(HitIndexDown == 1 ? preBmp2 : preBmp1, null, preRect, paint);
		canvas.drawBitmap(HitIndexDown == 2 ? nextBmp2 : nextBmp1, null, nextRect, paint);
		canvas.drawBitmap(profileBmp, null, profileRect, paint);
		String name = ProfileStr[ProfileIndex] == null ? "" : ProfileStr[ProfileIndex];
		drawText(canvas, String.format("%d  %s", ProfileIndex + 1, name), profileRect, ProfileColor[ProfileIndex]);

		canvas.drawBitmap(barBmp, null, dpiRect, paint);
		drawText(canvas, String.format("DPI%d  %d x %d    %d Hz", DpiIndex + 1, DpiX[DpiIndex] * 50,
				DpiY[DpiIndex] * 50, ReportRate), dpiRect, Color.WHITE);

		for (int k = 0; k < visibleKeyCount(); k++) {
			RectF r = keyRect(k);
			boolean pressed = HitIndexDown == 4 + k;
			canvas.drawBitmap(pressed ? vkSrc2 : vkSrc1, null, r, paint);
			// A key without a label shows MSG_STR[3] and its number from 1, for example Virtual
			// key 2 for k 1; a pressed key gets the second bitmap and black text.
			drawText(canvas, vkStr[k] != null ? vkStr[k] : MSG_STR[3] + " " + (k + 1), r,
					pressed ? Color.BLACK : Color.WHITE);
		}
	}
}
