/*
 * A fragment that shows a rotatable ring image with a center image, an open button and a bottom
 * bar, and turns touch gestures on the ring into tab changes and calls on the host activity. Ring
 * and center bitmaps and their matrices are static, so they outlive a fragment instance;
 * onCreateView resets both matrices and decodes bitmaps only when they are null. Bitmap scaling
 * waits for global layout listeners, because view sizes are zero until the first layout pass. On
 * release, the touch listener snaps the drag to 45-degree steps and moves currentPos and the
 * center image. The host activity is cast to MainActivity and to OnChangeFragmentListener.
 */
package com.quavatia.ituranbaseproj;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.quavatia.ituranbaseproj.utils.Constants;

import java.util.ArrayList;

public class RouletaFragment extends Fragment {

	/**
	 * One eighth of a turn, 45 degrees, the same step the touch handler snaps rotations to.
	 */
	public static final float TAB_ANGLE = 360f / 8;
	private ImageView dialer;
	/**
	 * The dialer sizes are 80% of the measured view sizes and stay zero until the first layout; a
	 * zero value is what makes the layout listeners scale the bitmaps.
	 */
	private int dialerHeight, dialerWidth, dialerCenterHeight,
	dialerCenterWidth, origH, origW;
	private ImageView dialer_change_tab;
	private ImageView open_matrix;
	/**
	 * Static, so they are shared by every instance of this fragment; clearOldWhell nulls only
	 * imageOriginal, which makes the next onCreateView decode the ring again.
	 */
	private static Bitmap imageOriginal, imageScaled, imageOriginalCenter,
	imageScaledCenter;
	/**
	 * matrix collects every rotation applied to the ring, so its current state is the sum of all
	 * drags since the last reset.
	 */
	private static Matrix matrix, matrixCenter;
	/**
	 * Only compared inside changeTabs to choose a direction; the numeric values carry no other
	 * meaning.
	 */
	private final static int ROTATE_RIGHT = 2000;
	private final static int ROTATE_LEFT = 1000;
	private double dpi;

	/**
	 * Holds the four triples below, indexed by currentPos, so positions is always
	 * array.get(currentPos).
	 */
	private ArrayList<int[]> array = new ArrayList<int[]>();
	/**
	 * Each triple is three consecutive indices modulo 4 starting at its own number; for example,
	 * triple 3 is {3,0,1}.
	 */
	private static int[] positions0 = {0,1,2};
	private static int[] positions1 = {1,2,3};
	private static int[] positions2 = {2,3,0};
	private static int[] positions3 = {3,0,1};

	/**
	 * The three tab indices currently under the selectable sectors; the tap handler reads entries
	 * 0, 1 and 2.
	 */
	private static int[] positions;
	/**
	 * Kept in 0..3 by the modulo steps in changeTabs; it also indexes imageWheelesRs.
	 */
	private int currentPos=0;
	private final static double SCALE_RATE=0.80;
	int widthPixel;
	int heightPixel;
	private int translateX,translateY, layout_height_pixels, total_pic_height, inner_pic_height;
	/**
	 * Four entries, matching the modulo 4 used in changeTabs, so any currentPos selects a valid
	 * drawable.
	 */
	private static int[] imageWheelesRs={R.drawable.wheel_center_1, R.drawable.wheel_center_2, R.drawable.wheel_center_3, R.drawable.wheel_center_4};

	LinearLayout.LayoutParams params;

	LinearLayout imgInfoHolder;
	LinearLayout imgControlsHolder;
	LinearLayout imgAlertsHolder;
	LinearLayout imgHistoryHolder;
	
	
	public static void clearOldWhell() {
		imageOriginal = null;
	}

	public void showImageHolders(){
		imgInfoHolder.setVisibility(View.VISIBLE);
		imgControlsHolder.setVisibility(View.VISIBLE);
		imgAlertsHolder.setVisibility(View.VISIBLE);
		imgHistoryHolder.setVisibility(View.VISIBLE);
	}
	public void hideImageHolders(){
		imgInfoHolder.setVisibility(View.INVISIBLE);
		imgControlsHolder.setVisibility(View.INVISIBLE);
		imgAlertsHolder.setVisibility(View.INVISIBLE);
		imgHistoryHolder.setVisibility(View.INVISIBLE);
	}

	/**
	 * Turns dp into whole pixels using the display density, truncating; for example, 10 dp at
	 * density 2.0 gives 20.
	 */
	private int convertDpiToPx(int dp) {
		 return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View fragmentView = inflater.inflate(R.layout.fragment_rouleta,
				container, false);
		// The density scale factor, for example 2.0, is used to turn the dp offsets below into
		// pixels.
		dpi = getResources().getDisplayMetrics().density;
		
		// array is an instance field filled on every call, so repeated calls append more entries,
		// but indices 0..3 still return these same four triples.
		array.add(positions0);
		array.add(positions1);
		array.add(positions2);
		array.add(positions3);
		
		imgInfoHolder = (LinearLayout) fragmentView.findViewById(R.id.imgInfoHolder);
		imgControlsHolder = (LinearLayout) fragmentView.findViewById(R.id.imgControlsHolder);
		imgAlertsHolder = (LinearLayout) fragmentView.findViewById(R.id.imgAlertsHolder);
		imgHistoryHolder = (LinearLayout) fragmentView.findViewById(R.id.imgHistoryHolder);
		
		positions = array.get(0);
		
		// Decoding happens only once per process unless clearOldWhell ran, because the static
		// bitmap is reused across recreations.
		if (imageOriginal == null)
			imageOriginal = BitmapFactory.decodeResource(getResources(),
				R.drawable.wheel_1);
		
		if (imageOriginalCenter == null)
			imageOriginalCenter = BitmapFactory.decodeResource(getResources(),
			R.drawable.wheel_center_1);
		// The static matrices can keep translations and rotations from an earlier view, so they
		// are reset; otherwise the new ring would start already shifted and turned.
		if (matrix == null) {
			matrix = new Matrix();
		} else {
			matrix.reset();
		}
		if (matrixCenter == null) {
			matrixCenter = new Matrix();
		} else {
			matrixCenter.reset();
		}

		dialer = (ImageView) fragmentView.findViewById(R.id.imageView_ring);
		dialer_change_tab = (ImageView) fragmentView
				.findViewById(R.id.imageView_center);

		open_matrix = (ImageView) fragmentView.findViewById(R.id.open_rouleta);
		
		open_matrix.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (dialer.getVisibility() == View.INVISIBLE)
					openDialer();
				
			}
		});

	
		// A separate listener instance, so the center view keeps its own start angles apart from
		// the ring's.
		dialer_change_tab.setOnTouchListener(new MyOnTouchListener());

		DisplayMetrics metrics = new DisplayMetrics();
		this.getActivity().getWindowManager().getDefaultDisplay()
				.getMetrics(metrics);
		widthPixel = metrics.widthPixels;
		heightPixel = metrics.heightPixels;
		
		// A third of the screen height forms the base of the vertical touch zones used in
		// ACTION_UP.
		layout_height_pixels = heightPixel/3;
		

		// About 10% of the screen width. With translateX at 100, translateY becomes 800,
		// total_pic_height 400 and inner_pic_height 133.
		translateX = (int) (widthPixel * (1 - 0.8) / 2);
		
		translateY = (int) (5 * translateX * 1.6);
		
		total_pic_height = translateY / 2;
		inner_pic_height = total_pic_height / 3;
		
		// Ring and center share one layout: full screen width, shifted right by translateX, with a
		// bottom margin of minus translateY.
		setMatrixParams();
		int height = open_matrix.getDrawable().getIntrinsicHeight();
		int width =  open_matrix.getDrawable().getIntrinsicWidth();
		params = new LinearLayout.LayoutParams(width,height);
		// Centers the open button horizontally and places its bottom edge 10 dp above one third of
		// the screen height.
		params.setMargins(widthPixel/2 - width/2, (int)(heightPixel/3 - height - dpi*10), 0, 0);
		open_matrix.setLayoutParams(params);
		dialer.setOnTouchListener(new MyOnTouchListener());

		// Runs on every layout pass, but its body runs only while a center size is zero. It scales
		// the center bitmap to a square of the smaller 80% side, then translates it so it sits
		// centered in that area; for example, a 500x400 view gives 400x320 and a side of 320.
		dialer_change_tab.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						if ((dialerCenterHeight == 0) || (dialerCenterWidth == 0)) {
							dialerCenterHeight = (int) (dialer_change_tab
									.getHeight() * SCALE_RATE);
							dialerCenterWidth = ((int) (dialer_change_tab.getWidth() * SCALE_RATE));
							Matrix mtx = new Matrix();
							mtx.postScale(
									((float) Math.min(dialerCenterWidth,
											dialerCenterHeight))
											/ imageOriginalCenter.getWidth(),
									((float) Math.min(dialerCenterWidth,
											dialerCenterHeight))
											/ imageOriginalCenter.getHeight());
							imageScaledCenter = Bitmap.createBitmap(
									imageOriginalCenter, 0, 0,
									imageOriginalCenter.getWidth(),
									imageOriginalCenter.getHeight(), mtx, false);
							float px = dialerCenterWidth / 2
									- imageScaledCenter.getWidth() / 2;
							float py = dialerCenterHeight / 2
									- imageScaledCenter.getHeight() / 2;
							matrixCenter.postTranslate(px, py);

							dialer_change_tab.setImageBitmap(imageScaledCenter);
							dialer_change_tab.setImageMatrix(matrixCenter);
						}
					}
				});

		// Same one-time scaling for the ring. If createBitmap rejects the scaled size, the
		// unscaled original is used. The final rotation of 22.5 degrees, half a sector, puts the
		// sector edges at 22.5 + 45k, the bounds that the tap handler tests.
		dialer.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						if ((dialerHeight == 0) || (dialerWidth == 0)) {
							dialerHeight = (int) (dialer.getHeight() * SCALE_RATE);
							dialerWidth = ((int) (dialer.getWidth() * SCALE_RATE));
							origH = dialerCenterHeight;
							origW = dialerCenterWidth;
							Matrix mtx = new Matrix();
							mtx.postScale(
									((float) Math.min(dialerWidth,
											dialerHeight))
											/ imageOriginal.getWidth(),
									((float) Math.min(dialerWidth,
											dialerHeight))
											/ imageOriginal.getHeight());
							try{
							imageScaled = Bitmap.createBitmap(
									imageOriginal, 0, 0,
									imageOriginal.getWidth(),
									imageOriginal.getHeight(), mtx, false);
							}
							catch(IllegalArgumentException e)
							{
								imageScaled = imageOriginal;
							}
							float px = dialerWidth / 2
									- imageScaled.getWidth() / 2;
							float py = dialerHeight / 2
									- imageScaled.getHeight() / 2;
							matrix.postTranslate(px, py);

							dialer.setImageBitmap(imageScaled);
							dialer.setImageMatrix(matrix);
							rotateDialer(45f/2);
						}
					}
				});
		
		final FrameLayout frameLayout = (FrameLayout) fragmentView.findViewById(R.id.frame_roulete);
		// The listener removes itself, so it runs once. The bar height is the button width plus 4
		// dp (minus 6 dp, plus 10 dp), and MainActivity receives it through fixTopFragmentMargin.
		// The scaled bitmap needs a positive width and height, so otherwise the unscaled resource
		// is shown.
		frameLayout.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						frameLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						ImageView imageViewToOpenRoulette = (ImageView) fragmentView.findViewById(R.id.open_rouleta);
						int width_image = imageViewToOpenRoulette.getWidth();
						int height = width_image-(int)(dpi*6)+(int)(dpi*10);
						((MainActivity)getActivity()).fixTopFragmentMargin(height);
						int width = frameLayout.getWidth();
						
						
						
						ImageView bottomRow = (ImageView) fragmentView.findViewById(R.id.bottom_row);
						if (width > 0 && height > 0){
							Bitmap image = BitmapFactory.decodeResource(getResources(), R.drawable.bottom_bar);			
				            Bitmap image2 = Bitmap.createScaledBitmap(image, width, height, false);
							bottomRow.setImageBitmap(image2);
							image.recycle();
						} else {
							bottomRow.setImageResource(R.drawable.bottom_bar);
						}
						
					}
				});

		// The view starts closed: the ring and center are hidden and only the open button shows.
		closeDialer();
		return fragmentView;
	}

	public void closeDialer() {
		dialer.setVisibility(View.INVISIBLE);
		dialer_change_tab.setVisibility(View.INVISIBLE);
		open_matrix.setVisibility(View.VISIBLE);
	}

	private void openDialer() {
		dialer.setVisibility(View.VISIBLE);
		dialer_change_tab.setVisibility(View.VISIBLE);
	}

	private void setMatrixParams() {
		params = new LinearLayout.LayoutParams(widthPixel,
				LinearLayout.LayoutParams.MATCH_PARENT);
		params.setMargins(translateX, 0, 0, -translateY);
		dialer.setLayoutParams(params);
		dialer_change_tab.setLayoutParams(params);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Rotates around the center of the scaled area; postRotate adds to earlier rotations, so the
	 * ring angle is cumulative. This always turns the ring, even when the touch was on the center
	 * view.
	 */
	private void rotateDialer(float degree) {
		matrix.postRotate(degree, dialerWidth / 2, dialerHeight / 2);
		dialer.setImageMatrix(matrix);
	}

	// Angle in degrees of the touch point around the dialer center
	private double getAngle(double xTouch, double yTouch) {
		// y is flipped so that up is positive, and the result counts counterclockwise from the
		// right in [0, 360): right gives 0, up 90, left 180 and down 270. getQuadrant returns only
		// 1 to 4, so the default case is never taken, and a touch exactly at the center gives NaN.
		double x = xTouch - (dialerWidth / 2d);
		double y = dialerHeight - yTouch - (dialerHeight / 2d);
		
		switch (getQuadrant(x, y)) {
		case 1:
			return Math.asin(y / Math.hypot(x, y)) * 180 / Math.PI;
		case 2:
		case 3:
			return 180 - (Math.asin(y / Math.hypot(x, y)) * 180 / Math.PI);
		case 4:
			return 360 + Math.asin(y / Math.hypot(x, y)) * 180 / Math.PI;
		default:
			return 0;
		}
	}

	/**
	 * When Constants.IS_BRAZIL is set and pos is 0, nothing happens; in every other case
	 * MainActivity.closeStackTabs(false) is called.
	 */
	private void closeStackTabs(int pos) {
		if (Constants.IS_BRAZIL && pos==0){
			
		}
			else{
			((MainActivity)getActivity()).closeStackTabs(false);
		}
	}

	/**
	 * Positions 0 to 3 are passed to changeToCallAlert with the same index, except that under
	 * Constants.IS_BRAZIL position 0 starts a view intent for a web address instead.
	 */
	private void makeToastByTab(int pos) {
		switch (pos) {
		case 0:
			if (Constants.IS_BRAZIL){
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("http://www.vendor.example"));
				getActivity().startActivity(intent);
			}else{
				((OnChangeFragmentListener) getActivity())
					.changeToCallAlert(0);
			}
			break;
		case 1:
			((OnChangeFragmentListener) getActivity())
					.changeToCallAlert(1);
			break;
		case 2:
			((OnChangeFragmentListener) getActivity())
					.changeToCallAlert(2);
			break;
		case 3:
			((OnChangeFragmentListener) getActivity())
			.changeToCallAlert(3);
			break;

		default:
			break;
		}
	}

	/**
	 * Decodes a new center bitmap on each call and scales it to the current 80% size. matrixCenter
	 * is not applied again here.
	 */
	private void changeCenterImage(int pos) {
		imageOriginalCenter = BitmapFactory.decodeResource(getResources(),
				imageWheelesRs[pos]);
		dialerCenterHeight = (int) (dialer_change_tab.getHeight() * SCALE_RATE);
		dialerCenterWidth = ((int) (dialer_change_tab.getWidth() * SCALE_RATE));
		Matrix mtx = new Matrix();
		mtx.postScale(
				((float) Math.min(dialerCenterWidth, dialerCenterHeight))
						/ imageOriginalCenter.getWidth(),
				((float) Math.min(dialerCenterWidth, dialerCenterHeight))
						/ imageOriginalCenter.getHeight());
		Bitmap bitmap = Bitmap.createBitmap(
				imageOriginalCenter, 0, 0,
				imageOriginalCenter.getWidth(),
				imageOriginalCenter.getHeight(), mtx, false);

		dialer_change_tab.setImageBitmap(bitmap);
		imageScaledCenter = bitmap;
	}

	/**
	 * Moves one step per recursion until times reaches 0. Java's % keeps the sign, so -1 becomes 3
	 * through the correction. For example, currentPos 0 with ROTATE_RIGHT and times 1 gives 3, and
	 * currentPos 3 with ROTATE_LEFT and times 2 gives 0 and then 1. Each step decodes a center
	 * image.
	 */
	private void changeTabs(int toRight, int times) {
			if (times == 0) return;
			
			if (toRight == ROTATE_LEFT){
				int tempPos = (currentPos+1)%4;
				positions = array.get(tempPos);
				currentPos =tempPos;
				

			}
			else{
				int tempPos = (currentPos-1) % 4;
				if (tempPos < 0) 
					tempPos+=4;

				this.positions = array.get(tempPos);
				currentPos =tempPos;

			}
			changeCenterImage(currentPos);
			changeTabs(toRight,--times);
		}
	
	

	private static int getQuadrant(double x, double y) {
		// Points on an axis count as positive, so x = 0 with y < 0 gives quadrant 4.
		if (x >= 0) {
			return y >= 0 ? 1 : 4;
		} else {
			return y >= 0 ? 2 : 3;
		}
	}

	/**
	 * oldAngle is fixed at ACTION_DOWN. startAngle follows the finger during moves, so the total
	 * drag rotation at release equals oldAngle minus the last angle.
	 */
	private class MyOnTouchListener implements View.OnTouchListener {
		private double startAngle;
		private double oldAngle;
		private double endPointX, endPointY, startPointX, startPointY;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			final int action = event.getAction();
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				this.startAngle = getAngle(event.getX(), event.getY());
				startPointX = event.getX();
				startPointY = event.getY();
				oldAngle = startAngle;
				break;
			case MotionEvent.ACTION_UP:
				float curAngle = (float) getAngle(event.getX(), event.getY());
				// difference is the truncated absolute angle swept. rotateToRight is +1 when the
				// angle decreased, meaning a clockwise drag, -1 when it increased, and 0 for a
				// sweep under one degree.
				int difference = (int)Math.abs(this.oldAngle - curAngle);
				int rotateToRight = (int)Math.signum((int)(this.oldAngle - curAngle));
				this.endPointX = event.getX();
				this.endPointY = event.getY();
	
				// Zones come from the touch-down y. For example, with a screen height of 1800 and
				// total_pic_height 400, the zones are y < 200, y < 466, and the rest. In the top
				// zone, the drag rotation is undone.
				if ( layout_height_pixels - total_pic_height> startPointY ) {
					rotateDialer((float) -(this.oldAngle - curAngle));
					this.startAngle = this.oldAngle;
				} else if ( layout_height_pixels - total_pic_height +(total_pic_height*2)/3> startPointY ) {
					if (dialer.getVisibility() == View.INVISIBLE) {
						if (v==dialer_change_tab) openDialer();
					} else {

						// A near-still release counts as a tap. 5*dpi is compared with degrees, so
						// density 3 allows 15. The sectors from 22.5 to 67.5, 67.5 to 112.5 and
						// 112.5 to 157.5 map to positions[2], [1] and [0].
						if (difference < 5*dpi){
							if ((22.5 <= curAngle ) && (curAngle < 22.5+45)) {
								closeStackTabs(positions[2]);
								makeToastByTab(positions[2]);
								closeDialer();
							}
							else if ((22.5+45 <= curAngle ) && (curAngle < 22.5+45*2)) {
								closeStackTabs(positions[1]);
								makeToastByTab(positions[1]);
								closeDialer();
							}
							else if ((22.5+45*2 <= curAngle ) && (curAngle < 22.5+45*3)) {
								closeStackTabs(positions[0]);
								makeToastByTab(positions[0]);
								closeDialer();
							}
						}
						
						// Each band undoes the drag and then applies exactly the sign times 45k
						// degrees. For example, a drag from 100 to 40 degrees gives 60: the
						// correction of -15 leaves a net 45 degrees and one right step. Sweeps of
						// 337.5 or more match no band, so the drag rotation stays.
						if (difference < 22.50) {
							rotateDialer((float) -(this.oldAngle - curAngle));
							this.startAngle = this.oldAngle;
						} else if ((22.50 <= difference) && (difference < 22.50+45)) {
							rotateDialer((float) -(this.oldAngle - curAngle - rotateToRight * 45));
							this.startAngle = this.oldAngle - 45;
						
							if (rotateToRight > 0) {
								changeTabs(ROTATE_RIGHT,1);
							} else {
								changeTabs(ROTATE_LEFT,1);
							}
						} 
						else if ((22.50+45 <= difference) && (difference < 22.50+45*2)) {
							rotateDialer((float) -(this.oldAngle - curAngle - rotateToRight * 90));
							this.startAngle = this.oldAngle - 90;
						
							if (rotateToRight > 0) {
								changeTabs(ROTATE_RIGHT,2);
							} else {
								changeTabs(ROTATE_LEFT,2);
							}
						} 
						else if ((22.50+45*2 <= difference) && (difference < 22.50+45*3)) {
							rotateDialer((float) -(this.oldAngle - curAngle - rotateToRight * 135));
							this.startAngle = this.oldAngle - 135;
						
							if (rotateToRight > 0) {
								changeTabs(ROTATE_RIGHT,3);
							} else {
								changeTabs(ROTATE_LEFT,3);
							}
						} 
						else if ((22.50+45*3 <= difference) && (difference < 22.50+45*4)) {
							rotateDialer((float) -(this.oldAngle - curAngle - rotateToRight * 180));
							this.startAngle = this.oldAngle - 180;
						
							if (rotateToRight > 0) {
								changeTabs(ROTATE_RIGHT,4);
							} else {
								changeTabs(ROTATE_LEFT,4);
							}
						}
						else if ((22.50+45*4 <= difference) && (difference < 22.50+45*5)) {
							rotateDialer((float) -(this.oldAngle - curAngle - rotateToRight * 225));
							this.startAngle = this.oldAngle - 225;
						
							if (rotateToRight > 0) {
								changeTabs(ROTATE_RIGHT,5);
							} else {
								changeTabs(ROTATE_LEFT,5);
							}
						}
						else if ((22.50+45*5 <= difference) && (difference < 22.50+45*6)) {
							rotateDialer((float) -(this.oldAngle - curAngle - rotateToRight * 270));
							this.startAngle = this.oldAngle - 270;
						
							if (rotateToRight > 0) {
								changeTabs(ROTATE_RIGHT,6);
							} else {
								changeTabs(ROTATE_LEFT,6);
							}
						}
						else if ((22.50+45*6 <= difference) && (difference < 22.50+45*7)) {
							rotateDialer((float) -(this.oldAngle - curAngle - rotateToRight * 315));
							this.startAngle = this.oldAngle - 315;
						
							if (rotateToRight > 0) {
								changeTabs(ROTATE_RIGHT,7);
							} else {
								changeTabs(ROTATE_LEFT,7);
							}
						}
					
					}					
						
				} else {
					
					// Movement under 5 pixels on both axes is a tap: it undoes the drag and closes
					// a visible ring.
					if ((Math.abs(startPointX - endPointX) < 5)
								&& (Math.abs(startPointY - endPointY) < 5)) {
							
							if (dialer.getVisibility() == View.VISIBLE){
								rotateDialer((float) -(this.oldAngle - curAngle));
								this.startAngle = this.oldAngle;
								closeDialer();
							}
								
						} else {
						
							// In the bottom zone, horizontal distance sets the steps. With a width
							// of 1000, 200 px gives one step, 300 gives two and 600 gives three.
							// maxPixel[0] is not read.
							final int[] maxPixel = {dialer.getWidth()/5, dialer.getWidth()/4, dialer.getWidth()/2};
							int tabPosition=0;	
							if (Math.abs(startPointX - endPointX) < maxPixel[1]) {
								tabPosition = 1;
							} else if (Math.abs(startPointX - endPointX) < maxPixel[2]) {
								tabPosition = 2;
							} else {
								tabPosition = 3;
							}
							rotateDialer((float) -(this.oldAngle - curAngle - rotateToRight * 45*tabPosition));
							this.startAngle = this.oldAngle - 45*tabPosition;
						
							if (rotateToRight > 0) {
								changeTabs(ROTATE_RIGHT,tabPosition);
							} else {
								changeTabs(ROTATE_LEFT,tabPosition);
							}
						}
					
				}
				break;

			case MotionEvent.ACTION_MOVE:
				double currentAngle = getAngle(event.getX(), event.getY());
				// Turns the ring by the change since the last event. Crossing 0/360 gives a jump
				// near 360 degrees, which looks like no jump.
				rotateDialer((float) (this.startAngle - currentAngle));
				this.startAngle = currentAngle;
				break;

			}
			// Returning true keeps the later MOVE and UP events of the gesture coming to this
			// listener.
			return true;
		}

	}

}
