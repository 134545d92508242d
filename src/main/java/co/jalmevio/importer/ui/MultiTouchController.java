/*
 * Turns a stream of Android MotionEvents into a pan, rotate and zoom transform and reports each
 * change to a listener. One finger drags the translation; two tracked fingers also rotate and
 * scale about their midpoint. When a one- or two-finger phase starts, the current transform and
 * the touch geometry are snapshotted, and every move recomputes the transform from those snapshots
 * instead of adding up per-event deltas. Optional clamps on translation and scale and optional
 * rotation snapping are applied after each computation.
 */
package co.jalmevio.importer.ui;

import android.graphics.RectF;
import android.util.Log;
import android.view.MotionEvent;

import co.jalmevio.utils.KWMathUtils;

public class MultiTouchController {

	/**
	 * All clamps and snapping start off; setTranslateLimits and setScaleLimits switch their clamp
	 * on as they store the bounds.
	 */
	private boolean limitTanslate = false;
	private boolean limitScale = false;
	private boolean snapRotation = false;
	
	private RectF translateLimit = new RectF();
	private float scaleMin = 0;
	/**
	 * Both start at 0, so turning the scale limit on with enableLimits before setScaleLimits
	 * clamps scale to 0.
	 */
	private float scaleMax = 0;
	
	
	/**
	 * Ids of the tracked fingers; slot 1 only matters while usedPoints is 2.
	 */
	private int pointerId[] = new int[2];
	
	private float translateX;
	private float translateY;
	private float rotation;
	private float scale;

	/**
	 * Transform at the start of the current phase; because moves compute from it, a setTransform
	 * call mid-gesture is overwritten by the next move.
	 */
	private float startTranslateX = 0;
	private float startTranslateY = 0;
	private float startScale = 0;
	private float startRotation = 0;
	
	/**
	 * Midpoint, angle in degrees and spacing of the fingers when the phase began; they stay fixed
	 * during moves, so each move is measured from the phase start.
	 */
	private float prevCenterX = 0;
	private float prevCenterY = 0;
	private float prevDistance = 0;
	private float prevAngle = 0;
	
	/**
	 * 0 means idle, 1 a drag, 2 a pinch; fingers beyond two are ignored.
	 */
	private int usedPoints = 0;
	
	
	private MultitouchListener listener;
		
	public MultiTouchController(MultitouchListener listener){
		this.listener = listener;
		setTransform(0, 0, 0, 1);		
	}
	
	/**
	 * Does not notify the listener; the values become the base for the next phase.
	 */
	public void setTransform(float x, float y, float rotation, float scale){
		this.translateX = x;
		this.translateY = y;
		this.rotation = rotation;
		this.scale = scale;				
	}
	
	
	public void setTranslateLimits(float minx, float miny, float maxx, float maxy){
		limitTanslate= true;
		translateLimit.set(minx, miny, maxx, maxy);
	}
	
	public void setScaleLimits(float minScale, float maxScale){
		limitScale = true;
		scaleMin = minScale;
		scaleMax = maxScale;
	}
	
	/**
	 * Switches the clamps without changing the stored bounds.
	 */
	public void enableLimits(boolean enableTranslateLimit, boolean enablescaleLimit){
		limitScale = enablescaleLimit;
		limitTanslate = enableTranslateLimit;
	}
	
	public void enableRotationSnap(boolean enableSnap){
		snapRotation = enableSnap;
	}
	
	public void onTouchEvent(MotionEvent event){
        if(event.getAction() == MotionEvent.ACTION_MOVE){
			// Move events
        	if(usedPoints == 1){
        		updateSingleTouchTransform(event.getX(), event.getY());
        	}else if(usedPoints >= 2){
        		int affectedLocalIndex = -1;
    			// Pointer indices can shift between events while ids stay stable, so both tracked
    			// indices are looked up again by id before updating.
    			if(event.getPointerId(event.getActionIndex()) == pointerId[0]){
    				affectedLocalIndex = 0;
    			}else if(event.getPointerId(event.getActionIndex()) == pointerId[1]){
    				affectedLocalIndex = 1;
    			}
    			
    			if(affectedLocalIndex >= 0){    				
    				usedPoints = 2;
    				
    				int index0 = findIndexWithId(event, pointerId[0], true);
    				int index1 = findIndexWithId(event, pointerId[1], true);
    				
    				// Update transform
    				updateMultiTouchTransform(event.getX(index0), event.getY(index0), event.getX(index1), event.getY(index1));
    			}
        	}        	
        }else if(event.getActionMasked() == MotionEvent.ACTION_DOWN){
        	// Start Dragging
        	usedPoints = 1;
        	// Use first touch event
        	startSingleTouchTransform(event.getPointerId(0), event.getX(), event.getY());        	
        }else if(event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN){
        	// A third finger is ignored here; it joins only when a tracked finger lifts.
        	if(usedPoints == 1){
        		// Second finger down, go to scaling/rotating mode
        		usedPoints = 2;
        		
        		int index0 = findIndexWithId(event, pointerId[0], true);
        		int index1 = event.getActionIndex();
        		
        		startMultiTouchTransform(pointerId[0], event.getPointerId(event.getActionIndex()), 
						event.getX(index0), event.getY(index0),
        				event.getX(index1), event.getY(index1));
        	}
        }else if( event.getActionMasked() == MotionEvent.ACTION_UP ||
        		  event.getActionMasked() == MotionEvent.ACTION_CANCEL){
        	// Last poiner went up
        	if(usedPoints > 0){
        		// UP or CANCEL ends the gesture from either mode and the listener gets
        		// onStoppedDragging.
        		if(usedPoints == 2){
        			stopMultiTouchTransform();
        		}
        		usedPoints = 0;
        		stopSingleTouchTransform();
        	}
		}else if( event.getActionMasked() == MotionEvent.ACTION_POINTER_UP){
			if(usedPoints == 2){
				int affectedLocalIndex = -1;
    			if(event.getPointerId(event.getActionIndex()) == pointerId[0]){
    				affectedLocalIndex = 0;
    			}else if(event.getPointerId(event.getActionIndex()) == pointerId[1]){
    				affectedLocalIndex = 1;
    			}
    			
    			if(affectedLocalIndex >= 0){
    				// Stop dragging
    				stopMultiTouchTransform();
    				    				
    				// The tracked finger that stays down.
    				int id0 = pointerId[1-affectedLocalIndex];
    				    				
    				int index0 = findIndexWithId(event, 0, id0, true);
    				
    				// Looks for a pointer whose id is not tracked; the lifting pointer is still in
    				// this event but its id is in pointerId, so it is skipped. If none is found
    				// the gesture drops to a one-finger drag, which sends onStartedDragging again.
    				int newIndex = findAnyIndexWithId(event, 0, pointerId, false);
    				if(newIndex >= 0){	
    					usedPoints = 2;	
    					int id1 = event.getPointerId(newIndex);
    					startMultiTouchTransform(id0, id1, 
    							event.getX(index0), event.getY(index0), 
    							event.getX(newIndex), event.getY(newIndex));
    				}else{
    					usedPoints = 1;
    					startSingleTouchTransform(id0, event.getX(index0), event.getY(index0));
    				}
    			}
			}
		}
	}

	/**
	 * One finger has no angle or spacing, so those are zeroed.
	 */
	private void startSingleTouchTransform(int id, float x, float y){
		pointerId[0] = id;
		prevCenterX = x;
		prevCenterY = y;
		prevAngle = 0;
		prevDistance = 0;
		
		startTranslateX = translateX;
		startTranslateY = translateY;
		startScale = scale;
		startRotation = rotation;
		if(listener != null){
			listener.onStartedDragging();
		}
	}
		
	/**
	 * Unlike the single-finger start, this does not notify the listener, since the drag session
	 * continues.
	 */
	private void startMultiTouchTransform(int id0, int id1, float x0, float y0, float x1, float y1){
		pointerId[0] = id0;
		pointerId[1] = id1;
		prevCenterX = (x0+x1)*0.5f;
		prevCenterY = (y0+y1)*0.5f;
		prevAngle = (float)KWMathUtils.radToDeg(Math.atan2(y1-y0, x1-x0));
		prevDistance = (float)KWMathUtils.getDistance(x0, y0, x1, y1);
		
		startTranslateX = translateX;
		startTranslateY = translateY;
		startScale = scale;
		startRotation = rotation;
	}
	
	private void updateSingleTouchTransform(float x, float y){
		
		// For example, start translation 10, finger down at 100 and now at 130 gives 40.
		translateX = startTranslateX+(x-prevCenterX);
		translateY = startTranslateY+(y-prevCenterY);
		
		if(limitTanslate){
			translateX = Math.max(translateX, translateLimit.left);
			translateX = Math.min(translateX, translateLimit.right);
						
			translateY = Math.max(translateY, translateLimit.top);
			translateY = Math.min(translateY, translateLimit.bottom);
		}
		
		if(listener != null){
			listener.onTransformChanged(translateX, translateY, rotation, scale);
		}
	}
	private void updateMultiTouchTransform(float x0, float y0, float x1, float y1){
		float newCenterX = (x0+x1)*0.5f;
		float newCenterY = (y0+y1)*0.5f;
		float newAngle = (float)KWMathUtils.radToDeg(Math.atan2(y1-y0, x1-x0));
		float newDistance = (float)KWMathUtils.getDistance(x0, y0, x1, y1);
		
		// Calculate scaling
		float scaleDif = newDistance / prevDistance;		
		// For example, fingers 100 apart at start and 150 now with startScale 2 gives 3.
		scale = startScale * scaleDif;
		
		if(limitScale){
			scale = Math.min(scaleMax, Math.max(scale, scaleMin));
			// With limits 0.5 to 2.5 the example clamps to 2.5, so scaleDif becomes 1.25 and the
			// pivot correction below uses the clamped factor.
			scaleDif = scale / startScale;
		}
		
		float rotDif = newAngle-prevAngle;
		float rotDifRad = (float)KWMathUtils.degToRad(rotDif);
		
		rotation = startRotation+rotDif;
		// Java's % keeps the sign, so the result lies in -360 to 360 before folding into -180 to
		// 180; start 170 plus 30 gives 200, which becomes -160.
		rotation = rotation % 360;
		
		if(rotation > 180) rotation = rotation - 360;
		if(rotation < -180) rotation = rotation + 360;
		
		if(snapRotation){
			Log.d("KW", "Snapping rotation");
			// Any angle within 7 degrees of -180, -90, 0, 90 or 180 is pulled to it.
			rotation = snap(rotation, 7, 180);
			rotation = snap(rotation, 7, 90);
			rotation = snap(rotation, 7, 0);
			rotation = snap(rotation, 7, -90);
			rotation = snap(rotation, 7, -180);
			Log.d("KW", "rotation: "+rotation);
			
			// Recomputed so the pivot correction turns by the snapped angle.
			rotDifRad = (float)KWMathUtils.degToRad(rotation-startRotation);
		}

		// Offset of the starting midpoint from the starting translation; scaling and rotating it
		// by the gesture's change and subtracting gives the shift that keeps that point under the
		// midpoint. For example, dx0 100 with scaleDif 2 and no rotation gives dx2 -100.
		float dx0 = prevCenterX-startTranslateX;
		float dy0 = prevCenterY-startTranslateY;
		
		float dx1 = dx0*scaleDif;
		float dy1 = dy0*scaleDif;
				
		float dx2 = dx0-(float)(dx1 * Math.cos(rotDifRad) - dy1*Math.sin(rotDifRad));
		float dy2 = dy0-(float)(dy1 * Math.cos(rotDifRad) + dx1*Math.sin(rotDifRad));
				

		// The midpoint's own movement is then added, so the fingers also pan.
		translateX = startTranslateX+(newCenterX-prevCenterX)+dx2;
		translateY = startTranslateY+(newCenterY-prevCenterY)+dy2;
		
		// Clamping comes last, so a clamped result can move the pivot off the fingers.
		if(limitTanslate){
			translateX = Math.max(translateX, translateLimit.left);
			translateX = Math.min(translateX, translateLimit.right);
						
			translateY = Math.max(translateY, translateLimit.top);
			translateY = Math.min(translateY, translateLimit.bottom);
		}
		
		if(listener != null){
			listener.onTransformChanged(translateX, translateY, rotation, scale);
		}
	}
	
	private void stopMultiTouchTransform(){
		
	}
	
	private void stopSingleTouchTransform(){
		if(listener != null){
			listener.onStoppedDragging();
		}
	}
	
	/**
	 * Returns the first index from startIndex whose id equals id when isEqual is true, or differs
	 * from it when false, and -1 if none matches.
	 */
	private static final int findIndexWithId(MotionEvent event, int startIndex, int id, boolean isEqual){
		for(int i=startIndex;i<event.getPointerCount();i++){
			if( (event.getPointerId(i) == id) == isEqual){
				return i;
			}
		}
		return -1;
	}
	
	private static final int findIndexWithId(MotionEvent event, int id, boolean isEqual){
		return findIndexWithId(event, 0, id, isEqual);
	}
	
	/**
	 * Same search against a set of ids: with isEqual false it finds the first pointer whose id is
	 * not in the array.
	 */
	private static final int findAnyIndexWithId(MotionEvent event, int startIndex, int[] id, boolean isEqual){
		for(int i=startIndex;i<event.getPointerCount();i++){
			int foundId = -1;
			for(int j=0;j<id.length; j++){
				if(event.getPointerId(i) == id[j]){
					foundId = j;
					break;
				}
			}
			if(foundId > -1 == isEqual){
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Range is inclusive: snap(84, 7, 90) gives 90, snap(82, 7, 90) gives 82.
	 */
	private static float snap(float x, float range, float desired){
		if( x >= desired-range &&
			x <= desired+range){
			return desired;
		}
		
		return x;
	}
	
	/**
	 * onStartedDragging comes from each single-finger start, onStoppedDragging from UP or CANCEL,
	 * and onTransformChanged from each accepted move.
	 */
	public interface MultitouchListener{
		public void onStartedDragging();
		public void onStoppedDragging();
		public void onTransformChanged(float translateX, float translateY, float rotation, float scale);
	}
}
