/*
 * Helpers that walk View hierarchies: text dumps for debugging, searches by class, class-name
 * prefix or id, hit-testing a screen point down to the deepest view, reading a view's label, and
 * building the ViewNode tree of what is on screen. buildTree and buildNode recurse through the
 * hierarchy. They mask password and hidden text, drop nodes that are not visible or lie wholly
 * outside the screen bounds, and add visible text to the caller's set. nextViewId hands out view
 * ids on old and new API levels.
 */
package com.lanviza.utils;

import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.text.InputType;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.lanviza.modules.views.ViewFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class ViewUtils {

	/**
	 * Both bits must be set for a text field to count as a password. ORing in TYPE_CLASS_TEXT ties
	 * the check to text-class inputs; a numeric PIN field is matched by NUMBER_PASSWORD_INPUT_TYPE.
	 */
	public final static int PASSWORD_INPUT_TYPE = InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT;
	public final static int NUMBER_PASSWORD_INPUT_TYPE = InputType.TYPE_NUMBER_VARIATION_PASSWORD | InputType.TYPE_CLASS_NUMBER;

	/**
	 * Writes one line per view, indented by depth spaces, and recurses into children with 4 more
	 * spaces, so nesting shows as indentation. Surface-type markers go before the position and
	 * size, and the collected flags go after them.
	 */
	private static String describeTree(View view, int depth) {
		StringBuilder sb = new StringBuilder(32);
		while (sb.length() < depth) {
			sb.append(' ');
		}
		sb.append(view.getClass().toString()).append(" #").append(view.getId()).append(' ');

		int[] l = new int[2];
		view.getLocationOnScreen(l);

		String extra = "";
		if (view instanceof TextView) {
			TextView tv = (TextView) view;
			extra += " TextView.text='" + tv.getText() + "'";
		}
		if (view.willNotCacheDrawing()) {
			extra += " willNotCacheDrawing";
		}
		if (view.willNotDraw()) {
			extra += " willNotDraw";
		}
		if (view.getVisibility() != View.VISIBLE) {
			extra += " visibility=" + view.getVisibility();
		}
		if (!view.isShown()) {
			extra += " !isShown";
		}
		if (view instanceof GLSurfaceView) {
			sb.append(" GLSurfaceView");
		}
		if (view instanceof SurfaceView) {
			sb.append(" SurfaceView");
			if (view.getClass().getName().startsWith("maps.")) {
				sb.append(" GoogleMaps");
			}
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			if (view instanceof TextureView) {
				sb.append(" TextureView");
			}
		}
		sb.append(" (" + l[0] + "," + l[1] + " " + view.getMeasuredWidth() + "x" + view.getMeasuredHeight() + ")" + extra);
		if (view instanceof WebView) {
			WebView wv = (WebView) view;
			sb.append(" url: ");
			sb.append(wv.getUrl());
		}
		sb.append("\n");

		if (view instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) view;
			for (int i = 0; i < vg.getChildCount(); i++) {
				sb.append(describeTree(vg.getChildAt(i), depth + 4));
			}
		}

		return sb.toString();
	}

	public static String describe(View view) {
		return describeTree(view, 0);
	}

	/**
	 * Gives an empty list when the view is not shown. Otherwise it holds the class name and, for a
	 * ViewGroup, one nested list over the shown children: a child group adds its whole describe()
	 * dump, a leaf child only its class name.
	 */
	public static List getShownClassNames(View view) {
		List result = new ArrayList();
		if (view.isShown()) {
			result.add(view.getClass().getName());

			if (view instanceof ViewGroup) {
				ViewGroup vg = (ViewGroup) view;
				List names = new ArrayList();
				for (int i = 0; i < vg.getChildCount(); i++) {
					View child = vg.getChildAt(i);
					if (child.isShown()) {
						if (child instanceof ViewGroup) {
							names.add(describe(child));
						} else {
							names.add(child.getClass().getName());
						}
					}
				}
				result.add(names);
			}
		}
		return result;
	}

	/**
	 * Searches depth-first in pre-order: each view is tested before its children, and the one
	 * collector is filled and returned.
	 */
	private static List findByClassInternal(View view, Class klass, List collector) {
		if (klass.isInstance(view)) {
			collector.add(view);
		}
		if (view instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) view;
			final int n = vg.getChildCount();
			for (int i = 0; i < n; i++) {
				findByClassInternal(vg.getChildAt(i), klass, collector);
			}
		}
		return collector;
	}

	public static List findByClass(View view, Class klass) {
		ArrayList list = new ArrayList();
		return findByClassInternal(view, klass, list);
	}

	private static List findByClassPrefixInternal(View view, String prefix, List collector) {
		// Matches on the fully qualified class name, so a package prefix selects every view whose
		// class is in that package.
		if (view.getClass().getName().startsWith(prefix)) {
			collector.add(view);
		}
		if (view instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) view;
			final int n = vg.getChildCount();
			for (int i = 0; i < n; i++) {
				findByClassPrefixInternal(vg.getChildAt(i), prefix, collector);
			}
		}
		return collector;
	}

	public static List findByClassPrefix(View view, String prefix) {
		ArrayList list = new ArrayList();
		return findByClassPrefixInternal(view, prefix, list);
	}

	/**
	 * Assumes the parent is a ViewGroup. A view not found among its parent's children also gives
	 * 0, the same as the first child.
	 */
	public static int indexInParent(View view) {
		ViewGroup parent = (ViewGroup) view.getParent();
		final int n = parent.getChildCount();
		for (int i = 0; i < n; i++) {
			if (parent.getChildAt(i) == view) return i;
		}
		return 0;
	}

	/**
	 * True when child is view itself or anywhere in its subtree, compared by reference.
	 */
	public static boolean containsView(View view, View child) {
		if (view == child) {
			return true;
		}

		if (view instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) view;

			final int n = vg.getChildCount();
			for (int i = 0; i < n; i++) {
				if (containsView(vg.getChildAt(i), child)) {
					return true;
				}
			}
		}

		return false;
	}

	public static View rootOf(View view) {
		// Follows getRootView until it returns the same view or null.
		while (view.getRootView() != null && view != view.getRootView()) {
			view = view.getRootView();
		}
		return view;
	}

	public static List<View> findById(View view, int id) {
		List<View> matchedViews = new ArrayList<>();
		return collectById(view, id, matchedViews);
	}

	/**
	 * Collects every view in the subtree with that id, in pre-order, not just the first match.
	 */
	private static List<View> collectById(View view, int id, List<View> matchedViews) {
		if (view.getId() == id) {
			matchedViews.add(view);
		}

		if (view instanceof ViewGroup) {
			ViewGroup viewGroup = (ViewGroup) view;

			for (int i=0; i<viewGroup.getChildCount(); i++) {
				collectById(viewGroup.getChildAt(i), id, matchedViews);
			}
		}

		return matchedViews;
	}

	/**
	 * Puts all root views under one "app" node sized to the screen; bounds is the screen rectangle
	 * that every node is tested against. A root view whose reading throws is left out while the
	 * others still build.
	 */
	public static ViewNode buildTree(List<View> viewList, ViewFilter viewFilter, int width, int height, Set<String> allTextInViews) {
		// Check if node should be stored
		final Rect bounds = new Rect(0,0,width,height);
		ViewNode rootNode = new ViewNode();
		rootNode.setName("app");
		rootNode.setWidth(width);
		rootNode.setHeight(height);

		for(View rootView : viewList){
			try{
				ViewNode viewNode = buildNode(rootView, viewFilter, bounds, allTextInViews);
				if (isNodeVisible(viewNode, bounds)) {
					rootNode.addChild(viewNode);
				}
			} catch (Exception e){
				// Skip views that fail to be read
			}
		}
		return rootNode;
	}

	/**
	 * Records the view's class, visibility, screen position, measured size, description, id,
	 * alpha, focus and enabled state before recursing. Children the filter hides are skipped along
	 * with their subtrees; children that are not visible or lie outside bounds are built and then
	 * dropped.
	 */
	private static ViewNode buildNode(View view, ViewFilter viewFilter, Rect bounds, Set<String> allTextInViews) {
		ViewNode viewNode = new ViewNode();
		viewNode.setName(view.getClass().toString());
		viewNode.setVisibility(view.getVisibility());
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		viewNode.setX(location[0]);
		viewNode.setY(location[1]);
		viewNode.setWidth(view.getMeasuredWidth());
		viewNode.setHeight(view.getMeasuredHeight());
		viewNode.setContentDescription(view.getContentDescription() == null ? "" : view.getContentDescription().toString());
		viewNode.setId(view.getId());
		// Below Ice Cream Sandwich the node records full opacity.
		viewNode.setAlpha(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? view.getAlpha() : 1.f);
		viewNode.setFocusable(view.isFocusable());
		viewNode.setEnabled(view.isEnabled());

		if (view instanceof TextView) {
			TextView textView = (TextView) view;

			// Text is replaced by asterisks when the filter hides the view or its input type has
			// the text or numeric password variation; masked text is never added to
			// allTextInViews.
			if (viewFilter.isHidden(view) || (textView.getInputType() & ViewUtils.PASSWORD_INPUT_TYPE) == ViewUtils.PASSWORD_INPUT_TYPE
					|| (textView.getInputType() & ViewUtils.NUMBER_PASSWORD_INPUT_TYPE) == ViewUtils.NUMBER_PASSWORD_INPUT_TYPE) {
				viewNode.setText("*****");
			} else {
				viewNode.setText(textView.getText() == null ? "" : textView.getText().toString());
				// The visibility test uses the fields just set on this node, so text from a view
				// that is gone, invisible or wholly off screen is not collected.
				if(textView.getText() != null && isNodeVisible(viewNode, bounds)) {
					allTextInViews.add(textView.getText().toString());
				}
			}
		}
		if(view instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) view;
			for (int i = 0; i < vg.getChildCount(); i++) {
				View child = vg.getChildAt(i);
				if(!viewFilter.isHidden(child)){
					ViewNode childNode = buildNode(child, viewFilter, bounds, allTextInViews);
					if(isNodeVisible(childNode, bounds)) {
						viewNode.addChild(childNode);
					}
				}
			}
		}
		return viewNode;
	}

	private static boolean isNodeVisible(ViewNode viewNode, Rect bounds) {
		return viewNode.isVisible() && viewNode.isWithin(bounds);
	}

	/**
	 * Half-open test in screen coordinates: a view at (100,200) measuring 50x40 covers x from 100
	 * to 149 and y from 200 to 239.
	 */
	private static boolean hitTest(View view, int x, int y) {
		int[] l = new int[2];
		view.getLocationOnScreen(l);
		if (x >= l[0] && y >= l[1] && x < l[0] + view.getMeasuredWidth() && y < l[1] + view.getMeasuredHeight()) return true;
		return false;
	}

	public static View findViewAt(final View view, int x, int y) {
		if (!hitTest(view, x, y)) return null;

		if (view instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) view;
			final int n = vg.getChildCount();
			// Takes the first child in index order that contains the point and never returns to
			// try later siblings. If no child contains it, the group itself is the result.
			// Visibility is not checked.
			for (int i = 0; i < n; i++) {
				View v = vg.getChildAt(i);
				if (hitTest(v, x, y)) {
					return findViewAt(v, x, y);
				}
			}
		}
		return view;
	}

	/**
	 * Prefers non-empty TextView text, then a non-empty content description. Returns null only for
	 * a null view and "" when neither is set.
	 */
	public static String getLabel(View v) {
		if (v == null) return null;
		CharSequence label = null;
		if (v instanceof TextView) {
			label = ((TextView) v).getText();
			if (label != null && label.length() == 0) {
				label = null;
			}
		}
		if (label == null) {
			label = v.getContentDescription();
			if (label != null && label.length() == 0) {
				label = null;
			}
		}
		return label != null ? label.toString() : "";
	}

	private static final AtomicInteger viewIdCounter = new AtomicInteger(1);

	public static int nextViewId() {
		// API 17 and above use the platform generator; older levels use the lock-free counter
		// below.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			return View.generateViewId();
		} else {
			// compareAndSet retries when another thread changed the counter between the get and
			// the set, so two callers never get the same value from one step. Example: a counter
			// at 0x00FFFFFF returns that value and stores 1.
			for (;;) {
				final int result = viewIdCounter.get();
				int newId = result + 1;
				if (newId > 0x00FFFFFF) newId = 1; // Roll over to 1, not 0.
				if (viewIdCounter.compareAndSet(result, newId)) {
					return result;
				}
			}
		}
	}
}
