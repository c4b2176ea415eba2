/*
 * Enables a button only while a text view holds at least minLength characters, re-checked on each
 * text change. Both views are held through weak references so the watcher does not keep them
 * alive, and nothing happens once either has been collected.
 */
package com.evnetia.android.cmis.client.dialogs;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.TextView;

import com.talrania.android.utils.common.StringUtils;
import com.talrania.android.utils.helper.ViewUtils;

import java.lang.ref.WeakReference;

public class ButtonEnabler implements TextWatcher {
    WeakReference<TextView> view;
    WeakReference<Button> button;
    int minLength;
    
	public ButtonEnabler(TextView view, Button button, int minLength) {
        this.view = new WeakReference<TextView>(view);
        this.button = new WeakReference<Button>(button);
        this.minLength = minLength;
    }

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before,
			int count) {
		if( view != null && button != null ){
			TextView myView=view.get();
			Button myButton=button.get();
			if(myView != null && myButton != null ){
				String myText=ViewUtils.getTextOrNull(myView);
				// Null or empty text always disables; with minLength 3, "ab" disables and "abc"
				// enables. Focusability follows the enabled state.
				if(!StringUtils.isNullOrEmpty(myText) && myText.length() >= minLength){
					ViewUtils.setEnabledIfChanged(myButton,true);
					if(myButton!=null){
						myButton.setFocusable(true);
					}
				} else {
					ViewUtils.setEnabledIfChanged(myButton,false);
					if(myButton!=null){
						myButton.setFocusable(false);
					}
				}
			}
		}
		
	}
}
