/*
 * Draws a pen-size slider from three bitmaps loaded in initView: a track, a scroller at horizontal
 * offset x1 and a pen sample area to the right of the track. The layout handles its own touches,
 * so a drag inside the track moves x1 and redraws, and resetState puts the scroller back at the
 * left end.
 */
package th.or.pribenex.TCDC.customui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import th.or.pribenex.TCDC.R;

public class PaintScrollLayout extends LinearLayout implements View.OnTouchListener
{
	/**
	 * Left edge of the scroller in this view's pixels; 0 is the left end of the track.
	 */
	private float x1 = 0;
	
	private Bitmap bmPenScroll;
	private Bitmap bmBG;
	private Paint mPaint;
    private Bitmap bmPenResult;

	
	public PaintScrollLayout(Context context) {
		super(context);
		
		initView(context);
	}
	
	public PaintScrollLayout(Context context, AttributeSet attrs){
		super(context, attrs);
		
		initView(context);
	}
	
	public PaintScrollLayout(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);

		initView(context);
	}
	
	 public void initView(Context context)
	 {
		// A background, even a transparent one, makes the layout draw itself, so onDraw runs.
		setBackgroundColor(Color.TRANSPARENT);
		
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
        bmBG = BitmapFactory.decodeResource(getResources(), R.drawable.readerpaintpanelpensizescrollerbg);
        bmPenScroll = BitmapFactory.decodeResource(getResources(), R.drawable.readerpaintpanelpensizescroller);
        bmPenResult = BitmapFactory.decodeResource(getResources(), R.drawable.readerpaintpanelpensamplearea);
        
        // This empty child only gives the layout its size: track width plus sample width, by
        // sample height.
        LinearLayout layout = new LinearLayout(context );
        layout.setLayoutParams( new LayoutParams(bmBG.getWidth() + bmPenResult.getWidth(), bmPenResult.getHeight() ) );
        addView( layout );
        
        setOnTouchListener(this);
	}
	 
	 /**
	  * The track and scroller are centred on the sample's height using integer maths; a 60-pixel
	  * sample and a 20-pixel track put the track at y 20.
	  */
	 @Override
	protected void onDraw(Canvas canvas) 
	 {
		// draw bitmap scroll background pen
		canvas.drawBitmap(bmBG, 0, bmPenResult.getHeight() / 2 - bmBG.getHeight() / 2, mPaint);
		
		// draw bitmap scroller
		canvas.drawBitmap(bmPenScroll, x1, bmPenResult.getHeight() / 2 - bmPenScroll.getHeight() / 2, mPaint);
		
		// draw bitmap pen result
		canvas.drawBitmap(bmPenResult, bmBG.getWidth() + 5, 0, mPaint);
		
		super.onDraw(canvas);
	 }
	
	 @Override
	public boolean onTouch(View v, MotionEvent event) 
	 {
		// A move that would push the scroller past either end of the track is refused; a 200-pixel
		// track and a 20-pixel scroller accept x from 0 to 180. Returning true for every other
		// action, including down, keeps later moves coming to this listener.
		if (event.getAction() == MotionEvent.ACTION_MOVE && (event.getX() < 0 || event.getX() > bmBG.getWidth() - bmPenScroll.getWidth())) 
		{
			return false;
		}
		else 
		{
			switch (event.getAction()) { 
		            
		        case MotionEvent.ACTION_MOVE: 
		        	
		        	x1 = event.getX();
		        	invalidate();

		            break; 
		        	
		    } 
		}
		
		return true;
	}
	
	public void resetState()
	{
		x1 = 0;
		invalidate();
	}
}
