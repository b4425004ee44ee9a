/*
 * Lays out a stack of card views and lets the user drag the top one off to the left or right, then
 * reuses it at the bottom of the stack for a later data item. onCardMoved moves and scales the
 * lower cards for a dragged card's position, flyCard picks where a released card goes, and
 * dismissTop sends the top card off without a drag. A card that leaves is queued in pendingViews
 * and slid by dragHelper, and computeScroll steps that slide frame by frame. Once the helper is
 * idle, advanceStack moves the queued card to the end of cardViews and advances currentIndex. The
 * listener hears each action and each new top card, and stat events are sent.
 */
package com.lorronex.spiritgames.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.lorronex.spiritgames.AttrIds;
import com.lorronex.spiritgames.R;
import com.lorronex.spiritgames.activity.LorronexApplication;
import com.lorronex.spiritgames.bean.GameInfo;
import com.lorronex.spiritgames.stat.StatParams;
import com.lorronex.spiritgames.stat.StatReporter;

import java.util.ArrayList;
import java.util.List;

/**
 * Card slide panel
 */
@SuppressLint({ "HandlerLeak", "NewApi", "ClickableViewAccessibility" })
public class CardSlidePanel extends ViewGroup {

	// Card views ordered top first: index 0 is the card on top, and advanceStack moves each card
	// that flew out to the end.
	List cardViews;
	// Cards sent off the panel that wait, oldest first, for advanceStack to reuse them.
	List pendingViews;
	// Resting position of the top card, taken from cardViews[0] at the end of onLayout; drag
	// distances and slide targets are measured from it.
	int initialLeft;
	int initialTop;
	int panelWidth;
	int panelHeight;
	int cardWidth;
	private int cardMarginX;
	// Vertical step between stacked cards. It starts at cardMarginX's default of 40 before the
	// style attributes can override either value.
	private int stackOffset;
	private Object lock;

	View bottomLayout;//bottom layout
	View leftButton;
	View rightButton;

	// Index in cardData of the item on the top card; advanceStack raises it but never past the
	// last item.
	int currentIndex;
	List cardData;
	CardSwitchCallback switchListener;
	// Set by markAnimating and cleared in computeScroll once the helper is idle and the stack has
	// advanced.
	boolean animating;
	private boolean firstAnimPending;

	public CardSlidePanel(Context context) {
		this(context, null);
	}

	public CardSlidePanel(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CardSlidePanel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		cardViews = new ArrayList();
		pendingViews = new ArrayList();
		initialTop = 0;
		initialLeft = 0;
		panelWidth = 0;
		panelHeight = 0;
		cardWidth = 0;
		cardMarginX = 40;
		stackOffset = cardMarginX;
		lock = new Object();

		currentIndex = 0;
		animating = false;
		firstAnimPending = true;

		// Attribute 0 overrides cardMarginX and attribute 1 overrides stackOffset; each keeps its
		// current value when its attribute is absent.
		TypedArray a = context.obtainStyledAttributes(attrs, AttrIds.card);
		cardMarginX = (int) a.getDimension(0, cardMarginX);
		stackOffset = (int) a.getDimension(1, stackOffset);

		dragHelper = DragHelper.create(this, new DragCallback(this));
		dragHelper.trackingEdges = 1;
		a.recycle();

		clickListener = new ClickListener(this);
		gestureDetector = new GestureDetector(context,
				new GestureListener(this));
	}

	// Moves the card that sits level places below view part way from its own slot to the slot one
	// level up. scaleY 0 leaves it at top offset level*stackOffset with scale 1-0.08*level, and 1
	// puts it in the slot of level-1. With stackOffset 40, level 1 and scaleY 0.5, the top goes
	// from 40 to 20 and the scale from 0.92 to 0.96. The target is found at view's index plus
	// level, so that many cards must follow view in cardViews.
	final void transformCard(View view, float scaleY, int level) {
		int idx = cardViews.indexOf(view);
		int originY = stackOffset * level;
		float originScale = 1 - 0.08F * level;
		float dstScale = 1 - 0.08F * (level - 1);
		int newTop = (int) (originY + (stackOffset * (level - 1) - originY) * scaleY);
		float newScaleXY = originScale + (dstScale - originScale) * scaleY;

		View targetView = (View) cardViews.get(idx + level);
		// offsetTopAndBottom is relative, so subtracting the current top lands the card exactly at
		// initialTop plus newTop.
		targetView.offsetTopAndBottom(newTop - targetView.getTop() + initialTop);
		targetView.setScaleX(newScaleXY);
		targetView.setScaleY(newScaleXY);
	}

	// Moves and scales the two cards below the dragged one by how far it has been dragged.
	void onCardMoved(View changedView) {
		int changeViewLeft = changedView.getLeft();
		int dy = Math.abs(changedView.getTop() - initialTop);
		// Horizontal plus vertical drag distance over 400. A drag of 200 px sideways and 40 px
		// down gives 0.6, so the second card moves 0.6 of its way. The third card starts only
		// after rate 0.2 and so moves 0.4 of its way. Both stop at 1.
		float rate = (Math.abs(changeViewLeft - initialLeft) + dy) / 400.0F;
		float rate2 = rate - 0.2F;
		if (rate2 < 0.0F) {
			rate2 = 0.0F;
		} else if (rate2 > 1.0F) {
			rate2 = 1.0F;
		}
		transformCard(changedView, rate > 1.0F ? 1.0F : rate, 1);
		transformCard(changedView, rate2, 2);
	}

	// Lets a released card fly out to a side or go back to its place.
	void flyCard(View changedView, float xvel) {
		int finalX = initialLeft;
		int finalY = initialTop;
		int flyType = -1;

		int dx = changedView.getLeft() - initialLeft;
		int dy = changedView.getTop() - initialTop;
		// Keeps the slope divisions below from dividing by zero when the card was dragged straight
		// up or down.
		if (dx == 0) {
			dx = 1;
		}
		// A card flies out when xvel is beyond ±900 or the drag is past 300 px. finalY is the vertical
		// drag made so far plus the drag slope over the horizontal distance still to travel.
		if (xvel > 900.0F || dx > 300) {
			finalX = panelWidth;
			// With initialLeft 50, cardWidth 500, dx 300 and dy 60 this is 550*60/300 + 60 = 170
			// below initialTop, using integer division.
			finalY = (cardWidth + initialLeft) * dy / dx + dy + initialTop;
			flyType = 1;
		} else if (xvel < -900.0F || dx < -300) {
			finalX = -cardWidth;
			finalY = (cardWidth + initialLeft) * dy / -dx + dy + initialTop;
			flyType = 0;
		}

		// The end point is kept between half a panel above the top and the panel's bottom edge.
		if (finalY > panelHeight) {
			finalY = panelHeight;
		} else if (finalY < -panelHeight / 2) {
			finalY = -panelHeight / 2;
		}

		// Only a card that leaves is queued; a card sliding back to initialLeft is not.
		if (finalX != initialLeft) {
			pendingViews.add(changedView);
		}

		if (dragHelper.smoothSlideViewTo(changedView, finalX, finalY)) {
			postInvalidateOnAnimation();
		}

		// Reported only when the card leaves: flyType 1 is the right side and 0 the left, and -1,
		// a return to place, sends nothing.
		if (flyType >= 0 && switchListener != null) {
			changedView.setTag(R.id.alph_key, false);
			switchListener.onCardAction(currentIndex, flyType);
			StatParams stat = new StatParams();
			if (flyType == 1) {
				stat.event = "SLIDE_DOWN";
			} else if (flyType == 0) {
				stat.event = "SLIDE_IGNORE";
			}
			stat.page = "FEATURED";
			if (changedView instanceof CardItemView) {
				stat.appId = ((CardItemView) changedView).getAppId();
			}
			StatReporter.send(getContext(), stat);
		}
	}

	// Always returns true; computeScroll clears the flag after advanceStack runs.
	boolean markAnimating() {
		animating = true;
		return true;
	}

	// Under AT_MOST a smaller spec also sets MEASURED_STATE_TOO_SMALL. onMeasure passes the spec's
	// own size as fixSize, so that flag is never set there.
	private static int resolveMeasuredSize(int fixSize, int measureSpec) {
		int result = 0;
		int specMode = View.MeasureSpec.getMode(measureSpec);
		int specSize = View.MeasureSpec.getSize(measureSpec);
		switch (specMode) {
		case View.MeasureSpec.AT_MOST:
			result = specSize < fixSize ? specSize | View.MEASURED_STATE_TOO_SMALL : fixSize;
			break;
		case View.MeasureSpec.EXACTLY:
			result = specSize;
			break;
		case View.MeasureSpec.UNSPECIFIED:
			result = fixSize;
			break;
		}
		return result;
	}

	private int getNavigationBarHeight() {
		Resources resources = getResources();
		int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
		int height = resources.getDimensionPixelSize(resourceId);
		return height;
	}

	// Sends the top card off without a drag: type 0 slides it left past the panel and type 1
	// slides it right, each at initialTop. Nothing happens if the top card is hidden or already
	// queued, so a repeated request while it is still moving is ignored.
	public final void dismissTop(int type) {
		synchronized (lock) {
			final View topView = (View) this.cardViews.get(0);
			if (topView.getVisibility() != View.VISIBLE
					|| this.pendingViews.contains(topView)) {
				return;
			}
			StatParams stat = new StatParams();
			stat.page = "FEATURED";
			if (topView instanceof CardItemView) {
				stat.appId = ((CardItemView) topView).getAppId();
			}
			int finalPos = 0;
			if (type == 0) {
				finalPos = -cardWidth;
				stat.event = "CLICK_IGNORE";
				stat.button = "IGNORE";
			} else if (type == 1) {
				finalPos = panelWidth;
				stat.event = "CLICK_DOWN_FEATURED";
				stat.button = "DOWN";
			}
			// finalPos stays 0 only when type is neither 0 nor 1, and then nothing is queued or
			// moved.
			if (finalPos != 0) {
				pendingViews.add(topView);
				if (dragHelper.smoothSlideViewTo(topView, finalPos, initialTop)) {
					postInvalidateOnAnimation();
				}
			}
			// Unlike flyCard, the stat goes out before the listener is called.
			if (0 <= type && this.switchListener != null) {
				StatReporter.send(getContext(), stat);
				this.switchListener.onCardAction(this.currentIndex, type);
			}
		}
	}

	// Puts the card that flew out back to the bottom of the stack and shows the next one.
	private void advanceStack() {
		View leftView;
		int rightIdx;
		synchronized (lock) {
			if (pendingViews.size() == 0) {
				return;
			}
			leftView = (View) pendingViews.get(0);
			// A queued card that is back at initialLeft has nothing to reuse and just leaves the
			// queue.
			if (leftView.getLeft() == initialLeft) {
				pendingViews.remove(0);
				return;
			}
			// Puts the card in the third slot, two stackOffsets below the top, with the matching
			// scale of 1 - 0.08*2.
			leftView.offsetLeftAndRight(initialLeft - leftView.getLeft());
			leftView.offsetTopAndBottom(initialTop - leftView.getTop() + 2 * stackOffset);

			leftView.setScaleX(0.84000003F);
			leftView.setScaleY(0.84000003F);
			// Bringing the cards from the end up to index 1 to the front, in that order, leaves
			// index 1 (the new top card) highest in z-order and the reused card at index 0 below
			// them all.
			for (int i = cardViews.size() - 1; i > 0; i--) {
				((View) cardViews.get(i)).bringToFront();
			}

			// The reused card takes the item four past the old top; if there is none, it keeps its
			// old content.
			rightIdx = currentIndex + 4;
			if (cardData != null && rightIdx < cardData.size()) {
				final GameInfo card = (GameInfo) cardData.get(rightIdx);
				((CardItemView) leftView).bind(card);
			}
			// Moving the view to the end makes the next card index 0, the new top.
			cardViews.remove(leftView);
			cardViews.add(leftView);
			((CardItemView) leftView).descView.setVisibility(View.GONE);
			leftView.setTag(R.id.alph_key, true);
			pendingViews.remove(0);

			final CardItemView topView = (CardItemView) cardViews.get(0);
			topView.descView.clearAnimation();
			final Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.image_in);
			topView.descView.setVisibility(View.VISIBLE);
			// The alph_key tag is set by flyCard and advanceStack. An absent tag or true plays
			// image_in on the description, and false shows it without the animation.
			Object isAlphaVisible = topView.getTag(R.id.alph_key);
			if (isAlphaVisible == null
					|| ((isAlphaVisible instanceof Boolean) && (Boolean) isAlphaVisible)) {
				topView.descView.startAnimation(animation);
			}

			// currentIndex stops at the last item, so it never points past the end of cardData.
			if (cardData != null && currentIndex + 1 < cardData.size()) {
				currentIndex++;
			}

			// The listener gets the top index and its appId even when the index did not change.
			if (cardViews != null && cardViews.size() > 0) {
				View view = (View) cardViews.get(0);
				String appId = null;
				if (view != null) appId = ((CardItemView) view).getAppId();
				if (this.switchListener != null) {
					this.switchListener.onCardPageChanged(this.currentIndex, appId);
				}
			}
		}
	}

	// Replaces the data and binds view i to item i, hiding any view with no item: with 2 items and
	// 3 views, the third is made invisible. A null list is only stored.
	public final void setCards(List cards) {
		this.cardData = cards;
		if (this.cardData == null) return;
		int size = this.cardViews.size();
		for (int i = 0; i < size; i++) {
			CardItemView view = (CardItemView) this.cardViews.get(i);
			if (i > this.cardData.size() - 1) {
				view.setVisibility(INVISIBLE);
			} else {
				view.bind((GameInfo) this.cardData.get(i));
				view.setVisibility(VISIBLE);
			}
		}

		if (cardViews != null && cardViews.size() > 0) {
			View view = (View) cardViews.get(0);
			String appId = null;
			if (view != null) appId = ((CardItemView) view).getAppId();
			if (this.switchListener != null) {
				this.switchListener.onCardPageChanged(this.currentIndex, appId);
			}
		}
	}

	// On the first call the caller's list itself is kept, and later calls add to that same list.
	// Visible cards are not rebound; new items appear as the stack advances, and views that
	// setCards hid for want of items show theirs now.
	public final void appendCards(List cards) {
		if (cards != null) {
			if (this.cardData == null) this.cardData = cards;
			else this.cardData.addAll(cards);
			// Starts at currentIndex so each hidden view gets the item that belongs to its place
			// in the stack.
			for (int i = 0; i < cardViews.size() && currentIndex + i < cardData.size(); i++) {
				CardItemView view = (CardItemView) cardViews.get(i);
				if (view.getVisibility() != VISIBLE) {
					view.bind((GameInfo) cardData.get(currentIndex + i));
					view.setVisibility(VISIBLE);
				}
			}
		}
	}

	final DragHelper dragHelper;
	private GestureDetector gestureDetector;

	// While dragState is 2, each frame steps the helper's scroller, moves the captured card to the
	// new point, tells the callback and requests another frame. When the scroller ends it posts
	// setIdleRunnable. On a later call with dragState 0, advanceStack reuses any queued card.
	@Override
	public void computeScroll() {
		DragHelper helper = this.dragHelper;
		if (helper.dragState == 2) {
			boolean keepGoing = helper.scroller.computeScrollOffset();
			int x = helper.scroller.getCurrX();
			int y = helper.scroller.getCurrY();
			int dx = x - helper.capturedView.getLeft();
			int dy = y - helper.capturedView.getTop();
			if (dx != 0) {
				helper.capturedView.offsetLeftAndRight(dx);
			}
			if (dy != 0) {
				helper.capturedView.offsetTopAndBottom(dy);
			}
			if ((dx != 0) || (dy != 0)) {
				helper.callback.onViewPositionChanged(helper.capturedView);
			}
			// Finishes the scroller once the final point is reached, even if it still reports
			// running.
			if ((keepGoing) && (x == helper.scroller.getFinalX()) && (y == helper.scroller.getFinalY())) {
				helper.scroller.abortAnimation();
				keepGoing = helper.scroller.isFinished();
			}
			if (!keepGoing) {
				helper.parentView.post(helper.setIdleRunnable);
			}
		}
		if (helper.dragState == 2) {
			postInvalidateOnAnimation();
		} else {
			synchronized (this) {
				if (this.dragHelper.dragState == 0) {
					this.advanceStack();
					this.animating = false;
				}
			}
		}
	}

	// Reads the children from last to first, so the last child, which is drawn on top, becomes
	// cardViews[0]. Every child except the bottom layout must be a CardItemView; each gets its
	// position plus one as its tag.
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		cardViews.clear();
		for (int i = getChildCount() - 1; i >= 0; i--) {
			View child = getChildAt(i);
			if (child.getId() == R.id.card_bottom_layout) {
				bottomLayout = child;
				leftButton = bottomLayout.findViewById(R.id.card_left_btn);
				rightButton = bottomLayout.findViewById(R.id.card_right_btn);
				leftButton.setOnClickListener(clickListener);
				rightButton.setOnClickListener(clickListener);
			} else {
				CardItemView cardInfoView = (CardItemView) child;
				cardInfoView.setTag(i + 1);
				cardInfoView.cardImageView.setOnClickListener(clickListener);
				cardViews.add(cardInfoView);
			}
		}
	}

	public int getStatusBarHeight() {
		int result = 0;
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int count = this.cardViews.size();
		for (int i = 0; i < count; i++) {
			View localView = (View) this.cardViews.get(i);
			ViewGroup.LayoutParams layoutParams = localView.getLayoutParams();
			int lefta;
			int delta = 1;
			// shrink the card step by step until it fits horizontally
			while (true) {
				// Each pass takes another 184 px off the free height and sets the width to 480/800
				// of the height, until the card fits with a positive left margin. With 1000 px
				// free and a 600 px panel, the first pass gives 816 by 489 with a left of 55, so
				// delta stays 1 and the card top is top + 92.
				int availableHeight = bottom - top - getStatusBarHeight() - this.bottomLayout.getHeight();
				layoutParams.height = availableHeight - delta * 184;
				layoutParams.width = (layoutParams.height * 480 / 800);
				lefta = (right - left - layoutParams.width) / 2;
				if (lefta > 0) {
					break;
				}
				delta++;
			}

			localView.setLayoutParams(layoutParams);
			int cardTop = top + (delta + 1) * 46;
			localView.layout(lefta, cardTop, lefta + layoutParams.width, cardTop + layoutParams.height);

			// Cards 0 to 2 step down by stackOffset and shrink by 0.08 each; any deeper card
			// shares the third slot at scale 0.84.
			int topMargin = i * stackOffset;
			float scale = 1.0F - 0.08F * i;
			if (i > 2) {
				topMargin = stackOffset * 2;
				scale = 0.84000003F;
			}

			localView.offsetTopAndBottom(topMargin);
			localView.setScaleX(scale);
			localView.setScaleY(scale);
			// Only the first layout plays the description animation on the top card; after that,
			// advanceStack does it.
			if (firstAnimPending && i == 0) {
				final Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.image_in);
				((CardItemView) localView).descView.setVisibility(View.VISIBLE);
				((CardItemView) localView).descView.startAnimation(animation);
				firstAnimPending = false;
			}
		}
		if (bottomLayout != null) {
			((CardItemView) cardViews.get(0)).getMeasuredHeight();
			// 16dp bottom margin
			int bottomMarginPX = (int) (16.0F * LorronexApplication.getInstance().getResources().getDisplayMetrics().density + 0.5F);
			int bottomY = bottom - bottomMarginPX;
			bottomLayout.layout(left, bottomY - bottomLayout.getMeasuredHeight(), right, bottomY);
		}

		// The top card's bounds recorded here are the base for drag distances, fly targets and
		// restacking, so cardViews must hold at least one card.
		initialLeft = ((CardItemView) cardViews.get(0)).getLeft();
		initialTop = ((CardItemView) cardViews.get(0)).getTop();
		cardWidth = ((CardItemView) cardViews.get(0)).getMeasuredWidth();
	}

	// Children get the panel's own specs, and the panel takes its spec sizes as its measured size.
	// panelWidth and panelHeight then set the right-hand fly target and the finalY clamp.
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		int width = View.MeasureSpec.getSize(widthMeasureSpec);
		int height = View.MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(resolveMeasuredSize(width, widthMeasureSpec),
				resolveMeasuredSize(height, heightMeasureSpec));
		panelWidth = getMeasuredWidth();
		panelHeight = getMeasuredHeight();
	}

	private View.OnClickListener clickListener;

	// Repeats the drag helper's intercept steps inline. DOWN resets the helper and records the
	// start, capturing again only the card that is still settling. MOVE tries to capture the card
	// under a pointer once the touch slop is passed, and UP and CANCEL reset. An event is
	// intercepted only while dragState is 1 and the gesture detector also consumed it.
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		DragHelper helper = this.dragHelper;
		int action = event.getActionMasked();
		int actionIndex = event.getActionIndex();
		if (action == MotionEvent.ACTION_DOWN) {
			helper.cancel();
		}
		if (helper.velocityTracker == null) {
			helper.velocityTracker = VelocityTracker.obtain();
		}
		helper.velocityTracker.addMovement(event);
		switch (action) {
		case MotionEvent.ACTION_DOWN: {
			float x = event.getX();
			float y = event.getY();
			int pointerId = event.getPointerId(0);
			helper.saveInitialMotion(x, y, pointerId);
			View toCapture = helper.findTopChildUnder((int) x, (int) y);
			if (toCapture == helper.capturedView && helper.dragState == 2) {
				helper.tryCaptureView(toCapture, pointerId);
			}
			if ((helper.initialEdgesTouched[pointerId] & helper.trackingEdges) != 0) {
			}
			break;
		}
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			helper.cancel();
			break;
		case MotionEvent.ACTION_MOVE: {
			int pointerCount = event.getPointerCount();
			for (int i = 0; i < pointerCount; i++) {
				int pointerId = event.getPointerId(i);
				float x = event.getX(i);
				float y = event.getY(i);
				float dx = x - helper.initialMotionX[pointerId];
				helper.reportNewEdgeDrags(dx, y - helper.initialMotionY[pointerId], pointerId);
				if (helper.dragState == 1) {
					break;
				}
				View toCapture = helper.findTopChildUnder((int) x, (int) y);
				if (toCapture != null && helper.checkTouchSlop(toCapture, dx)
						&& helper.tryCaptureView(toCapture, pointerId)) {
					break;
				}
			}
			helper.saveLastMotion(event);
			break;
		}
		case MotionEvent.ACTION_POINTER_DOWN: {
			int pointerId = event.getPointerId(actionIndex);
			float x = event.getX(actionIndex);
			float y = event.getY(actionIndex);
			helper.saveInitialMotion(x, y, pointerId);
			if (helper.dragState != 0 && helper.dragState == 2) {
				View toCapture = helper.findTopChildUnder((int) x, (int) y);
				if (toCapture == helper.capturedView) {
					helper.tryCaptureView(toCapture, pointerId);
				}
			}
			break;
		}
		case MotionEvent.ACTION_POINTER_UP:
			helper.clearMotionHistory(event.getPointerId(actionIndex));
			break;
		default:
			break;
		}
		boolean gestureHandled1 = helper.dragState == 1;
		boolean gestureHandled2 = this.gestureDetector.onTouchEvent(event);

		// On DOWN, any queued card is reused before a new drag starts, and the helper processes
		// the event here as well.
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			advanceStack();
			this.dragHelper.processTouchEvent(event);
		}

		return (gestureHandled1) && (gestureHandled2);
	}

	// Returns true for every event so the rest of the gesture keeps coming here. Exceptions from
	// the helper are printed, and the event is still consumed.
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		try {
			this.dragHelper.processTouchEvent(ev);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	// The listener gets onCardAction when a card is thrown or dismissed, and onCardPageChanged
	// when the top card changes or new data is set.
	public void setCardSwitchListener(CardSwitchCallback cardSwitchListener) {
		this.switchListener = cardSwitchListener;
	}
}
