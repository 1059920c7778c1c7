/*
 * An undo action that, when restore runs, detaches its view from whichever parent holds it at that
 * moment.
 */
package com.lanviza.screenshot;

import android.view.View;
import android.view.ViewGroup;

public class ViewRemover implements ViewRestorer {

	private View view = null;
	
	public ViewRemover(View view) {
		this.view = view;
	}
	
	@Override
	public void restore() {
		((ViewGroup)view.getParent()).removeView(view);
	}
	
}
