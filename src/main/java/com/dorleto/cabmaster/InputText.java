/*
 * An EditText that checks its contents when it loses focus. The check is chosen by the input type
 * the field had when it was built: phone, capitalised name or email. Invalid input shows a dialog,
 * turns the text red and sets isValid to false. Regaining focus resets the text to black.
 */
package com.dorleto.cabmaster;

import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

public class InputText extends EditText implements View.OnFocusChangeListener {

	String textcontent;
	/**
	 * Field initializers run after the super constructor, so this captures the input type set from
	 * the XML attributes. Later setInputType calls are not seen.
	 */
	int textType = this.getInputType();
	/**
	 * Stays null until focus first leaves a field of one of the three checked types.
	 */
	Boolean isValid;

	public InputText(Context context,AttributeSet attrs){
		super(context,attrs);

	}

	public void onFocusChange(View v, boolean hasFocus){
		textcontent = this.getText().toString();

		Context ctx = this.getContext();

		if(hasFocus==false){
			// 3 is InputType.TYPE_CLASS_PHONE. The number must be "07" plus nine digits, 11
			// characters in all, so "07123456789" passes and "+447123456789" fails.
			if (textType == 3){
				if(textcontent.matches("07\\d\\d\\d\\d\\d\\d\\d\\d\\d")){
					isValid = true;
				} else {
					DialogWrapper dialog = new DialogWrapper(ctx,(String) ctx.getResources().getText(R.string.error_message_input_phone_title),
							(String) ctx.getResources().getText(R.string.error_message_input_phone_message));
					dialog.createDialog();
					this.setTextColor(Color.rgb(200,0,0));
					isValid = false;
				}
			}

			// The sum must match exactly, so a name field with any extra input flag is not
			// checked. Only an empty string fails, so whitespace alone passes.
			if(textType ==InputType.TYPE_CLASS_TEXT+InputType.TYPE_TEXT_FLAG_CAP_WORDS){
				if(textcontent.contentEquals("")){
					DialogWrapper dialog = new DialogWrapper(ctx,(String) ctx.getResources().getText(R.string.error_message_input_name_title),
							(String) ctx.getResources().getText(R.string.error_message_input_name_message));
					dialog.createDialog();
					this.setTextColor(Color.rgb(200,0,0));
					isValid = false;
				} else {
					isValid = true;
				}
			}
			if(textType ==InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS+InputType.TYPE_CLASS_TEXT){
				//User has entered email address. Make sure it is legal
				if(textcontent.matches("\\b[A-Za-z0-9._%+-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,4}\\b")){
					isValid = true;
				} else {
					DialogWrapper dialog = new DialogWrapper (getContext(), "Invalid email", "Please enter a valid email address");
					dialog.createDialog();
					this.setTextColor(Color.rgb(200,0,0));
					isValid = false;
				}
			}
		}
		if(hasFocus==true){
			this.setTextColor(getContext().getResources().getColor(android.R.color.black));
		}

	}



}
