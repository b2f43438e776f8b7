/*
 * Turns Android touch callbacks into pooled TouchEvent records in frame-buffer coordinates.
 * onTouch converts each MotionEvent into down, up or drag events and appends them to queuedEvents,
 * and getTouchEvents recycles the previous batch into the pool and hands over the queued one. Both
 * methods synchronize on the instance, so the two lists are never changed by both at once.
 */
package app.game;

import android.view.MotionEvent;
import android.view.View;

import framework.Input;
import framework.TouchHandler;

import java.util.ArrayList;
import java.util.List;

public class TouchInput implements TouchHandler {
	boolean scaleEnabled = true;
	/**
	 * Indexed by pointer id, so ids must stay below 20.
	 */
	boolean[] pointerDown = new boolean[20];
	int[] lastX = new int[20];
	int[] lastY = new int[20];

	float scaleX;
	float scaleY;
	int offsetX;
	int offsetY;
	/**
	 * events holds the batch last handed out; queuedEvents collects new input until the next
	 * getTouchEvents call.
	 */
	List events = new ArrayList();
	List queuedEvents = new ArrayList();

	ObjectPool eventPool;

	public TouchInput(View view, float scaleX, float scaleY, int offsetX, int offsetY) {
		ObjectPool.ObjectFactory factory = new ObjectPool.ObjectFactory() {
			@Override
			public Object create() {
				return new Input.TouchEvent();
			}
		};
		// Up to 100 recycled events are kept; any extra ones are dropped.
		eventPool = new ObjectPool(factory, 100);
		// Registers itself as the view's listener, so constructing it is enough to start receiving
		// touches.
		view.setOnTouchListener(this);
		this.scaleX = scaleX;
		this.scaleY = scaleY;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		synchronized (this) {
			int action = event.getAction() & MotionEvent.ACTION_MASK;
			// For pointer down and up actions, the index of the pointer that changed is packed
			// into the action bits.
			int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
			int pointerId = event.getPointerId(pointerIndex);
			switch (action) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_POINTER_DOWN:
					Input.TouchEvent touchEvent = (Input.TouchEvent) eventPool.obtain();
					// Type 0 marks a down event, 1 an up or cancel, and 2 a move.
					touchEvent.type = 0;
					touchEvent.pointer = pointerId;
					if (scaleEnabled) {
						// Example: with offsetX 60 and scaleX 0.5, a raw x of 560 becomes
						// (560-60)*0.5 = 250; touches in the letterbox margin give negative
						// values.
						touchEvent.x = lastX[pointerId] = (int) ((event.getX(pointerIndex) - offsetX) * scaleX);
						touchEvent.y = lastY[pointerId] = (int) ((event.getY(pointerIndex) - offsetY) * scaleY);
					} else {
						touchEvent.x = lastX[pointerId] = (int) event.getX(pointerIndex);
						touchEvent.y = lastY[pointerId] = (int) event.getY(pointerIndex);
					}
					pointerDown[pointerId] = true;
					queuedEvents.add(touchEvent);
					v.postInvalidate();
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_POINTER_UP:
				// A cancel is treated as an up, so the pointer is marked released.
				case MotionEvent.ACTION_CANCEL:
					touchEvent = (Input.TouchEvent) eventPool.obtain();
					touchEvent.type = 1;
					touchEvent.pointer = pointerId;
					if (scaleEnabled) {
						touchEvent.x = lastX[pointerId] = (int) ((event.getX(pointerIndex) - offsetX) * scaleX);
						touchEvent.y = lastY[pointerId] = (int) ((event.getY(pointerIndex) - offsetY) * scaleY);
					} else {
						touchEvent.x = lastX[pointerId] = (int) event.getX(pointerIndex);
						touchEvent.y = lastY[pointerId] = (int) event.getY(pointerIndex);
					}
					pointerDown[pointerId] = false;
					queuedEvents.add(touchEvent);
					v.postInvalidate();
					break;
				case MotionEvent.ACTION_MOVE:
					int pointerCount = event.getPointerCount();
					// One move event batches every active pointer, so each gets its own drag
					// event.
					for (int i = 0; i < pointerCount; i++) {
						pointerIndex = i;
						pointerId = event.getPointerId(pointerIndex);
						touchEvent = (Input.TouchEvent) eventPool.obtain();
						touchEvent.type = 2;
						touchEvent.pointer = pointerId;
						if (scaleEnabled) {
							touchEvent.x = lastX[pointerId] = (int) ((event.getX(pointerIndex) - offsetX) * scaleX);
							touchEvent.y = lastY[pointerId] = (int) ((event.getY(pointerIndex) - offsetY) * scaleY);
						} else {
							touchEvent.x = lastX[pointerId] = (int) event.getX(pointerIndex);
							touchEvent.y = lastY[pointerId] = (int) event.getY(pointerIndex);
						}
						queuedEvents.add(touchEvent);
					}
					v.postInvalidate();
					break;
			}
			// Returning true keeps the rest of the gesture coming to this listener.
			return true;
		}
	}

	@Override
	public List getTouchEvents() {
		synchronized (this) {
			int len = events.size();
			for (int i = 0; i < len; i++) {
				eventPool.recycle((Input.TouchEvent) events.get(i));

			}
			events.clear();
			events.addAll(queuedEvents);
			queuedEvents.clear();
			return events;
		}
	}
}
