/*
 * Lets a listener see a TextView's link taps first. When the finger lifts, it maps the touch point
 * to a character offset, and if a URLSpan covers that offset, it offers the URL. If the listener
 * returns true, the event is consumed. Otherwise LinkMovementMethod handles the touch as usual.
 */
package view;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Hands a touched link's URL to the callback; a link the callback does not handle is opened as
 * usual.
 */
public class LinkClickMovement extends LinkMovementMethod {

	public interface OnLinkClickListener {
		boolean onLinkClick(String url);
	}

	private final OnLinkClickListener listener;

	public LinkClickMovement(OnLinkClickListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			// Removes the padding and adds the scroll offset, so the point is in the text layout's
			// own coordinates.
			int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
			int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
			Layout layout = widget.getLayout();
			int offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
			// Only the first span at the offset is offered when several overlap.
			URLSpan[] links = buffer.getSpans(offset, offset, URLSpan.class);
			if (links.length > 0 && listener.onLinkClick(links[0].getURL())) {
				return true;
			}
		}
		return super.onTouchEvent(widget, buffer, event);
	}
}
