/*
 * Shows a one-button message at the bottom of an activity. init must run before show, because show
 * works on the view that init finds or inflates. getInstance returns a new object each call. The
 * view is looked up by id in the activity, though, so all instances for one activity share the
 * same bar.
 */
package com.elrolin.NancyAjramPro.Other;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elrolin.NancyAjramPro.R;

/**
 * A bar at the bottom of the activity's content with a text and one button; the button hides
 * the bar and calls the listener.
 */
public class MessageBar {
	public interface OnMessageClickListener {
		void onMessageClick();
	}

	private View bar;

	public static MessageBar getInstance(Activity activity){
		return new MessageBar();
	}

	/**
	 * Adds the bar to the activity's content once; an overlay bar is translucent.
	 */
	public void init(Activity activity,boolean overlay){
		// Reusing a bar already in the content keeps repeated init calls from stacking copies.
		bar=activity.findViewById(R.id.mbContainer);
		if (bar==null){
			ViewGroup content=(ViewGroup)activity.findViewById(android.R.id.content);
			// inflate with a parent attaches the layout and returns the parent, so the bar is
			// looked up inside it.
			bar=activity.getLayoutInflater().inflate(R.layout.messagebar,content).findViewById(R.id.mbContainer);
		}
		bar.setAlpha(overlay?0.9f:1f);
	}

	public void show(String text,String buttonText,int icon,final OnMessageClickListener listener){
		((TextView)bar.findViewById(R.id.mbMessage)).setText(text);
		TextView button=(TextView)bar.findViewById(R.id.mbButton);
		button.setText(buttonText);
		// An icon of -1 means none, and passing 0 clears the left drawable.
		button.setCompoundDrawablesWithIntrinsicBounds(icon==-1?0:icon,0,0,0);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bar.setVisibility(View.GONE);
				if (listener!=null) listener.onMessageClick();
			}
		});
		bar.setVisibility(View.VISIBLE);
		// Puts the bar above views added after it, such as the login form.
		bar.bringToFront();
	}
}
