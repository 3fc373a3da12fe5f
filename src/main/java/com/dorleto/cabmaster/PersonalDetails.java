/*
 * Holds a user's contact, account and prepaid details, filled either through a constructor and
 * setters or all at once by getDetails, which reads them from the app's private "preferences"
 * SharedPreferences file. isValid then checks the name, phone and email, and checks the account
 * number and password only when the account flag is on. The Context is kept only so getDetails can
 * reach those preferences and the string resources used as their keys.
 */
package com.dorleto.cabmaster;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class PersonalDetails{
	/**
	 * Needed only by getDetails; the constructors and setters never read it.
	 */
	private Context ctx;
	
	private String name;
	private String email;
	private String mobileTel;
	
	private boolean accOn;
	private String accNumber;
	private String accPwd;
	private String accRef;
	private String costCen;
	
	private boolean ppOn;
	private String prepaidNumber;
	private String prepaidPin;
	
	/**
	 * Leaves the prepaid flag false and the prepaid number and PIN null.
	 */
	public PersonalDetails(	Context ctx,
							String name,
							String email,
							String mobileTel,
							boolean accOn,
							String accNumber,
							String accPwd,
							String accRef,
							String costCen){
		this.ctx = ctx;
		setName(name);
		setEmail(email);
		setMobileTel(mobileTel);
		setAccOn(accOn);
		setAccNumber(accNumber);
		setAccPwd(accPwd);
		setAccRef(accRef);
		setCostCen(costCen);
	}
	
	public PersonalDetails(	Context ctx,
			String name,
			String email,
			String mobileTel,
			boolean accOn,
			String accNumber,
			String accPwd,
			String accRef,
			String costCen,
			boolean ppOn,
			String prepaidNumber,
			String prepaidPin){
		this.ctx = ctx;
		setName(name);
		setEmail(email);
		setMobileTel(mobileTel);
		setAccOn(accOn);
		setAccNumber(accNumber);
		setAccPwd(accPwd);
		setAccRef(accRef);
		setCostCen(costCen);
		setPPOn(ppOn);
		setPrepaidNumber(prepaidNumber);
		setPrepaidPin(prepaidPin);
	}
	
	/**
	 * Leaves accOn false, so isValid skips the account check, and leaves the password, reference,
	 * cost centre and prepaid fields null.
	 */
	public PersonalDetails(Context ctx,
			String name,
			String email,
			String mobileTel,
			String accNumber){
		this.ctx = ctx;
		setName(name);
		setEmail(email);
		setMobileTel(mobileTel);
		setAccNumber(accNumber);
		
	}
	
	/**
	 * For use before getDetails; until then every String field is null, and isValid needs name,
	 * mobileTel and email set first.
	 */
	public PersonalDetails(Context ctx){
		this.ctx = ctx;
	}
	
	public void setName(String name){
		this.name = name;
	}
	
	public String getName(){
		return this.name;
	}
	
	public void setEmail(String email){
		this.email = email;
	}
	
	public String getEmail(){
		return this.email;
	}
	
	public void setMobileTel(String mobileTel){
		this.mobileTel = mobileTel;
	}
	
	public String getMobileTel(){
		return this.mobileTel;
	}
	
	public void setAccOn(boolean isOn){
		this.accOn = isOn;
	}
	
	public boolean getAccOn(){
		return this.accOn;
	}

	public void setAccNumber(String accNumber){
		this.accNumber = accNumber;
	}
	
	public String getAccNumber(){
		return this.accNumber;
	}
	
	public void setAccPwd(String accPwd){
		this.accPwd = accPwd;
	}
	
	public String getAccPwd(){
		return this.accPwd;
	}
	
	public void setAccRef(String accRef){
		this.accRef = accRef;
	}
	
	public String getAccRef(){
		return this.accRef;
	}
	
	public void setCostCen(String costCen){
		this.costCen = costCen;
	}
	
	public String getCostCen(){
		return this.costCen;
	}
	
	public void setPPOn(boolean ppOn){
		this.ppOn = ppOn;
	}
	
	/**
	 * Returns the primitive field boxed as a Boolean, unlike getAccOn which returns a primitive.
	 */
	public Boolean getPPOn(){
		return this.ppOn;
	}
	
	public void setPrepaidNumber(String prepaidNumber){
		this.prepaidNumber = prepaidNumber;
	}
	
	public String getPrepaidNumber(){
		return this.prepaidNumber;
	}
	
	public void setPrepaidPin(String prepaidPin){
		this.prepaidPin = prepaidPin;
	}
	
	public String getPrepaidPin(){
		return this.prepaidPin;
	}
	
	
	/**
	 * Returns nothing despite its name: it overwrites all eleven fields from the preferences file,
	 * using the text of each string resource as the key. A missing key yields an empty string or
	 * false, so absent values become empty strings rather than null.
	 */
	public void getDetails(){
		SharedPreferences settings = ctx.getSharedPreferences("preferences",Context.MODE_PRIVATE);
		
		this.name = settings.getString((String) ctx.getResources().getText(R.string.name), "");		
		this.email = settings.getString((String) ctx.getResources().getText(R.string.email), "");		
		this.mobileTel = settings.getString((String) ctx.getResources().getText(R.string.mobile_no), "");			
		this.accOn = settings.getBoolean((String) ctx.getResources().getText(R.string.add_account),false);		
		this.accNumber = settings.getString((String) ctx.getResources().getText(R.string.account_no), "");
		this.accPwd = settings.getString((String) ctx.getResources().getText(R.string.account_pwd), "");
		this.accRef = settings.getString((String) ctx.getResources().getText(R.string.account_ref), "");
		this.costCen = settings.getString((String) ctx.getResources().getText(R.string.cost_centre), "");
		this.ppOn = settings.getBoolean((String) ctx.getResources().getText(R.string.add_PP),false);	
		this.prepaidNumber = settings.getString((String) ctx.getResources().getText(R.string.prepaid_no), "");
		this.prepaidPin = settings.getString((String) ctx.getResources().getText(R.string.prepaid_pwd), "");
		
	}
	
	/**
	 * True only when all four checks pass; the prepaid fields play no part. name, mobileTel and
	 * email must be non-null, and so must accNumber and accPwd when accOn is set.
	 */
	public boolean isValid(){
		
		boolean firstnameValid = false;
		boolean telNumValid = false;
		boolean emailValid = false;
		// Starts true so that, with accOn false, the account fields are not required.
		boolean accountValid = true;
		
		//do the validation
		if(name.length() > 0){
			firstnameValid = true;
		}
		
		// matches() needs the whole string to fit: 07 and then exactly nine digits, eleven in all,
		// with no spaces. "07123456789" passes; "07123 456789" and "+447123456789" fail.
		if(mobileTel.matches("07\\d\\d\\d\\d\\d\\d\\d\\d\\d")){
			telNumValid = true;
		}
		
		if(email.matches("\\b[A-Za-z0-9._%+-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,4}\\b")){
			emailValid = true;
		}
		
		if(accOn){
			Log.i("acc on:",Boolean.toString(accOn));
			accountValid = false;
			if(accNumber.length() > 0 && accNumber != null && accPwd.length() > 0 && accPwd != null){
				accountValid = true;
			}
			// Logs the account number but writes asterisks in place of the password.
			Log.i("accNumber, accPwd: ",accNumber.toString() + " " + "****");
		}
		
		if(firstnameValid && telNumValid && emailValid && accountValid) {
			return true;
		}else{
			return false;
		}

	}
}
