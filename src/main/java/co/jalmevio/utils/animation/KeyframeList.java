/*
 * Holds a time-sorted list of keyframes and interpolates a value at any time between them. Each
 * keyframe's blend mode shapes the segment that ends at it. Keyframes are added at absolute times
 * or relative to the latest one, and the list is re-sorted after each add.
 */
package co.jalmevio.utils.animation;

import co.jalmevio.utils.KWMathUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class KeyframeList
{
	public enum BlendMode
	{
		SpeedUp, SlowDown, SmoothStep, Linear, Constant
	}

	private static class Keyframe
	{
		long		time;
		float		value;
		BlendMode	mode;
	}

	public long getDuration()
	{
		// This is the largest keyframe time measured from 0, not the span from the first keyframe.
		return keyframes.isEmpty() ? 0 : keyframes.get(keyframes.size()-1).time;
	}

	private ArrayList<Keyframe>	keyframes				= new ArrayList<Keyframe>();

	private Comparator<Keyframe> keyframeComparator = new Comparator<Keyframe>()
	{
		@Override
		public int compare(Keyframe lhs, Keyframe rhs)
		{
			return Long.signum(lhs.time - rhs.time);
		}
	};

	public void addKeyframe(float value, long time, BlendMode mode)
	{
		Keyframe keyframe = new Keyframe();
		keyframe.time = time;
		keyframe.value = value;
		keyframe.mode = mode;
		keyframes.add(keyframe);
		
		// Collections.sort is stable, so keyframes with equal times keep their insertion order.
		Collections.sort(keyframes, keyframeComparator);
	}

	public void pushKeyframe(float value, long timeDifference, BlendMode mode)
	{
		Keyframe keyframe = new Keyframe();
		if(!keyframes.isEmpty()) {
			// After sorting, the last element is the latest in time. The first push on an empty
			// list uses timeDifference as an absolute time.
			keyframe.time = keyframes.get(keyframes.size() - 1).time + timeDifference;
		}
		else {
			keyframe.time = timeDifference; 
		}
		keyframe.value = value;
		keyframe.mode = mode;
		keyframes.add(keyframe);
		
		Collections.sort(keyframes, keyframeComparator);
	}

	public float getValue(long time)
	{
		if(keyframes.isEmpty()) {
			return 0f;
		}
		if(time <= keyframes.get(0).time || keyframes.size() == 1) {
			return keyframes.get(0).value;
		}
		if(time >= keyframes.get(keyframes.size() - 1).time) {
			return keyframes.get(keyframes.size() - 1).value;
		}
		// find the pair of keyframes surrounding the requested time
		Keyframe key1 = keyframes.get(0);
		Keyframe key2 = keyframes.get(0);
		// key1 ends as the last keyframe at or before time, and key2 as the first one after it.
		// With keys at 0, 100 and 300 and a time of 250, they are the 100 and 300 keyframes. The
		// checks above ensure a later keyframe exists.
		for(int i = 0; i < keyframes.size(); i++) {
			key2 = keyframes.get(i);
			if(keyframes.get(i).time > time) {
				break;
			}
			else {
				key1 = key2;
			}
		}
		float ratio = KWMathUtils.getLongRatio(key1.time, key2.time, time);
		// The mode comes from key2. Constant holds key1's value until key2's time is reached.
		switch(key2.mode) {
			case SlowDown:
				ratio = KWMathUtils.slowDown(ratio);
				break;
			case SpeedUp:
				ratio = KWMathUtils.speedUp(ratio);
				break;
			case SmoothStep:
				ratio = KWMathUtils.smoothStep(ratio);
				break;
			case Constant:
				ratio = 0f;
				break;
			default:
				break;
		}
		return KWMathUtils.blend(key1.value, key2.value, ratio);
	}
}
