/*
 * Lets a user swipe one view away, horizontally or vertically as chosen at construction. onTouch
 * follows each gesture from down to up. Once movement along the chosen axis passes the touch slop
 * and outweighs the other axis, the listener takes over: it cancels the view's own touch handling
 * and drags the view, fading and shrinking it with distance. A release past 40 percent of the
 * view's size slides the view off, then dismissView collapses it and calls the DismissCallback; a
 * shorter release animates it back, and the gesture fields are reset for the next one.
 */
package com.teldelin.safebrowser;

import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

public class SwipeDismissTouchListener
    implements View.OnTouchListener
{
	
	
	
	/**
    * Receives the view once it has been swiped away and collapsed.
    */
	
	public interface DismissCallback 
	{
		/**
        * Called after the swiped view has been dismissed.
        *
        * @param view  The dismissed view.
        * @param token The object passed to the listener on creation.
        */
		public void onDismiss(View view, Object token);
	}
	
	
	private int viewWidth = 1; // 1 and not 0 to prevent dividing by zero
	private int viewHeight = 1; // 1 and not 0 to prevent dividing by zero
	/**
	 * Distance in pixels a pointer must move before a gesture can count as a swipe; this and the
	 * fling velocities below, in pixels per second, come from the view's ViewConfiguration.
	 */
	private int touchSlop;
	private int minFlingVelocity;
	private int maxFlingVelocity;
	/**
	 * Press duration in ms past which the release also sends the view a cancel.
	 */
	private int tapTimeout;
	/**
	 * Length of every slide-out, snap-back and collapse animation: the platform's short animation
	 * time.
	 */
	private long animDuration;
	/**
	 * Current drag offset, fed back into event coordinates and reset to 0 at the end of a gesture.
	 */
	private float translationX;
	private float translationY;
	/**
	 * Raw screen coordinates of the down event; deltas are measured from here, so they do not
	 * change as the view moves under the finger.
	 */
	private float downX;
	private float downY;
	private boolean horizontal;
	/**
	 * swiping and dragging are set together once a swipe is recognised. rejected marks a gesture
	 * that first moved along the wrong axis and keeps it from becoming a swipe until up or cancel.
	 */
	private boolean swiping;
	private boolean dragging;
	private boolean rejected;
	/**
	 * Non-null only between a down and the following up or cancel.
	 */
	private VelocityTracker velocityTracker;
	private DismissCallback callback;
	private long downTime;
	private long upTime;
	private View view;
	/**
	 * Opaque object handed back unchanged to DismissCallback.onDismiss.
	 */
	private Object token;
	
    /**
     * @param horizontal true - dismiss view horizontally, false - vertically
     */
	public SwipeDismissTouchListener(BrowserController browser, boolean horizontal, View view, Object token, DismissCallback callback) 
	{
		this.horizontal = horizontal;
		// All thresholds are scaled for the display of the view's context, so the view must be
		// non-null here.
		ViewConfiguration vc = ViewConfiguration.get(view.getContext());
		touchSlop = vc.getScaledTouchSlop();
		minFlingVelocity = vc.getScaledMinimumFlingVelocity();
		maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
		tapTimeout = ViewConfiguration.getTapTimeout();
		
		animDuration = view.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
		this.view = view;
		this.token = token;
		this.callback = callback;
	}

	
    @Override
    public boolean onTouch(View v, MotionEvent event) 
    {
        if (horizontal == true)
        {
            // offset because the view is translated during swipe
            event.offsetLocation(translationX, 0);
            event.offsetLocation(translationY, 0);

            // Read lazily because the width is 0 before layout; it is fetched again on each event
            // while the stored value is below 2.
            if (viewWidth < 2) 
            {
                viewWidth = view.getWidth();
            }
            
            switch(event.getActionMasked())
            {
            	case MotionEvent.ACTION_DOWN:
            		// Starts a gesture: the time and raw position are recorded and a fresh
            		// velocity tracker is obtained.
            		downTime = System.currentTimeMillis();
            		downX = event.getRawX();
            		downY = event.getRawY();
            		velocityTracker = VelocityTracker.obtain();
            		velocityTracker.addMovement(event);
            		// The down is passed to the view and false is returned, so the view keeps its
            		// usual press handling until a swipe is recognised.
            		v.onTouchEvent(event);
            		return false;
            		
            	case MotionEvent.ACTION_CANCEL:
            	case MotionEvent.ACTION_UP:
            		// Both end events clear the gesture flags, whether or not a tracker exists.
            		rejected = false;
            		swiping = false;
            		if (velocityTracker != null)
            		{
            			upTime = System.currentTimeMillis();
            			// A press longer than the tap timeout sends the view a copy of the event
            			// turned into a cancel.
            			if (upTime - downTime > tapTimeout)
            			{
            				MotionEvent end = MotionEvent.obtain(event);
            				int actionIndex = event.getActionIndex();
            				int cancelCode = MotionEvent.ACTION_CANCEL | (actionIndex << 1);
            				end.setAction(cancelCode);
            				view.onTouchEvent(end);
            				end.recycle();
            			}
            			
            			float deltaX = event.getRawX() - downX;
            			velocityTracker.addMovement(event);
            			// Velocities come out in pixels per second.
            			velocityTracker.computeCurrentVelocity(1000); // 1000ms = 1 s
            			
            			float velocityX = Math.abs(velocityTracker.getXVelocity());
            			float velocityY = Math.abs(velocityTracker.getYVelocity());
            			velocityTracker.recycle();
            			boolean dismiss = false;
            			boolean dismissRight = false;
            			
            			// Dismissal needs the finger lifted more than 40 percent of the width from
            			// the down point. With viewWidth 500 the limit is 200, so deltaX 201 or
            			// -201 dismisses, to the right or left by sign. A cancel never dismisses,
            			// however far the view was dragged.
            			if (Math.abs(deltaX) > (viewWidth / 2.5) && event.getActionMasked() == MotionEvent.ACTION_UP)
            			{
            				dismiss = true;
            				dismissRight = deltaX > 0;
            			}
            			else if (minFlingVelocity <= velocityX && velocityX < maxFlingVelocity)
            			{
            				// a fling alone does not dismiss the view
            			}
            			        			
            			if (dismiss == true)
            			{
            				// Slides the view one full width off in the swipe direction while
            				// fading it out; dismissView runs only when that animation ends.
            				com.nineoldandroids.view.ViewPropertyAnimator.animate(view). // animate
            					translationX(dismissRight ? viewWidth : -viewWidth). // translation
            					alpha(0.0f). // alpha
            					setDuration(animDuration). // duration
            					setListener(
            							new com.nineoldandroids.animation.AnimatorListenerAdapter()
            							{
            								@Override
            								public void onAnimationEnd(com.nineoldandroids.animation.Animator animator)
            								{
            									dismissView();
            								}
            							}
            					);
            			}
            			else
            			{
            				// Snaps back: translation returns to 0 and alpha and scale return to
            				// 1. The null listener replaces any earlier end listener, so
            				// dismissView is not called.
            				com.nineoldandroids.view.ViewPropertyAnimator.animate(view). // animate
            				translationX(0.0f). // translation
            				alpha(1.0f). // alpha
            				setDuration(animDuration). // duration
            				setListener((com.nineoldandroids.animation.Animator.AnimatorListener) null). // listener
            				scaleX(1.0f). // scaleX
            				scaleY(1.0f); // scaleY            			
            			}
            			
            			// Resets for the next gesture; the tracker was recycled above and must not
            			// be used again.
            			velocityTracker = null;
            			translationX = 0;
            			translationY = 0;
            			downX = 0;
            			downY = 0;
            			dragging = false;
            		}
            		break;
            	
            	case MotionEvent.ACTION_MOVE:
            		// Moves without a down seen by this listener are ignored.
            		if (velocityTracker == null)
            		{
            			break;
            		}
            		velocityTracker.addMovement(event);
            		float deltaX = event.getRawX() - downX;
            		float deltaY = event.getRawY() - downY;
            		// The gesture is classified only once it passes the touch slop. If it is
            		// mostly along the swipe axis and not already rejected, swiping starts.
            		// Otherwise it is rejected until the gesture ends, and false is returned so the
            		// event is handled elsewhere.
            		if (Math.abs(deltaX) > touchSlop)
            		{
            			if (Math.abs(deltaX) > Math.abs(deltaY) && !rejected)
            			{
            				swiping = true;
            				dragging = true;
            				// Stops the parent, such as a scrolling list, from taking over the
            				// rest of the gesture.
            				view.getParent().requestDisallowInterceptTouchEvent(true);
            				// The view gets a cancel so it drops its pressed state and does not
            				// treat the later release as a click.
            				MotionEvent cancelEvent = MotionEvent.obtain(event);
            				int actionIndex = event.getActionIndex();
            				int cancelCode = MotionEvent.ACTION_CANCEL | (actionIndex << 8);
            				cancelEvent.setAction(cancelCode);
            				view.onTouchEvent(cancelEvent);
            				cancelEvent.recycle();
            			}
            			else if (!swiping)
            			{
            				rejected = true;
            				// Returned before any drag, so a rejected gesture never moves the
            				// view.
            				return false;
            			}            			
            		}
            		
            		if (dragging)
            		{
            			translationX = deltaX;
            			com.nineoldandroids.view.ViewHelper.setTranslationX(view, deltaX);
            			// Alpha falls as 1 - 2|dx|/width, clamped to 0..1, and both scales use the
            			// same value clamped to 0.5..1. With width 500 and dx 100, both are 0.6.
            			// At dx 200, alpha is 0.2 while scale stops at 0.5, and from dx 250 the
            			// view is invisible.
            			com.nineoldandroids.view.ViewHelper.setAlpha(view, Math.max(0.0f,  Math.min(1.0f, 1.0f - 2 * Math.abs(deltaX) / viewWidth)));
						com.nineoldandroids.view.ViewHelper.setScaleX(view, Math.max(0.5f,  Math.min(1.0f, 1.0f - 2 * Math.abs(deltaX) / viewWidth)));
						com.nineoldandroids.view.ViewHelper.setScaleY(view, Math.max(0.5f,  Math.min(1.0f, 1.0f - 2 * Math.abs(deltaX) / viewWidth)));
						// Consumes the move while dragging, so the view itself sees no further
						// moves.
						return true;            			
            		}
            		break;
            	
            }
        }
        else
        {
            // offset because the view is translated during swipe
            event.offsetLocation(0, translationY);

            // The vertical branch mirrors the horizontal one, with Y and viewHeight in place of X
            // and viewWidth; viewHeight is read lazily in the same way.
            if (viewHeight < 2) 
            {
                viewHeight = view.getHeight();
            }
            
            switch(event.getActionMasked())
            {
            	case MotionEvent.ACTION_DOWN:
            		downTime = System.currentTimeMillis();
            		downX = event.getRawX();
            		downY = event.getRawY();
            		velocityTracker = VelocityTracker.obtain();
            		velocityTracker.addMovement(event);
            		v.onTouchEvent(event);
            		return false;
            		
            	case MotionEvent.ACTION_CANCEL:
            	case MotionEvent.ACTION_UP:
            		rejected = false;
            		swiping = false;
            		if (velocityTracker != null)
            		{
            			upTime = System.currentTimeMillis();
            			if (upTime - downTime > tapTimeout)
            			{
            				MotionEvent end = MotionEvent.obtain(event);
            				int actionIndex = event.getActionIndex();
            				int cancelCode = MotionEvent.ACTION_CANCEL | (actionIndex << 1);
            				end.setAction(cancelCode);
            				view.onTouchEvent(end);
            				end.recycle();
            			}
            			
            			float deltaY = event.getRawY() - downY;
            			velocityTracker.addMovement(event);
            			velocityTracker.computeCurrentVelocity(1000); // 1000ms = 1 s
            			
            			float velocityX = Math.abs(velocityTracker.getXVelocity());
            			float velocityY = Math.abs(velocityTracker.getYVelocity());
            			velocityTracker.recycle();
            			boolean dismiss = false;
            			boolean dismissBottom = false;
            			
            			// The same 40 percent rule applies to the height: viewHeight 300 gives a
            			// limit of 120, and a positive deltaY slides the view down.
            			if (Math.abs(deltaY) > (viewHeight / 2.5) && event.getActionMasked() == MotionEvent.ACTION_UP)
            			{
            				dismiss = true;
            				dismissBottom = deltaY > 0;
            			}
            			else if (minFlingVelocity <= velocityY && velocityY < maxFlingVelocity)
            			{
            				// a fling alone does not dismiss the view
            			}
            			        			
            			if (dismiss == true)
            			{
            				com.nineoldandroids.view.ViewPropertyAnimator.animate(view). // animate
            					translationY(dismissBottom ? viewHeight : -viewHeight). // translation
            					alpha(0.0f). // alpha
            					setDuration(animDuration). // duration
            					setListener(
            							new com.nineoldandroids.animation.AnimatorListenerAdapter()
            							{
            								@Override
            								public void onAnimationEnd(com.nineoldandroids.animation.Animator animator)
            								{
            									dismissView();
            								}
            							}
            					);
            			}
            			else
            			{
            				com.nineoldandroids.view.ViewPropertyAnimator.animate(view). // animate
            				translationY(0.0f). // translation
            				alpha(1.0f). // alpha
            				setDuration(animDuration). // duration
            				setListener((com.nineoldandroids.animation.Animator.AnimatorListener) null). // listener
            				scaleX(1.0f). // scaleX
            				scaleY(1.0f); // scaleY             			
            			}
            			
            			velocityTracker = null;
            			translationX = 0;
            			translationY = 0;
            			downX = 0;
            			downY = 0;
            			dragging = false;
            		}
            		break;
            	
            	case MotionEvent.ACTION_MOVE:
            		if (velocityTracker == null)
            		{
            			break;
            		}
            		velocityTracker.addMovement(event);
            		float deltaY = event.getRawY() - downY;
            		float deltaX = event.getRawX() - downX;
            		
            		// Here a swipe is recognised only when the vertical move passes the slop and
            		// is larger than the horizontal one.
            		if (Math.abs(deltaY) > touchSlop)
            		{
            			if (Math.abs(deltaY) > Math.abs(deltaX) && !rejected)
            			{
            				swiping = true;
            				dragging = true;
            				view.getParent().requestDisallowInterceptTouchEvent(true);
            				MotionEvent cancelEvent = MotionEvent.obtain(event);
            				int actionIndex = event.getActionIndex();
            				int cancelCode = MotionEvent.ACTION_CANCEL | (actionIndex << 8);
            				cancelEvent.setAction(cancelCode);
            				view.onTouchEvent(cancelEvent);
            				cancelEvent.recycle();
            			}
            			else if (!swiping)
            			{
            				rejected = true;
            				return false;
            			}            			
            		}
            		
            		if (dragging)
            		{
            			translationY = deltaY;
            			com.nineoldandroids.view.ViewHelper.setTranslationY(view, deltaY);
            			// Same fade and shrink formula, driven by deltaY and viewHeight.
            			com.nineoldandroids.view.ViewHelper.setAlpha(view, Math.max(0.0f,  Math.min(1.0f, 1.0f - 2 * Math.abs(deltaY) / viewHeight)));
						com.nineoldandroids.view.ViewHelper.setScaleX(view, Math.max(0.5f,  Math.min(1.0f, 1.0f - 2 * Math.abs(deltaY) / viewHeight)));
						com.nineoldandroids.view.ViewHelper.setScaleY(view, Math.max(0.5f,  Math.min(1.0f, 1.0f - 2 * Math.abs(deltaY) / viewHeight)));
						return true;            			
            		}
            		break;
            	
            }
        }
        return false;   
    }

	/**
	 * Runs after the slide-out. It animates the view's size across the swipe axis from its current
	 * value down to 1 pixel, height for horizontal swipes and width for vertical ones, then calls
	 * the callback.
	 */
	private void dismissView()
	{
		if (horizontal)
		{
		    final ViewGroup.LayoutParams lp = view.getLayoutParams();
		    final int originalHeight = view.getHeight();
	
		    com.nineoldandroids.animation.ValueAnimator animator = com.nineoldandroids.animation.ValueAnimator.ofInt(new int[]{originalHeight, 1});
		    animator.setDuration(animDuration);
	
		    animator.addListener(
		    		new com.nineoldandroids.animation.AnimatorListenerAdapter() 
		    		{
						@Override
						public void onAnimationEnd(com.nineoldandroids.animation.Animator animator) 
						{
							// The callback runs before the view is restored, so it sees the
							// collapsed view. Alpha, translation and the layout size are then put
							// back so the same view can be shown again.
							callback.onDismiss(view, token);
							com.nineoldandroids.view.ViewHelper.setAlpha(view, 1.0f);
							com.nineoldandroids.view.ViewHelper.setTranslationX(view, 0.0f);
		
							// Reset view presentation
							lp.height = originalHeight;
							view.setLayoutParams(lp);
						}
					}
		   );
		
			animator.addUpdateListener(
					new com.nineoldandroids.animation.ValueAnimator.AnimatorUpdateListener()
					{
						@Override
						public void onAnimationUpdate(com.nineoldandroids.animation.ValueAnimator animation)
						{
							// Each frame writes the animated size into the shared layout params
							// and reapplies them so the view is laid out again.
							lp.height = (Integer) animation.getAnimatedValue();
							view.setLayoutParams(lp);
						}
					}
			);
			
			animator.start();
		}
		else
		{
		    final ViewGroup.LayoutParams lp = view.getLayoutParams();
		    final int originalWidth = view.getWidth();
	
		    com.nineoldandroids.animation.ValueAnimator animator = com.nineoldandroids.animation.ValueAnimator.ofInt(new int[]{originalWidth, 1});
		    animator.setDuration(animDuration);
	
		    animator.addListener(
		    		new com.nineoldandroids.animation.AnimatorListenerAdapter() 
		    		{
						@Override
						public void onAnimationEnd(com.nineoldandroids.animation.Animator animator) 
						{
							// Mirrors the horizontal case, restoring the width and Y translation
							// instead.
							callback.onDismiss(view, token);
							com.nineoldandroids.view.ViewHelper.setAlpha(view, 1.0f);
							com.nineoldandroids.view.ViewHelper.setTranslationY(view, 0.0f);
		
							// Reset view presentation
							lp.width = originalWidth;
							view.setLayoutParams(lp);
						}
					}
		   );
		
			animator.addUpdateListener(
					new com.nineoldandroids.animation.ValueAnimator.AnimatorUpdateListener()
					{
						@Override
						public void onAnimationUpdate(com.nineoldandroids.animation.ValueAnimator animation)
						{
							lp.width = (Integer) animation.getAnimatedValue();
							view.setLayoutParams(lp);
						}
					}
			);

			animator.start();
		}
	}
}
