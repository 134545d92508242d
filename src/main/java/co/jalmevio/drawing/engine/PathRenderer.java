/*
 * Turns a stream of touch points into a stroke and draws it onto a caller's Canvas in one of four
 * modes. The plain and eraser brushes smooth points into quadratic curves in a single Path,
 * stroked at a fixed width. The stylised brush samples each curve with a varying width and adds
 * triangle pairs to the same Path. It caps both ends with semicircles and renders everything
 * through an offscreen bitmap. Eraser mode keeps raw x, y, size triples in a growing float array
 * and redraws them as circles. addPoint builds this state and draw consumes it; pushedPoints is
 * reset only by changeMode and clearPath.
 */
package co.jalmevio.drawing.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

public class PathRenderer {
	
	// Public interface
	public enum PaintMode {
		Brush,
		StylisedBrush,
		EraserBrush,
		Eraser 
	}
	/**
	 * Minimum move in pixels on either axis before a new point is accepted in the brush modes.
	 * Smaller moves are dropped, so jitter adds no curve segments. Eraser mode ignores this value.
	 */
	private static final float TOUCH_TOLERANCE = 5;
	
	// How many float values are used to store the point parameters
	private static final int POINT_PARAM_COUNT = 3;
	private static final int POINT_PARAM_SIZE = 2;
	/**
	 * Offsets inside one x, y, size triple. The size sits at offset 2, which the code writes as a
	 * literal.
	 */
	private static final int POINT_PARAM_X = 0;
	private static final int POINT_PARAM_Y = 1;
	
	// Painting variables
	private Paint brushPaint;
	private Paint eraserPaint;
	/**
	 * Outline paint for the eraser cursor: a white, anti-aliased hairline stroke (width 0).
	 */
	private Paint toolPaint;
	private Path path;
	
	// Stylised brush drawing helper variables
    private float lastX0,lastY0,lastSize0; // Last control point and corresponding size
    private float lastX1,lastY1,lastSize1; // Last point and corresponding size
    /**
     * The two cap ovals and their start angles (lineStartAngle, lineEndAngle) are filled in by
     * getLineTip during tessellation. They are read by the stylised branch of draw.
     */
    private RectF lineStart;
    /**
     * Stylised strokes build up in this bitmap across draw calls. Only clearPath wipes it.
     */
    private Bitmap bitmapBuffer;
    private Canvas bitmapCanvas;
    private RectF lineEnd;
    private float lineStartAngle;
    private float lineEndAngle;

	private PaintMode paintMode;
	private float brushSize;
	/**
	 * Number of accepted points in the current stroke. In Eraser mode it is also the number of
	 * triples stored in points.
	 */
	private int pushedPoints;
	
	/**
	 * Flat x, y, size triples for Eraser mode. It starts with room for 16 points.
	 */
	private float[] points;
		
	/**
	 * Keeps references to the passed Paint objects. draw and changeColor later change their style,
	 * stroke width and color in place.
	 */
	public PathRenderer(float initialSize, Paint brushPaint, Paint eraserPaint, int width, int height) {
		
		pushedPoints = 0;
		points = new float[POINT_PARAM_COUNT*16];
        lineStartAngle = 0;
        lineEndAngle = 0;
        lastX0 = 0;
        lastY0 = 0;
        lastSize0 = 0;
        lastX1 = 0;
        lastY1 = 0;
        lastSize1 = 0;
		path = new Path();
		paintMode = PaintMode.Brush;
		brushSize = 0f;
		
		this.brushPaint = brushPaint;
		this.eraserPaint = eraserPaint;
		this.brushSize = initialSize;
		
		toolPaint = new Paint();
    	toolPaint.setStrokeWidth(0);
    	toolPaint.setAntiAlias(true);
    	toolPaint.setStyle(Paint.Style.STROKE);
    	toolPaint.setColor(0xFFFFFFFF);
    	
    	// Create intermediate Bitmap for drawing stylized paths
    	bitmapBuffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    	bitmapCanvas = new Canvas(bitmapBuffer);
    	
    	// Set oval rectangles
    	lineStart = new RectF();
    	lineEnd = new RectF();
	}
	
	/**
	 * Starts a new stroke by zeroing the point count and emptying the Path. The offscreen bitmap
	 * and the eraser array contents are left untouched.
	 */
	public void changeMode(PathRenderer.PaintMode mode) {
		pushedPoints = 0;
		path.rewind();
		paintMode = mode;
	}
	
	/**
	 * Drops the Path geometry built so far but keeps pushedPoints. Later segments therefore go
	 * into an empty Path that is drawn with the new color.
	 */
	public void changeColor(int color) {	
		path.rewind();
		brushPaint.setColor(color);
	}
	
	public int getPointCount() {
		return pushedPoints;
	}
	
	public void setBrushSize(float brushSize) {
		this.brushSize = brushSize;
	}
	
	/**
	 * Overrides the size of the newest point. The next stylised segment uses it as lastSize1, and
	 * the single-point dot uses it as its diameter.
	 */
	public void setLastPointSize(float size) {
        lastSize1 = size;
    }
	
	/**
	 * The first point in a stroke is always accepted. In both brush branches, later points count
	 * only if they move beyond TOUCH_TOLERANCE on x or y. Eraser mode stores every point.
	 */
	public void addPoint(float x, float y, float size) {
		
		// Add point based on paint mode. 
		if(paintMode == PaintMode.Brush || paintMode == PaintMode.EraserBrush) {
			
			if(pushedPoints == 0) {
				// Simply move to the point
				path.moveTo(x, y);
				lastX1 = x;
	            lastY1 = y;
	            lastSize1 = size;
				pushedPoints++;
			}
			else if(Math.abs(x - lastX1) > TOUCH_TOLERANCE || Math.abs(y - lastY1) > TOUCH_TOLERANCE) {
				// Go with quadratic bezier and compute mid point
				path.quadTo(lastX1, lastY1, (lastX1+x)/2, (lastY1+y)/2);
				lastX1 = x;
	            lastY1 = y;
	            lastSize1 = size;
				pushedPoints++;
			}
		}
		else if(paintMode == PaintMode.StylisedBrush) {
			
			if(pushedPoints == 0) {
				// Simply move to the point
				path.moveTo(x, y);
				lastX1 = x;
	            lastY1 = y;
	            lastSize1 = size;
				pushedPoints++;
			}
			else if(Math.abs(x - lastX1) > TOUCH_TOLERANCE || Math.abs(y - lastY1) > TOUCH_TOLERANCE) {
				// A curve needs three control points, so the second accepted point only shifts the
				// history. From the third point on, the curve between midpoint(last0, last1) and
				// midpoint(last1, new) is tessellated into the Path.
				if(pushedPoints > 1) {
					List<Float> quadBezierPoints = getQuadBezierPoints(
	                        lastX0, lastY0, lastSize0,
	                        lastX1, lastY1, lastSize1,
	                        x, y, size);
					
	                addTriangleStripVertices(quadBezierPoints);
				}
				
				// Update points
				lastX0 = lastX1;
	            lastY0 = lastY1;
	            lastSize0 = lastSize1;
	            lastX1 = x;
	            lastY1 = y;
	            lastSize1 = size;
				pushedPoints++;
			}
		}
		else {
			// Eraser - store point in another fashion
			pushPathPoint(x, y, size);
			lastX1 = x;
	        lastY1 = y;
	        lastSize1 = size;
		}
	}
	
	// Store points in eraser array (allocate more space if necessary)
	private void pushPathPoint(float x, float y, float size) {
		
		// Grows the array when the next triple would reach the end. For example, with a length of
		// 48 and 15 stored points, pId is 45 and 45 + 3 >= 48, so the length becomes 48 * (48 / 48
		// + 1) = 96. The existing pushedPoints * 3 floats are then copied over.
		int pId = pushedPoints*POINT_PARAM_COUNT;
		
		// Check and expand
		if(pId+POINT_PARAM_COUNT >= points.length) {
			float[] newPoints = new float[points.length*((pId+POINT_PARAM_COUNT)/points.length+1)];
			System.arraycopy(points, 0, newPoints, 0, pushedPoints*3);
			points = newPoints;
		}
		
		points[pId+POINT_PARAM_X] = x;
		points[pId+POINT_PARAM_Y] = y;
		points[pId+2] = size;
		pushedPoints++;
	}
	
	/**
	 * Clears the offscreen bitmap to fully transparent with CLEAR, and empties the Path. Zeroing
	 * the count also discards the eraser triples.
	 */
	public void clearPath() {
		pushedPoints = 0;
		bitmapCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
		path.rewind();
	}
	
	/**
	 * Renders the current stroke. drawTool matters only in Eraser mode, where it adds the cursor
	 * outline.
	 */
	public void draw(Canvas canvas, boolean drawTool) {
		
		if(paintMode == PaintMode.Brush || paintMode == PaintMode.EraserBrush) {
			
			// A Path holding only a moveTo strokes nothing visible, so a lone point is drawn as a
			// filled dot with a diameter of brushSize.
			if(pushedPoints == 1) {
				// Draw a point as a circle
				brushPaint.setStyle(Paint.Style.FILL);
				canvas.drawCircle(lastX1, lastY1, 0.5f*brushSize, brushPaint);
			}
			else
			{
				brushPaint.setStrokeWidth(brushSize);
				brushPaint.setStyle(Paint.Style.STROKE);
				canvas.drawPath(path, brushPaint);
			}
		}
		else if(paintMode == PaintMode.StylisedBrush) {
			
			// With one point, a dot is drawn at that point. With two, a dot is drawn at the first
			// point (now lastX0) with its own size. From three on, the tessellated geometry is
			// drawn.
			if(pushedPoints != 0) {
				
				if(pushedPoints == 1)
				{
					brushPaint.setStyle(Paint.Style.FILL);
	                canvas.drawCircle(lastX1, lastY1, 0.5f*lastSize1, brushPaint);
				}
				else if (pushedPoints == 2)
				{
					brushPaint.setStyle(Paint.Style.FILL);

	                canvas.drawCircle(lastX0, lastY0, 0.5f*lastSize0, brushPaint);
				}
				else
				{
					// Fill the line tips with semicircles and the body with the stored
					// triangle path, all into the intermediate bitmap, then draw the bitmap.
					brushPaint.setStrokeWidth(0.5F);
					brushPaint.setStyle(Paint.Style.FILL_AND_STROKE);
					
					// With useCenter set, each arc is a filled half-disc. The start cap sweeps
					// +180 degrees from its angle and the end cap sweeps -180 degrees.
					bitmapCanvas.drawArc(lineStart, lineStartAngle, 180, true, brushPaint);
					bitmapCanvas.drawArc(lineEnd, lineEndAngle, -180, true, brushPaint);
					
					bitmapCanvas.drawPath(path, brushPaint);
					
	                canvas.drawBitmap(bitmapBuffer, 0f,0f, brushPaint);
				
					// Rewinding after each draw means a call adds to the bitmap only the segments
					// built since the previous draw. The bitmap keeps the earlier ones, and the
					// whole bitmap is drawn every time.
					path.rewind();
				}
			}
		}
		else
		{
			// Each stored size is used directly as a circle radius, whereas the brushes use half
			// the size.
			eraserPaint.setStyle(Paint.Style.FILL);
			
			// Redraw stored points
			int size = pushedPoints*POINT_PARAM_COUNT;
			for(int i = 0; i < size; i += POINT_PARAM_COUNT) {
				canvas.drawCircle(points[i+POINT_PARAM_X], points[i+POINT_PARAM_Y], points[i+2], eraserPaint);
			}
			
			if(drawTool) {
				canvas.drawCircle(lastX1, lastY1, lastSize1, toolPaint);
			}
		}
	}
	
	/**
	 * Samples the quadratic Bezier that runs from midpoint(p0, p1) through control p1 to
	 * midpoint(p1, p2). It returns flat x, y, width triples, and the width follows the same Bezier
	 * weights over the averaged widths.
	 */
	private List<Float> getQuadBezierPoints(float ctrlPointX0, float ctrlPointY0, float ctrlPointWidth0,
            float ctrlPointX1, float ctrlPointY1, float ctrlPointWidth1,
            float ctrlPointX2, float ctrlPointY2, float ctrlPointWidth2) {
		
		List<Float> quadBezierPoints = new ArrayList<Float>();

        // Add Head (semicircle) geometry
        if(pushedPoints < 3) {
            // Reached only for a stroke's first tessellated segment (pushedPoints is 2 there). It
            // prepends the raw first point, so the stroke starts at the touch point instead of at
            // a midpoint.
            quadBezierPoints.add(ctrlPointX0);
            quadBezierPoints.add(ctrlPointY0);
            quadBezierPoints.add(
                    (ctrlPointWidth0 + ctrlPointWidth1) / 2);
        }

        // The segment count comes from the chord between the two midpoints divided by 2, clamped
        // to 32..128. A chord of 100 gives 50 segments, a chord of 20 gives 32, and a chord of 400
        // gives 128.
        float qX0 = (ctrlPointX0 + ctrlPointX1) / 2;
        float qY0 = (ctrlPointY0 + ctrlPointY1) / 2;

        float qX1 = (ctrlPointX1 + ctrlPointX2) / 2;
        float qY1 = (ctrlPointY1 + ctrlPointY2) / 2;

        final int segmentDistance = 2;

        // Estimate quadratic bezier curve length
        // (from start point to stop point)
        double distance = Math.sqrt(
                ((qX0 - qX1) * (qX0 - qX1)) +
                ((qY0 - qY1) * (qY0 - qY1)));

        // Estimate number of segments (based on curve length
        // and required segment distance)
        int numberOfSegments = (int)Math.min(128,
                Math.max(Math.floor(distance / segmentDistance), 32));

        // Step of the curve parameter per segment
        float value = 1f / (float)numberOfSegments;

        float t = 0f;

        // t runs from 0 to (n-1)/n, and the endpoint at t = 1 is added after the loop. The list
        // therefore holds n+1 triples, or n+2 on the first segment.
        for (int i = 0; i < numberOfSegments; i++)
        {
            float rx = (1f - t) * qX0 * (1f - t) + 2 * ctrlPointX1 * (1f - t) * t + qX1 * t * t;
            float ry = (1f - t) * qY0 * (1f - t) + 2 * ctrlPointY1 * (1f - t) * t + qY1 * t * t;

            // Interpolate size between last and current
            float r = (ctrlPointWidth0 + ctrlPointWidth1) / 2 * (1f - t) * (1f - t) +
                    2 * (1f - t) * t * ctrlPointWidth1 +
                    (ctrlPointWidth1 + ctrlPointWidth2) / 2 * t * t;

            // Add new point
            quadBezierPoints.add(rx);
            quadBezierPoints.add(ry);
            quadBezierPoints.add(r);

            t += value;
        }

        // Add end point
        quadBezierPoints.add(qX1);
        quadBezierPoints.add(qY1);
        quadBezierPoints.add((ctrlPointWidth1 + ctrlPointWidth2) / 2);

        return quadBezierPoints;
	}
	
	/**
	 * Offsets each sample by half its width along the unit normal of the direction from the
	 * previous sample. Each quad is split into triangles b-a-c and b-c-d.
	 */
	private void addTriangleStripVertices(List<Float> quadBezierPoints) {
		
		float prevPointX = quadBezierPoints.get(0);
        float prevPointY = quadBezierPoints.get(1);
        float prevPointWidth = quadBezierPoints.get(2);

        float cX = 0;
        float cY = 0;
        float dX = 0;
        float dY = 0;

        for(int i = POINT_PARAM_COUNT; i < quadBezierPoints.size(); i+= POINT_PARAM_COUNT) {
            float pointX = quadBezierPoints.get(i);
            float pointY = quadBezierPoints.get(i+1);
            float pointWidth = quadBezierPoints.get(i+2);

            float dirX = pointX - prevPointX;
            float dirY = pointY - prevPointY;

            float len = (float)Math.sqrt(dirX*dirX + dirY*dirY);
            float perpendicularX = -dirY;
            float perpendicularY = dirX;

            perpendicularX /= len;
            perpendicularY /= len;

            float aX = 0;
            float aY = 0;
            float bX = 0;
            float bY = 0;

            // After the first pair, the previous c and d become a and b, so neighbouring quads
            // share an edge exactly.
            if(i>POINT_PARAM_COUNT){
                aX = cX;
                aY = cY;
                bX = dX;
                bY = dY;
            } else
            {
                aX = prevPointX + 0.5F * prevPointWidth * perpendicularX;
                aY = prevPointY + 0.5F * prevPointWidth * perpendicularY;
                bX = prevPointX - 0.5F * prevPointWidth * perpendicularX;
                bY = prevPointY - 0.5F * prevPointWidth * perpendicularY;

                // Update line start angle if first time we reach it
	            if(pushedPoints < 3)
	            {
	            	lineStartAngle = getLineTip(aX, aY, bX, bY, lineStart);
	            }
            }

            cX = pointX + 0.5F * pointWidth * perpendicularX;
            cY = pointY + 0.5F * pointWidth * perpendicularY;
            dX = pointX - 0.5F * pointWidth * perpendicularX;
            dY = pointY - 0.5F * pointWidth * perpendicularY;
            
            // Add the segment's two triangles to the path
            path.moveTo(bX,bY);
            path.lineTo(aX,aY);
            path.lineTo(cX,cY);
            path.lineTo(bX,bY);
            path.lineTo(cX,cY);
            path.lineTo(dX,dY);
            path.lineTo(bX,bY);

            prevPointX = pointX;
            prevPointY = pointY;
            prevPointWidth = pointWidth;
        }
        
        // Update line end angle
        lineEndAngle = getLineTip(cX, cY, dX, dY, lineEnd);
	}
	
	// Get angle of semicircle on path (sets also oval rect for this tip)
	public static float getLineTip(
            float startX, 
            float startY, 
            float endX, 
            float endY, 
            RectF ovalRect) {
		
		// Builds the circle whose diameter is the start-end segment and returns the angle from its
		// center to start, in degrees. For start (0,0) and end (10,0), the center is (5,0) with
		// radius 5, the oval is (0,-5,10,5) and the angle is 180.
		float centerX = startX + (endX - startX)/2;
        float centerY = startY + (endY - startY)/2;

        // Using Pythagorean theorem to compute circle diameter
        double xLen = endX - startX;
        double yLen = endY - startY;
        float radius = (float)(Math.sqrt(xLen*xLen + yLen*yLen) / 2);
        
        // Return constructed arc
        RectF oval = new RectF(
        		centerX - radius, centerY - radius,
        		centerX + radius, centerY + radius);
        
        // Set oval rect
        ovalRect.set(oval);
        
        // Get angle of perpendicular
        return (float)Math.toDegrees(Math.atan2(startY-centerY, startX-centerX));
	}
}
