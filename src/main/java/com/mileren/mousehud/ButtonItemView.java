/*
 * Paints one button row: the shared background bitmap, a blue position label at the left, and a
 * white label with a smaller context line beside it, left of the screen's centre. Offsets scale by
 * screen width over 1080, so ScreenSize and the static bgBmp must be set before the first draw.
 */
package com.mileren.mousehud;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.View;

public class ButtonItemView extends View {
	
	/**
	 * Shared by all instances and read without a null check in onDraw.
	 */
	static Bitmap bgBmp = null;
	static Bitmap setBmp1 = null;
	static Bitmap setBmp2 = null;
	
	public DisplayMetrics ScreenSize = new DisplayMetrics();
	
	private static final int HUD_COLOR = 0xff2d4cff;
	
	boolean ButtonEnable = true;
	Matrix matrix = new Matrix();
	int firstInit = 1;
	float scale;
	
	Paint ViewPaint = new Paint();
	
	public String ButtonOrgStr = new String();
    public String ButtonStr = new String();
    
    public String ButtonContextStr = new String();
	
	public int index;
	
	@Override
    public void onDraw(Canvas canvas) {
    	super.onDraw(canvas);
    	
    	// For example, a 720-px-wide screen gives a scale of 0.667, so the 30-px left margin
    	// becomes 20 px.
    	scale = ((float)ScreenSize.widthPixels/1080);

        ViewPaint.setColor(HUD_COLOR);  
        ViewPaint.setAntiAlias(true);
        ViewPaint.setStyle(Paint.Style.FILL);
        ViewPaint.setTypeface(Typeface.DEFAULT_BOLD);

    	canvas.drawBitmap(bgBmp, 0, 0, ViewPaint);  
    	ViewPaint.setTextSize(bgBmp.getHeight() / 3.0f);
        
    	// With a 120-px bitmap: text size 40, strHeight 48, baseline y = 120 - 36 - 10*scale,
    	// which is 74 at scale 1.
    	double strHeight = bgBmp.getHeight() / 2.5;
    	float y;
    	
    	// vertically center the text line inside the background bitmap
    	y = (float) (bgBmp.getHeight() - ((bgBmp.getHeight() - strHeight) / 2) - 10 * scale);   	  
    	
    	float strSize = bgBmp.getHeight()/3.0f;
		 	
        ViewPaint.setStyle(Paint.Style.FILL);        
        ViewPaint.setTextSize(strSize);       	
        ViewPaint.setColor(HUD_COLOR);  		
    	canvas.drawText(ButtonOrgStr, 30*scale, y, ViewPaint);
    	
    	ViewPaint.setColor(Color.WHITE);        
        // The white label starts 80 scaled pixels left of the screen's horizontal centre.
        canvas.drawText(ButtonStr, ScreenSize.widthPixels/2 - 80*scale, y, ViewPaint);   
        
        ViewPaint.setTextSize(strSize/2);  
        // The context line uses half the text size and sits 0.8 label heights below the main
        // baseline.
        canvas.drawText(ButtonContextStr, ScreenSize.widthPixels / 2 - 80 * scale, y + strSize*0.8f, ViewPaint);  
    }
    
    public ButtonItemView(Context context) {
    	super(context);
		
		setBackgroundColor(Color.TRANSPARENT);  		
	}
}
