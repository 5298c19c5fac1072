/*
 * Shows status messages as a bar that slides down from the top, stays for five seconds, slides
 * back up and then shows the next message, if any. While the window has focus the view listens to
 * the notification center, and a change of the status object starts this cycle through
 * showMessage. isShowing, abortMessage and the timer hold the cycle's state, and every method that
 * changes them is synchronized. onAnimationEnd drives the cycle: the end of the slide down starts
 * the timer, and the end of the slide up fetches the next message. A click ends the current
 * message early.
 */
package ch.fenrivo.smoohscan.gui.messageNotify;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import ch.fenrivo.smoohscan.R;
import ch.fenrivo.smoohscan.orm.DataChangeListener;
import ch.fenrivo.smoohscan.orm.SMManagedObject;
import ch.fenrivo.smoohscan.orm.SMManagedObjectFactory;
import ch.fenrivo.smoohscan.orm.SMNotificationCenter;
import ch.fenrivo.smoohscan.orm.SMStatusNPO;

import java.util.Timer;
import java.util.TimerTask;

public class SMDropDownMessageAnimator extends TextView
		implements Animation.AnimationListener, DataChangeListener,
		View.OnClickListener {
	private final String TAG = "MsgAnim";
	/**
	 * Milliseconds a message stays down before the timer slides it back up.
	 */
	private final int messageWaitTime = 5000;
	/**
	 * Duration in milliseconds of each slide.
	 */
	private final int slideTime = 500;
	/**
	 * isShowing is true from the start of a slide down until a slide up finds no further message;
	 * abortMessage is set by a click and cleared when a slide up ends.
	 */
	private Boolean isShowing = false, abortMessage = false;
	/**
	 * Both animations are built once, and onAnimationEnd compares against them by identity, so
	 * they must not be replaced.
	 */
	private TranslateAnimation slideUp, slideDown;
	/**
	 * A new timer is created for each message that finishes sliding down.
	 */
	private Timer timer;

	public SMDropDownMessageAnimator(Context context, AttributeSet set) {
		super(context, set);
		isShowing = false;
		abortMessage = false;

		setOnClickListener(this);

		isShowing = false;
		// Stays hidden until the first slide down makes it visible.
		setVisibility(View.INVISIBLE);

		slideUp = getMoveOutToTopAnimation();
		slideDown = getMoveInFromTopAnimation();

		timer = null;
		Log.d(TAG, "constructed");
	}

	@Override
	public synchronized void startAnimation(Animation animation) {
		// From API 14 the real animation runs on the shown view and its end drives
		// onAnimationEnd. Below that, visibility is flipped directly and the end step or timer is
		// triggered by hand, so the same cycle continues.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			setVisibility(View.VISIBLE);
			super.startAnimation(animation);
		} else {
			if (isShowing) {
				setVisibility(View.INVISIBLE);
				setClickable(false);
				isShowing = false;
				this.onAnimationEnd(slideUp);
			} else {
				setVisibility(View.VISIBLE);
				setClickable(true);
				isShowing = true;
				this.setTimer();
			}
		}
	}

	/**
	 * The view listens to the notification center only while its window has focus, and on
	 * regaining focus it shows any message that arrived in the meantime.
	 */
	@Override
	public void onWindowFocusChanged(boolean focus) {
		if (focus) {
			SMNotificationCenter.getInstance().addListener(this);
			((Activity) getContext()).runOnUiThread(new Runnable() {

				@Override
				public void run() {
					showMessage();
				}
			});
		} else
			SMNotificationCenter.getInstance().removeListener(this);
		super.onWindowFocusChanged(focus);
	}

	/**
	 * Does nothing while a message is showing; a message that arrives then is fetched by
	 * onAnimationEnd once the current one has slid up.
	 */
	public synchronized void showMessage() {
		if (!isShowing) {
			final SMMessage nextMessage = getNextMessage();
			if (nextMessage != null) {
				setText(nextMessage.getMessage());
				startAnimation(slideDown);
				isShowing = true;
			}
		}
	}

	/**
	 * Asks the status object for the next message and styles the bar by its type: ERROR gets the
	 * warning background and icon, any other type the normal ones. A null result leaves the style
	 * unchanged.
	 */
	private SMMessage getNextMessage() {
		SMMessage nextMessage = SMManagedObjectFactory.getInstance()
				.getStatus().getNextMessage();
		if (nextMessage != null
				&& nextMessage.getType() == SMMessageType.ERROR) {
			setBackgroundResource(R.drawable.message_warning_shadow);
			setCompoundDrawablesWithIntrinsicBounds(
					SMManagedObjectFactory
							.getContext()
							.getResources()
							.getDrawable(
									R.drawable.warning_icon),
					null, null, null);
		} else if (nextMessage != null) {
			setBackgroundResource(R.drawable.message_shadow);
			setCompoundDrawablesWithIntrinsicBounds(
					SMManagedObjectFactory
							.getContext()
							.getResources()
							.getDrawable(
									R.drawable.okay_icon),
					null, null, null);
		}
		return nextMessage;
	}

	@Override
	public void onClick(View view) {
		abortMessage();
	}

	/**
	 * The flag is set even when no timer is pending. During a slide down, onAnimationEnd reads it
	 * and slides straight back up instead of starting the timer.
	 */
	public synchronized void abortMessage() {
		abortMessage = true;
		if (timer != null && isShowing) {
			timer.cancel();
			closeMessage();
		}
	}

	@Override
	public synchronized void onAnimationEnd(Animation animation) {
		if (animation == slideDown) {
			setClickable(true);
			if (abortMessage)
				startAnimation(slideUp);
			else
				setTimer();
		} else if (animation == slideUp) {
			setClickable(false);
			// Clearing the flag here keeps a click on the previous message from aborting the next
			// one.
			abortMessage = false;
			SMMessage nextMessage = getNextMessage();
			if (nextMessage != null) {
				setText(nextMessage.getMessage());
				startAnimation(slideDown);
			} else
				isShowing = false;
		}
	}

	/**
	 * The task runs on the timer's own thread after messageWaitTime, so it only posts the slide up
	 * through closeMessage.
	 */
	private void setTimer() {
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (timer != null) {
					timer.cancel();
					closeMessage();
				}
				timer = null;
			}
		}, messageWaitTime);
	}

	/**
	 * startAnimation must run on the UI thread, and this is reached from the timer thread as well
	 * as from a click.
	 */
	private synchronized void closeMessage() {
		((Activity) getContext()).runOnUiThread(new Runnable() {

			@Override
			public void run() {
				startAnimation(slideUp);
			}
		});
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	/**
	 * Fill-after keeps the view at its end position, so after a slide up it stays out of sight
	 * until the next slide down. The listener routes each end to onAnimationEnd.
	 */
	private void setfadeParameter(Animation animation) {
		animation.setDuration(slideTime);
		animation.setFillAfter(true);
		animation.setFillEnabled(true);
		animation.setAnimationListener(this);
	}

	/**
	 * With RELATIVE_TO_SELF, y goes from -1 to 0, so the view starts one full view height above
	 * its place and ends in it.
	 */
	private TranslateAnimation getMoveInFromTopAnimation() {
		TranslateAnimation move = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, -1f, Animation.RELATIVE_TO_SELF, 0);
		setfadeParameter(move);
		return move;

	}

	/**
	 * y goes from 0 to -1, moving the view up by its own height.
	 */
	private TranslateAnimation getMoveOutToTopAnimation() {
		TranslateAnimation move = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1f);
		setfadeParameter(move);
		return move;

	}

	@Override
	public void dataChanged(SMManagedObject newValue) {
		Log.d(TAG, "datachange: " + newValue.toString());
		if (newValue instanceof SMStatusNPO) {
			Log.d(TAG, "show message");
			((Activity) getContext()).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showMessage();
				}
			});
		}
	}
}
