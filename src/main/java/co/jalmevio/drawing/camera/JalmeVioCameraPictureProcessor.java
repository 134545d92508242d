package co.jalmevio.drawing.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;

import co.jalmevio.drawing.camera.JalmeVioCameraView.CameraType;
import co.jalmevio.drawing.view.DrawingView;
import co.jalmevio.utils.PictureDecoder;
import co.jalmevio.utils.PictureDecoder.FitMode;

public class JalmeVioCameraPictureProcessor {
	public static final int CURRENT_MODE = 0;
	public static final int NATIVE_PHOTO_INSET_IN_PREVIEW = 1;
	public static final int PREVIEW_INSET_IN_NATIVE_PHOTO = 0;
	
	
	/**
	 * Decodes the picture bytes and renders the part that lay under viewportArea on the preview
	 * into a new desiredWidth x desiredHeight bitmap. Returns null if decoding fails. viewportArea
	 * arrives in window coordinates and is changed in place to preview coordinates.
	 */
	public static Bitmap processCameraImage(JalmeVioCameraView cameraPreview, byte[] picture, Rect viewportArea, int desiredWidth, int desiredHeight) {
		Bitmap resultBitmap = null;
		
		int[] parentLocation = new int[2];
		cameraPreview.getLocationInWindow(parentLocation);
		int previewWidth = cameraPreview.getWidth();
		int previewHeight = cameraPreview.getHeight();
		viewportArea.offset(-parentLocation[0], -parentLocation[1]);
		
		//What would be uncropped picture size
		int pictureWidth = cameraPreview.getCurrentPreviewSize().height;
		int pictureHeight = cameraPreview.getCurrentPreviewSize().width;

		//First pass extract picture size
		float pictureReduceScale = 1.0f;
		BitmapFactory.Options decodePictureOptions = new BitmapFactory.Options();
		decodePictureOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(picture, 0, picture.length, decodePictureOptions);

		//Reduce the bitmap to approx the size of the screen
		pictureReduceScale = PictureDecoder.getScale(decodePictureOptions.outWidth, decodePictureOptions.outHeight,
				previewHeight, previewWidth, FitMode.FitFill);
		// The picture is only ever reduced, never enlarged.
		if (pictureReduceScale > 1.0f)
			pictureReduceScale = 1.0f;
		
		//Second pass picture actual decoding
		decodePictureOptions.inJustDecodeBounds = false;
		// The sample size is 1/scale truncated, so a scale of 0.4 gives 2. BitmapFactory also
		// rounds down to a power of two, so the decoded bitmap can remain larger than the preview.
		decodePictureOptions.inSampleSize = (int)(1.0f/pictureReduceScale);
		Bitmap photoBitmap = BitmapFactory.decodeByteArray(picture, 0, picture.length, decodePictureOptions);
		if (photoBitmap == null) {
			Log.e("KW", "Failure when creating the picture bitmap");
		}
		else {

			//We execute the transform that will allow us to transform the picture to overlay it on the preview
			//First we get the size of interest
			int outputPhotoWidth = photoBitmap.getHeight();
			int outputPhotoHeight = photoBitmap.getWidth();
			
			//We prepare the transform from photo bitmap pixels to the cut out area
			Matrix m = new Matrix();
			
			if (cameraPreview.getCurrentCameraType() == CameraType.Front) {

				// For the front camera, mirror horizontally, then shift right by the bitmap width
				// (outputPhotoHeight) so x stays within 0..width.
				m.postScale(-1.0f, 1.0f);
				m.postTranslate(outputPhotoHeight, 0);
			}

			// postRotate(90) maps (x, y) to (-y, x), which puts the image at negative x. Shifting
			// by the bitmap height (outputPhotoWidth) brings it back to start at 0.
			m.postRotate(90);
			m.postTranslate(outputPhotoWidth, 0);
			
			//Take into account the crop and scale of the preview to fit to ImageView
			Point previewRealSize = PictureDecoder.getSize(pictureWidth, pictureHeight,
					previewWidth, previewHeight, FitMode.FitFill);
			Point photoRealSize = PictureDecoder.getSize(outputPhotoWidth, outputPhotoHeight,
					previewRealSize.x,previewRealSize.y, FitMode.FitFill);
			// Uniform scale from the rotated photo to its on-screen size, worked out from the
			// heights.
			float scaleOfPhotoSize = (float)photoRealSize.y /(outputPhotoHeight);
			m.postScale(scaleOfPhotoSize,scaleOfPhotoSize);

			// Centres the scaled photo in the preview to match the fill crop. The next translate
			// moves the viewport's top-left corner to the origin.
			m.postTranslate((previewWidth - photoRealSize.x)/2.0f,
					(previewHeight - photoRealSize.y)/2.0f);
			
			m.postTranslate(-viewportArea.left, -viewportArea.top);

			Matrix pictureToDisplay = new Matrix();
			Matrix displayToPicture = new Matrix();
			DrawingView.calculateImageTransform(
					viewportArea.width(), viewportArea.height(), 
					desiredWidth, desiredHeight, pictureToDisplay, displayToPicture);
			
			// displayToPicture maps viewport pixels onto the desiredWidth x desiredHeight output.
			m.postConcat(displayToPicture);
			
			
			resultBitmap = Bitmap.createBitmap(desiredWidth, desiredHeight, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(resultBitmap);
			
			canvas.drawBitmap(photoBitmap, m, null);
		}
		
		return resultBitmap;
	}

	
}
