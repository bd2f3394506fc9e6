/*
 * Draws a zoomable, draggable polar dial: two rings around a colour-swept band, dotted range
 * circles and spokes, degree and scale labels, and one coloured dot per reading. The constructor
 * fixes the drawing area, the starting offset and the gradient shader, and onDraw rebuilds all
 * geometry on each pass from that size and the current view state. onTouchEvent and the nested
 * ScaleListener share zoom, panX/panY and centerX/centerY: a drag shifts the centre, a pinch moves
 * the pivot and the zoom, and each change calls invalidate. onDraw then scales about the pivot and
 * translates by the centre. resetView returns that shared state to its starting values.
 */
package app.analysis;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.ArrayList;

public class DialGaugeView extends View {
    /**
     * Total margin in pixels: the constructor subtracts it from each dimension, and half of it
     * becomes the starting offset, so the dial gets an equal border on every side. Within this
     * class it is read only in the constructor and resetView, so a change affects only later
     * instances and resets.
     */
    public static int DEFAULT_SIZE = 40;
    private Canvas canvas;
    /**
     * Size of the drawing area after the margin; the dial centre is at half of each, before the
     * centre offset is applied.
     */
    private float viewWidth, viewHeight;
    /**
     * Translation applied after the zoom; drags and pinches change it. It starts at half of
     * DEFAULT_SIZE, e.g. 20 and 20, which places the area inside the border.
     */
    private float centerX,centerY;
    /**
     * Three parallel colour-channel tables read at the same index. The constructor takes its
     * length from gradientRed, so the green and blue tables must be at least as long.
     */
    private float[] gradientRed={31.0F, 31.0F, 31.0F, 31.0F, 31.0F, 31.0F, 31.0F, 31.0F, 31.0F, 31.0F, 31.0F, 31.0F, 31.0F,
            31.0F, 31.0F, 31.0F, 31.0F, 31.0F, 31.0F, 31.0F, 31.0F, 31.0F, 31.0F, 31.0F, 31.0F, 31.0F, 117.0F, 165.0F,
            202.0F, 235.0F, 255.0F, 255.0F, 255.0F, 255.0F, 255.0F, 255.0F, 255.0F, 255.0F, 255.0F, 255.0F, 255.0F,
            255.0F, 255.0F, 255.0F, 255.0F, 255.0F, 255.0F, 255.0F, 255.0F, 255.0F, 255.0F, 255.0F, 255.0F, 255.0F,
            255.0F, 255.0F, 255.0F, 247.0F, 228.0F, 207.0F, 182.0F, 156.0F, 121.0F, 64.0F, 31.0F, 31.0F, 31.0F, 31.0F,
            31.0F, 31.0F, 31.0F, 31.0F};
    private float[] gradientGreen={255.0F, 255.0F, 255.0F, 255.0F, 249.0F, 243.0F, 236.0F, 231.0F, 223.0F, 218.0F, 212.0F, 207.0F,
            201.0F, 195.0F, 188.0F, 183.0F, 176.0F, 168.0F, 160.0F, 151.0F, 141.0F, 130.0F, 115.0F, 97.0F, 73.0F, 36.0F,
            31.0F, 31.0F, 31.0F, 31.0F, 31.0F, 31.0F, 31.0F, 31.0F, 31.0F, 31.0F, 31.0F, 31.0F, 31.0F, 31.0F, 31.0F,
            31.0F, 31.0F, 31.0F, 58.0F, 85.0F, 104.0F, 120.0F, 134.0F, 147.0F, 160.0F, 173.0F, 185.0F, 197.0F, 212.0F,
            227.0F, 244.0F, 255.0F, 255.0F, 255.0F, 255.0F, 255.0F, 255.0F, 255.0F, 255.0F, 255.0F, 255.0F, 255.0F,
            255.0F, 255.0F, 255.0F, 255.0F};
    private float[] gradientBlue={226.0F, 235.0F, 244.0F, 253.0F, 255.0F, 255.0F, 255.0F, 255.0F, 255.0F, 255.0F, 255.0F, 255.0F,
            255.0F, 255.0F, 255.0F, 255.0F, 255.0F, 255.0F, 255.0F, 255.0F, 255.0F, 255.0F, 255.0F, 255.0F, 255.0F,
            255.0F, 255.0F, 255.0F, 255.0F, 255.0F, 244.0F, 218.0F, 199.0F, 181.0F, 165.0F, 151.0F, 137.0F, 125.0F,
            112.0F, 99.0F, 87.0F, 72.0F, 58.0F, 40.0F, 31.0F, 31.0F, 31.0F, 31.0F, 31.0F, 31.0F, 31.0F, 31.0F, 31.0F,
            31.0F, 31.0F, 31.0F, 31.0F, 31.0F, 31.0F, 31.0F, 31.0F, 31.0F, 31.0F, 31.0F, 74.0F, 109.0F, 136.0F, 157.0F,
            175.0F, 190.0F, 204.0F, 215.0F};

    /**
     * Draws 1 pixel and skips 6, so the tick circles and spokes come out dotted.
     */
    private DashPathEffect dashEffect = new DashPathEffect(new float[]{1,6}, 0);
    private Paint ringPaint = new Paint();
    private Paint tickPaint = new Paint();
    private Paint textPaint = new Paint();
    private Paint arcPaint = new Paint();
    private Paint dotPaint = new Paint();
    private Paint dotOutlinePaint = new Paint();
    private float[] angles = {-180f,-175f,-170f,-165f,-160f,-155f,-150f,-145f,-140f,-135f,-130f,-125f,-120f,
            -115f,-110f,-105f,-100f,-95f,-90f,-85f,-80f,-75f,-70f,-65f,-60f,
            -55f,-50f,-45f,-40f,-35f,-30f,-25f,-20f,-15f,-10f,-5f,0f,5f,10f,15f,20f,25f,30f,35f,40f,45f,50f,55f,
            60f,65f,70f,75f,80f,85f,90f,95f,100f,105f,110f,115f,120f,125f,130f,135f,140f,145f,150f,155f,160f,165f,170f,175f};

    private Shader gradientShader;

    // each entry: x offset, y offset, color
    private ArrayList<float[]> readings;
    /**
     * ringColor 0 has zero alpha, so both rings are drawn transparent, while ringWidth still sets
     * the gaps around the band. tickColor is opaque black and is used for ticks and labels.
     */
    private int ringColor=0, tickColor=0xFF000000;
    /**
     * The band width is the radius divided by arcRatio. The scale listener keeps zoom between
     * minZoom and maxZoom, and panX/panY is the zoom pivot in view pixels.
     */
    private float tickWidth=1.0f, arcRatio=6.2f, ringWidth=20.0f, zoom=1.0f, maxZoom=10.0f, minZoom=0.8f, panX=0, panY=0;
    /**
     * An int, so dotRadius/2 in onDraw uses integer division: 10/2 = 5.
     */
    private int dotRadius=10;
    private RectF arcBounds;
    private ScaleGestureDetector scaleDetector;

    /**
     * w and h are the full view size. The list is kept by reference, so later changes to the
     * caller's list show on the next draw. Example: w=400, h=300 gives a 360 by 260 area drawn 20
     * pixels in, which puts the dial centre at (200, 150) in the view.
     */
    public DialGaugeView(Context context, int w,int h, ArrayList<float[]> colors){
        super(context);
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        viewWidth=w-DEFAULT_SIZE;
        viewHeight=h-DEFAULT_SIZE;
        centerX=DEFAULT_SIZE/2.0f;
        centerY=DEFAULT_SIZE/2.0f;
        readings=colors;
        int gradientLen=gradientRed.length;
        int[] gradientColors=new int[gradientLen];
        // Fills the colours in reverse: gradientColors[0] takes the last table entry, and the last
        // colour takes the first.
        for (int i=gradientLen-1;i>=0;i--)
            gradientColors[gradientLen-1-i]=Color.rgb((int)(gradientRed[i]),(int)(gradientGreen[i]),(int)(gradientBlue[i]));
        // Positions are null, so the stops are spread evenly over 360 degrees. The sweep is
        // centred at the dial centre in the translated drawing coordinates.
        gradientShader = new SweepGradient(viewWidth/2.0f,viewHeight/2.0f,gradientColors,null);
        // A sweep starts on the positive x axis and runs clockwise. Rotating it 180 degrees about
        // the dial centre moves the start of the colour sequence to the left side of the dial.
        Matrix gradientMatrix=new Matrix();
        gradientMatrix.preRotate(180,viewWidth/2.0f,viewHeight/2.0f);
        gradientShader.setLocalMatrix(gradientMatrix);
    }

    /**
     * Restores zoom, pivot and centre offset to their constructor values and redraws. The readings
     * and the area size are left as they are.
     */
    public void resetView(){
        zoom=1.0f;
        centerX=DEFAULT_SIZE/2.0f;
        centerY=DEFAULT_SIZE/2.0f;
        panX=0.0f;
        panY=0.0f;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        this.canvas = canvas;
        // save pairs with the restore at the end, so the zoom and offset do not carry over to
        // later drawing on this canvas.
        this.canvas.save();
        // Scale comes before translate, so a drawing point p lands on screen at pan + zoom * (p +
        // center - pan); onTouchEvent and onScale both work from this mapping.
        this.canvas.scale(zoom,zoom,panX,panY);
        this.canvas.translate(centerX, centerY);
        // Half the smaller side less the shared margin; a 360 by 260 area gives 130 minus
        // DIAL_MARGIN.
        float radius=viewHeight<viewWidth?(viewHeight/2-AppConstants.DIAL_MARGIN):(viewWidth/2-AppConstants.DIAL_MARGIN);
        arcBounds=new RectF();
        // The band stroke is centred on this oval, so the oval's inset is ringWidth plus half the
        // band width. With radius 130 the band is 130/6.2 ≈ 20.97 wide, its centre line sits at
        // 130 - 10.48 - 20 ≈ 99.5, and it spans about 89.0 to 110.
        arcBounds.set(viewWidth/2-(radius-radius/(arcRatio*2)-ringWidth),viewHeight/2-(radius-radius/(arcRatio*2)-ringWidth),
                viewWidth/2+(radius-radius/(arcRatio*2)-ringWidth),viewHeight/2+(radius-radius/(arcRatio*2)-ringWidth));

        ringPaint.setAntiAlias(true);
        ringPaint.setColor(ringColor);
        ringPaint.setStrokeWidth(ringWidth);
        ringPaint.setAntiAlias(true);
        ringPaint.setStrokeCap(Paint.Cap.BUTT);
        ringPaint.setStyle(Paint.Style.STROKE);

        tickPaint.setColor(tickColor);
        tickPaint.setStrokeWidth(tickWidth);
        tickPaint.setAntiAlias(true);
        tickPaint.setStrokeCap(Paint.Cap.BUTT);
        tickPaint.setStyle(Paint.Style.STROKE);
        tickPaint.setPathEffect(dashEffect);

        textPaint.setColor(tickColor);
        textPaint.setStrokeWidth(tickWidth);
        textPaint.setAntiAlias(true);
        textPaint.setStrokeCap(Paint.Cap.BUTT);
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        arcPaint.setStrokeWidth(radius/arcRatio);
        arcPaint.setAntiAlias(true);
        arcPaint.setStrokeCap(Paint.Cap.BUTT);
        arcPaint.setStyle(Paint.Style.STROKE);

        // Centred at radius - ringWidth/2 with stroke ringWidth, this ring covers radius -
        // ringWidth to radius (e.g. 110 to 130) and meets the band's outer edge.
        this.canvas.drawCircle(viewWidth/2,viewHeight/2,radius-ringWidth/2,ringPaint);
        // This ring covers about 69.0 to 89.0 for radius 130, ending where the band's inner edge
        // begins.
        this.canvas.drawCircle(viewWidth/2,viewHeight/2,radius-radius/arcRatio-ringWidth*1.5f,ringPaint);

        arcPaint.setShader(gradientShader);
        // A 0 to 360 sweep without the centre paints the whole band, and the shader gives each
        // angle its colour.
        this.canvas.drawArc(arcBounds,0,360,false, arcPaint);
        
        // Six dotted circles at sixths of radius - tickWidth/2 - ringWidth; with 109.5 that is
        // 18.25, 36.5 and so on up to 109.5.
        this.canvas.drawCircle(viewWidth/2,viewHeight/2,(radius-tickWidth/2-ringWidth)*1/6,tickPaint);
        this.canvas.drawCircle(viewWidth/2,viewHeight/2,(radius-tickWidth/2-ringWidth)*2/6,tickPaint);
        this.canvas.drawCircle(viewWidth/2,viewHeight/2,(radius-tickWidth/2-ringWidth)*3/6,tickPaint);
        this.canvas.drawCircle(viewWidth/2,viewHeight/2,(radius-tickWidth/2-ringWidth)*4/6,tickPaint);
        this.canvas.drawCircle(viewWidth/2,viewHeight/2,(radius-tickWidth/2-ringWidth)*5/6,tickPaint);
        this.canvas.drawCircle(viewWidth/2,viewHeight/2,(radius-tickWidth/2-ringWidth),tickPaint);
        
        // Twelve spokes, 30 degrees apart, from the centre to the full radius. Because y points
        // down on the canvas, 90 degrees points straight down.
        this.canvas.drawLine(viewWidth/2,viewHeight/2,(float) (viewWidth / 2 + Math.cos(Math.toRadians(0)) * radius),
                (float) (viewHeight / 2 + Math.sin(Math.toRadians(0)) * radius), tickPaint);
        this.canvas.drawLine(viewWidth/2,viewHeight/2,(float) (viewWidth / 2 + Math.cos(Math.toRadians(30)) * radius),
                (float) (viewHeight / 2 + Math.sin(Math.toRadians(30)) * radius), tickPaint);
        this.canvas.drawLine(viewWidth/2,viewHeight/2,(float) (viewWidth / 2 + Math.cos(Math.toRadians(60)) * radius),
                (float) (viewHeight / 2 + Math.sin(Math.toRadians(60)) * radius), tickPaint);
        this.canvas.drawLine(viewWidth/2,viewHeight/2,(float) (viewWidth / 2 + Math.cos(Math.toRadians(90)) * radius),
                (float) (viewHeight / 2 + Math.sin(Math.toRadians(90)) * radius), tickPaint);
        this.canvas.drawLine(viewWidth/2,viewHeight/2,(float) (viewWidth / 2 + Math.cos(Math.toRadians(120)) * radius),
                (float) (viewHeight / 2 + Math.sin(Math.toRadians(120)) * radius), tickPaint);
        this.canvas.drawLine(viewWidth/2,viewHeight/2,(float) (viewWidth / 2 + Math.cos(Math.toRadians(150)) * radius),
                (float) (viewHeight / 2 + Math.sin(Math.toRadians(150)) * radius), tickPaint);
        this.canvas.drawLine(viewWidth/2,viewHeight/2,(float) (viewWidth / 2 + Math.cos(Math.toRadians(180)) * radius),
                (float) (viewHeight / 2 + Math.sin(Math.toRadians(180)) * radius), tickPaint);
        this.canvas.drawLine(viewWidth/2,viewHeight/2,(float) (viewWidth / 2 + Math.cos(Math.toRadians(210)) * radius),
                (float) (viewHeight / 2 + Math.sin(Math.toRadians(210)) * radius), tickPaint);
        this.canvas.drawLine(viewWidth/2,viewHeight/2,(float) (viewWidth / 2 + Math.cos(Math.toRadians(240)) * radius),
                (float) (viewHeight / 2 + Math.sin(Math.toRadians(240)) * radius), tickPaint);
        this.canvas.drawLine(viewWidth/2,viewHeight/2,(float) (viewWidth / 2 + Math.cos(Math.toRadians(270)) * radius),
                (float) (viewHeight / 2 + Math.sin(Math.toRadians(270)) * radius), tickPaint);
        this.canvas.drawLine(viewWidth/2,viewHeight/2,(float) (viewWidth / 2 + Math.cos(Math.toRadians(300)) * radius),
                (float) (viewHeight / 2 + Math.sin(Math.toRadians(300)) * radius), tickPaint);
        this.canvas.drawLine(viewWidth/2,viewHeight/2,(float) (viewWidth / 2 + Math.cos(Math.toRadians(330)) * radius),
                (float) (viewHeight / 2 + Math.sin(Math.toRadians(330)) * radius), tickPaint);

        // The values 20 to 120 mark the six circles from inside out. Each is drawn 3 pixels right
        // of the centre and 14 pixels below its circle's top, so it sits just inside that circle.
        textPaint.setTextSize(12);
        this.canvas.drawText("20",viewWidth/2+3,viewHeight/2-(radius-tickWidth/2-ringWidth)*1/6+14,textPaint);
        this.canvas.drawText("40",viewWidth/2+3,viewHeight/2-(radius-tickWidth/2-ringWidth)*2/6+14,textPaint);
        this.canvas.drawText("60",viewWidth/2+3,viewHeight/2-(radius-tickWidth/2-ringWidth)*3/6+14,textPaint);
        this.canvas.drawText("80",viewWidth/2+3,viewHeight/2-(radius-tickWidth/2-ringWidth)*4/6+14,textPaint);
        this.canvas.drawText("100",viewWidth/2+3,viewHeight/2-(radius-tickWidth/2-ringWidth)*5/6+14,textPaint);
        this.canvas.drawText("120",viewWidth/2+3,viewHeight/2-(radius-tickWidth/2-ringWidth)+14,textPaint);

        // Each label N is placed at angle -N on the y-down canvas, so the labels grow
        // counter-clockwise from 0° at the right, with 90° at the top. Labels on the left half are
        // right-aligned so they end at the rim point, and the constant offsets only nudge each
        // one.
        textPaint.setTextSize(14);
        textPaint.setTextAlign(Paint.Align.RIGHT);
        this.canvas.drawText("240°",(float) (viewWidth / 2 + Math.cos(Math.toRadians(-240)) * radius)+6,
                (float) (viewHeight / 2 + Math.sin(Math.toRadians(-240)) * radius)+20, textPaint);
        this.canvas.drawText("210°",(float) (viewWidth / 2 + Math.cos(Math.toRadians(-210)) * radius),
                (float) (viewHeight / 2 + Math.sin(Math.toRadians(-210)) * radius)+20, textPaint);
        this.canvas.drawText("180°",(float) (viewWidth / 2 + Math.cos(Math.toRadians(-180)) * radius)-5,
                (float) (viewHeight / 2 + Math.sin(Math.toRadians(-180)) * radius)+6, textPaint);
        this.canvas.drawText("150°",(float) (viewWidth / 2 + Math.cos(Math.toRadians(-150)) * radius),
                (float) (viewHeight / 2 + Math.sin(Math.toRadians(-150)) * radius)-5, textPaint);
        this.canvas.drawText("120°",(float) (viewWidth / 2 + Math.cos(Math.toRadians(-120)) * radius)+6,
                (float) (viewHeight / 2 + Math.sin(Math.toRadians(-120)) * radius)-10, textPaint);
        textPaint.setTextAlign(Paint.Align.LEFT);
        this.canvas.drawText("90°",(float) (viewWidth / 2 + Math.cos(Math.toRadians(-90)) * radius)-10,
                (float) (viewHeight / 2 + Math.sin(Math.toRadians(-90)) * radius)-10, textPaint);
        this.canvas.drawText("60°",(float) (viewWidth / 2 + Math.cos(Math.toRadians(-60)) * radius),
                (float) (viewHeight / 2 + Math.sin(Math.toRadians(-60)) * radius)-10, textPaint);
        this.canvas.drawText("30°",(float) (viewWidth / 2 + Math.cos(Math.toRadians(-30)) * radius)+10,
                (float) (viewHeight / 2 + Math.sin(Math.toRadians(-30))* radius)-5, textPaint);
        this.canvas.drawText("0°",(float) (viewWidth / 2 + Math.cos(Math.toRadians(0)) * radius)+10,
                (float) (viewHeight / 2 + Math.sin(Math.toRadians(0)) * radius)+6, textPaint);
        this.canvas.drawText("330°",(float) (viewWidth / 2 + Math.cos(Math.toRadians(-330)) * radius),
                (float) (viewHeight / 2 + Math.sin(Math.toRadians(-330)) * radius)+20, textPaint);
        this.canvas.drawText("300°",(float) (viewWidth / 2 + Math.cos(Math.toRadians(-300)) * radius)-6,
                (float) (viewHeight / 2 + Math.sin(Math.toRadians(-300)) * radius)+20, textPaint);
        this.canvas.drawText("270°",(float) (viewWidth / 2 + Math.cos(Math.toRadians(-270)) * radius)-14,
                (float) (viewHeight / 2 + radius * Math.sin(Math.toRadians(-270)))+20, textPaint);

        // Each reading is an offset from the dial centre in drawing units, so the dots move and
        // scale with the dial. d[2] holds the colour as a float and is cast back to an int.
        for (float[] d:readings){
            dotPaint.setAntiAlias(true);
            dotPaint.setColor((int)d[2]);
            // The centre is shifted up and left by dotRadius/2 (5 pixels) before a circle of
            // radius dotRadius is drawn.
            this.canvas.drawCircle(viewWidth/2+d[0]-dotRadius/2,viewHeight/2+d[1]-dotRadius/2, dotRadius,dotPaint);
            dotOutlinePaint.setAntiAlias(true);
            dotOutlinePaint.setStrokeWidth(1);
            dotOutlinePaint.setColor(0xFF000000);
            dotOutlinePaint.setStyle(Paint.Style.STROKE);
            // The black 1-pixel outline is drawn after the fill, with the same centre, so it stays
            // on top.
            this.canvas.drawCircle(viewWidth/2+d[0]-dotRadius/2,viewHeight/2+d[1]-dotRadius/2, dotRadius,dotOutlinePaint);
        }

        this.canvas.restore();
    }

    /**
     * Last pointer position in unzoomed units, (screen - pan) / zoom, used to turn moves into
     * centre shifts.
     */
    private float lastTouchX,lastTouchY;
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event first, so the isInProgress check below reflects the
        // current pinch.
        scaleDetector.onTouchEvent(event);
        // Keeps the parent from taking over the gesture, so drags and pinches stay with the dial.
        getParent().requestDisallowInterceptTouchEvent(true);
        float x,y;
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // Converts to the units of centerX. With zoom 2 and the pan unchanged, a 30-pixel
                // drag gives a delta of 15, which the zoom turns back into 30 on screen.
                x = (event.getX()-panX) / zoom;
                y = (event.getY()-panY) / zoom;
                lastTouchX = x;
                lastTouchY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                x = (event.getX()-panX) / zoom;
                y = (event.getY()-panY) / zoom;
                // During a pinch the drag is skipped, but the last position is still updated
                // below, so the drag resumes without a jump.
                if (!scaleDetector.isInProgress()) {
                    float deltaX = x - lastTouchX;
                    float deltaY = y - lastTouchY;
                    centerX += deltaX;
                    centerY += deltaY;
                    invalidate();
                }
                lastTouchX = x;
                lastTouchY = y;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // When a finger lifts, tracking moves to index 1 if pointer 0 lifted, and to index
                // 0 otherwise. Without this, the next move would jump by the distance between the
                // fingers.
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                lastTouchX = (event.getX(remaining)-panX) / zoom;
                lastTouchY = (event.getY(remaining)-panY) / zoom;
                break;
            case MotionEvent.ACTION_UP:
                // Cleared here; the next ACTION_DOWN sets it again before any move reads it.
                lastTouchX = 0.0f;
                lastTouchY = 0.0f;
                invalidate();
                break;
        }
        // Returning true keeps this view receiving the rest of the gesture.
        return true;
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Each scale step moves the pivot to the current focus, shifting the centre so the
            // drawing stays in place, and multiplies the zoom. The zoom is then clamped, for
            // example to between 0.8 and 10.
            float focusX = detector.getFocusX();
            float focusY = detector.getFocusY();
            // Uses the old zoom and old pivot, so it must run before zoom and pan change. It keeps
            // pan + zoom*(p + center - pan) fixed while pan moves to the focus: with zoom 2, pan 0
            // and focus 100, centerX grows by 50.
            centerX += (focusX-panX)*(1-1/zoom);
            centerY += (focusY-panY)*(1-1/zoom);
            zoom *= detector.getScaleFactor();
            panX=focusX;
            panY=focusY;
            // Clamping comes after the pivot move, so at a limit a pinch still moves the pivot
            // while the zoom stays put.
            zoom = Math.max(minZoom, Math.min(zoom, maxZoom));
            invalidate();
            return true;
        }
    }
}
