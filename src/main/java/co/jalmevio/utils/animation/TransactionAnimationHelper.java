/*
 * Counts the animations it listens to and notifies its listener once, with the transaction type,
 * when as many have ended as have started. All animations must start before the first one ends,
 * because the count reaching zero finishes the transaction. cancel() stops the notification.
 */
package co.jalmevio.utils.animation;

import android.view.animation.Animation;

public class TransactionAnimationHelper implements Animation.AnimationListener
{
	private int									animCount				= 0;
	private boolean								isActive				= false;
	private TransactionType						transactionType			= TransactionType.Intro;
	private TransactionAnimationListener		listener;

	public enum TransactionType
	{
		Intro, Outro
	}

	public interface TransactionAnimationListener
	{
		public void onTransactionFinished(TransactionAnimationHelper helper, TransactionType type);
	}

	public TransactionAnimationHelper(TransactionType type, TransactionAnimationListener listener)
	{
		transactionType = type;
		isActive = true;
		this.listener = listener;
	}

	public TransactionType getType()
	{
		return transactionType;
	}

	public void cancel()
	{
		isActive = false;
	}

	@Override
	public void onAnimationStart(Animation animation)
	{
		animCount++;
	}

	// Notifies the listener once every started animation has ended.
	@Override
	public void onAnimationEnd(Animation animation)
	{
		// After the transaction finishes or cancel() is called, later ends are ignored, and the
		// helper cannot be reactivated.
		if(isActive) {
			animCount--;
			if(animCount <= 0) {
				isActive = false;
				if(listener != null) {
					listener.onTransactionFinished(this, transactionType);
				}
			}
		}

	}

	@Override
	public void onAnimationRepeat(Animation animation)
	{
	}

}
