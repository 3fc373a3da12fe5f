/*
 * Draws a two-state switch on the canvas, sized from the view's width: a rounded track, a circular
 * knob and an ON or OFF label. When on, the knob sits on the left over a boxColour track; when
 * off, it sits on the right over a grey track. The only state is buttonOn. It starts false, is
 * read through isButtonOn, and is flipped by onClick, which also invalidates the view so onDraw
 * repaints the other layout.
 */
package com.dorleto.cabmaster;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class CustomToggle extends View implements View.OnClickListener{
	
	private boolean buttonOn;
	
	public CustomToggle(Context context) {
		
		super(context);
		this.buttonOn = false;
	}
	
	public CustomToggle(Context context, AttributeSet attrs) {
		
		super(context, attrs);
		this.buttonOn = false;
		invalidate();
	}
	
	public boolean isButtonOn(){
		return this.buttonOn;
	}
    @Override
    public void onDraw(Canvas canvas)
    {
    	super.onDraw(canvas);
    	// Every size below scales with getWidth only and ignores height; for a width of 200 the
    	// corner radius is about 28.2, the knob is a 100 px circle and the label is about 26.7 px
    	// tall.
    	float corner = this.getWidth()/7.1f;
    	Log.i("Screen Width:",Integer.toString(this.getWidth()));
        if( this.buttonOn){ 
        

	        // These are x/y radius pairs for the top-left, top-right, bottom-right and bottom-left
	        // corners, so only the right end of the track is rounded and the knob covers the
	        // square left end.
	        float[] radii = new float[] { 0, 0, corner, corner, corner, corner, 0, 0 };
	        
	        ShapeDrawable bordercircle = new ShapeDrawable(new OvalShape());
	        bordercircle.getPaint().setColor(Color.GRAY);
	        bordercircle.setBounds(0, 0, this.getWidth()/2, this.getWidth()/2);
	        
	        ShapeDrawable circle = new ShapeDrawable(new OvalShape());
	        circle.getPaint().setColor(Color.WHITE);
	        // It shares the grey circle's origin but is 2 px smaller, so the grey shows only as a
	        // border on the right and bottom edges.
	        circle.setBounds(0, 0, this.getWidth()/2-2, this.getWidth()/2-2);
	        ShapeDrawable rect = new ShapeDrawable(new RoundRectShape(radii, null, null));
	        this.getResources();
			rect.getPaint().setColor(this.getResources().getColor(R.color.boxColour));
			// A width of 200 gives a track from x 50 to 173 and y 21 to 80, with its left part
			// hidden under the knob.
			rect.setBounds(this.getWidth()/4, (int) (this.getWidth()/9.5), (int) (this.getWidth()/1.15), (int) (this.getWidth()/2.5));
			// Layers draw in array order, so the track is painted first and the circles on top of
			// it.
			LayerDrawable layers1 = new LayerDrawable(new Drawable[] {rect, bordercircle, circle });
	        
	        Paint paint = new Paint();
	        paint.setColor(this.getResources().getColor(R.color.backgroundColour));
	        paint.setTextSize(this.getWidth()/7.5f); 
	        paint.setAntiAlias(true);
	        paint.setFakeBoldText(true);
	        paint.setStyle(Paint.Style.FILL);	        
	        paint.setTextAlign(Paint.Align.LEFT);
	        

	        
	        layers1.draw(canvas);
	        canvas.drawText("ON", this.getWidth()/1.9f, this.getWidth()/3.5f, paint);
			
        }
        else{
        	float[] radii = new float[] { corner, corner, 0, 0, 0, 0, corner, corner };
        	
        	ShapeDrawable bordercircle = new ShapeDrawable(new OvalShape());
	        bordercircle.getPaint().setColor(Color.GRAY);
	        bordercircle.setBounds(this.getWidth()/2, 0, this.getWidth(), this.getWidth()/2);
	        
	        ShapeDrawable circle = new ShapeDrawable(new OvalShape());
	        circle.getPaint().setColor(Color.WHITE);
	        circle.setBounds(this.getWidth()/2, 0, this.getWidth()-2, this.getWidth()/2-2);
	        
	        ShapeDrawable rect = new ShapeDrawable(new RoundRectShape(radii, null, null));
			rect.getPaint().setColor(Color.GRAY);
			rect.setBounds(0, (int) (this.getWidth()/9.5), (int) (this.getWidth()/1.5), (int) (this.getWidth()/2.5));
			LayerDrawable layers = new LayerDrawable(new Drawable[] {rect, bordercircle, circle });
			
			Paint paint = new Paint();
	        paint.setColor(Color.WHITE);
	        paint.setTextSize(this.getWidth()/7.5f);
	        paint.setAntiAlias(true);
	        paint.setFakeBoldText(true);
	        paint.setStyle(Paint.Style.FILL);
	        paint.setTextAlign(Paint.Align.LEFT);
	        
	        layers.draw(canvas);
			
	        canvas.drawText("OFF", this.getWidth()/6.5f, this.getWidth()/3.5f, paint);
        }
    }
    
    
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // The offered sizes are taken whatever the spec mode, so under wrap_content the view fills
        // all the space the parent allows.
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(widthSize, heightSize);
    }
    
	@Override
	public void onClick(View v) {
		buttonOn = !(buttonOn);
		invalidate();
	}
}
